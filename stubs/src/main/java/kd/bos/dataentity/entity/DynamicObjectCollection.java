// A stand-in for the platform's DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of one item type, belonging to a parent object (or none for query results). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private DynamicObjectType type;
	private Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
		this(type, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() { return parent; }
	public void setParent(Object parent) { this.parent = parent; }

	/** Adds and returns a new row of the item type. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (row != null && parent != null) {
			row.setParent(parent);
		}
		return super.add(row);
	}
}
