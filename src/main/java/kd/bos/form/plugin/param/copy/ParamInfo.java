package kd.bos.form.plugin.param.copy;

/**
 * One parameter chosen on the selection form: its node id, name, app and field key.
 */
public class ParamInfo {

	private String id;
	private String name;
	private String appId;
	private String fieldKey;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}
}
