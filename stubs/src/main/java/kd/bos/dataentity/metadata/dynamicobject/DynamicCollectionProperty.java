// A stand-in for the platform's DynamicCollectionProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A property holding a collection of rows of its item type; every object starts with an empty one. */
public class DynamicCollectionProperty extends DynamicProperty {
	private final DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		super(name);
		this.itemType = itemType;
	}

	public DynamicObjectType getItemType() { return itemType; }

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public Class<?> getPropertyType() {
		return DynamicObjectCollection.class;
	}

	@Override
	public Object getDefaultValue(DynamicObject owner) {
		return new DynamicObjectCollection(itemType, owner);
	}
}
