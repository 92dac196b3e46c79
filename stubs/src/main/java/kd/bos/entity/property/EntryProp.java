// A stand-in for the platform's EntryProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entry (grid) of an entity: its rows are objects of the entry's item type. */
public class EntryProp extends DynamicCollectionProperty {
	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}
}
