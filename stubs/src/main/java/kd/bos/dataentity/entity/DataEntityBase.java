// A stand-in for the platform's DataEntityBase.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {
	public abstract IDataEntityType getDataEntityType();

	public abstract Object getPkValue();
}
