// A stand-in for the platform's BasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * A reference to a record of entity getBaseEntityId(). The referenced object sits in this property,
 * its id in the companion property "<name>_id" (getRefIdProp(), same column). Setting a DynamicObject
 * sets both; setting anything else sets only the id (the object is loaded later).
 */
public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
	/** True when the value counts as empty. */
	public interface ValueComparator {
		boolean compareValue(Object value);
	}

	private static final ValueComparator EMPTY_ID = v -> v == null || v.toString().trim().isEmpty()
			|| (v instanceof Number && ((Number) v).longValue() == 0) || "0".equals(v.toString().trim());

	private final String baseEntityId;
	private final DynamicSimpleProperty refIdProp;
	private String defValue;
	private FieldDefValue defValue2;

	public BasedataProp(String name, String baseEntityId) {
		super(name, null);
		this.baseEntityId = baseEntityId;
		this.refIdProp = new DynamicSimpleProperty(name + "_id", Object.class, null);
	}

	public String getBaseEntityId() { return baseEntityId; }
	public DynamicSimpleProperty getRefIdProp() { return refIdProp; }
	public String getDefValue() { return defValue; }
	public void setDefValue(String defValue) { this.defValue = defValue; }
	@Override
	public FieldDefValue getDefValue2() { return defValue2; }
	public void setDefValue2(FieldDefValue defValue2) { this.defValue2 = defValue2; }

	public ValueComparator getValueComparator() {
		return EMPTY_ID;
	}

	/** The referenced entity's type, read from its metadata on first use. */
	@Override
	public DynamicObjectType getComplexType() {
		if (super.getComplexType() == null && baseEntityId != null && !baseEntityId.isEmpty()) {
			setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
		}
		return super.getComplexType();
	}

	public DynamicObjectType getComplexType(DynamicObject dataEntity) {
		return getComplexType();
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		DynamicObject ref = value instanceof DynamicObject ? (DynamicObject) value : null;
		super.setValue(dataEntity, ref);
		((DynamicObject) dataEntity).set(refIdProp, ref != null ? ref.getPkValue() : value);
	}
}
