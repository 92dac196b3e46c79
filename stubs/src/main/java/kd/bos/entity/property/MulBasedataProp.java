// A stand-in for the platform's MulBasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Several references: rows of an item type holding BasedataProp "FBasedataId" and its "FBasedataId_id". */
public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {
	private final String baseEntityId;
	private final BasedataProp refBaseProp;

	public MulBasedataProp(String name, String baseEntityId) {
		super(name, new DynamicObjectType(name));
		this.baseEntityId = baseEntityId;
		refBaseProp = new BasedataProp("FBasedataId", baseEntityId);
		getItemType().registerProperty(refBaseProp);
		getItemType().registerProperty(refBaseProp.getRefIdProp());
	}

	public String getBaseEntityId() { return baseEntityId; }
	public BasedataProp getRefBaseProp() { return refBaseProp; }
	@Override
	public FieldDefValue getDefValue2() { return null; }
}
