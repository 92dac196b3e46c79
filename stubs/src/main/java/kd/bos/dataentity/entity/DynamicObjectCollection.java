// A stand-in for the platform's DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of one item type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private final DynamicObjectType type;

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	/** Adds and returns a new row of the item type. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}
}
