// A stand-in for the platform's MainEntityType.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a form's or entity's data, built from its metadata JSON (EntityMetadataCache); alias = table. */
public class MainEntityType extends DynamicObjectType {
	private String appId;
	private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

	public MainEntityType(String name) {
		super(name);
	}

	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }

	/** Every field by key, entry fields included (their parent is the entry's item type). */
	public Map<String, IDataEntityProperty> getAllFields() {
		return allFields;
	}

	public void addField(IDataEntityProperty field) {
		allFields.put(field.getName(), field);
	}
}
