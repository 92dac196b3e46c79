// A stand-in for the platform's IDataModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	DynamicObject getDataEntity();

	MainEntityType getDataEntityType();

	Object getValue(String key);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	void initValue(String key, Object value);

	void beginInit();

	void endInit();

	DynamicObjectCollection getEntryEntity(String entryKey);

	void deleteEntryData(String entryKey);

	void deleteEntryRows(String entryKey, int[] rows);

	void updateCache();

	void updateEntryCache(DynamicObjectCollection rows);
}
