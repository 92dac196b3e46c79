// A stand-in for the platform's ParamPublishObject.
package kd.bos.entity.param;

/** The parameter form a cloud or an app binds (bean). */
public class ParamPublishObject {
	private String id;
	private String cloudId;
	private String appId;
	private String formId;
	private boolean actBookEnable;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getCloudId() { return cloudId; }
	public void setCloudId(String cloudId) { this.cloudId = cloudId; }
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public String getFormId() { return formId; }
	public void setFormId(String formId) { this.formId = formId; }
	public boolean isActBookEnable() { return actBookEnable; }
	public void setActBookEnable(boolean actBookEnable) { this.actBookEnable = actBookEnable; }
}
