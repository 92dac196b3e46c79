// A stand-in for the platform's AttachmentProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Attachments: rows holding the attachment id "FBasedataId_id". */
public class AttachmentProp extends DynamicCollectionProperty implements IFieldHandle {
	public AttachmentProp(String name) {
		super(name, new DynamicObjectType(name));
		getItemType().registerProperty(new DynamicSimpleProperty("FBasedataId_id", Object.class, null));
	}

	@Override
	public FieldDefValue getDefValue2() {
		return null;
	}
}
