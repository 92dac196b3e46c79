// A stand-in for the platform's ItemClassProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** A reference whose entity is named by another property of the same object (getTypePropName()). */
public class ItemClassProp extends BasedataProp {
	private final String typePropName;

	public ItemClassProp(String name, String baseEntityId, String typePropName) {
		super(name, baseEntityId);
		this.typePropName = typePropName;
	}

	@Override
	public DynamicObjectType getComplexType(DynamicObject dataEntity) {
		String entity = typePropName == null || dataEntity == null ? null : dataEntity.getString(typePropName);
		return entity == null || entity.trim().isEmpty() ? null : EntityMetadataCache.getDataEntityType(entity.trim());
	}
}
