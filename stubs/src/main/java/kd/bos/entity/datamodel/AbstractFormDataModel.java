// A stand-in for the platform's AbstractFormDataModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {
	public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter values);

	public abstract DynamicObjectCollection getEntityEntity(String entryKey);
}
