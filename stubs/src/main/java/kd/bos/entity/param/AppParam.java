// A stand-in for the platform's AppParam.
package kd.bos.entity.param;

import java.util.List;

/** Addresses a stored parameter: cloud or app, view type, org(s) and books (bean). */
public class AppParam {
	private String cloudId;
	private String appId;
	private String formId;
	private String paramId;
	private String viewType;
	private Long orgId = 0L;
	private List<Long> orgIds;
	private Long actBookId = 0L;
	private Long acctingBookId = 0L;

	public AppParam() {
	}

	public AppParam(String cloudId, String appId, String viewType, Long orgId, Long actBookId, Long acctingBookId) {
		this.cloudId = cloudId;
		this.appId = appId;
		this.viewType = viewType;
		this.orgId = orgId;
		this.actBookId = actBookId;
		this.acctingBookId = acctingBookId;
	}

	public AppParam(String cloudId, String appId, String viewType, List<Long> orgIds, Long actBookId, Long acctingBookId) {
		this(cloudId, appId, viewType, 0L, actBookId, acctingBookId);
		this.orgIds = orgIds;
	}

	public String getCloudId() { return cloudId; }
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public String getFormId() { return formId; }
	public void setFormId(String formId) { this.formId = formId; }
	public String getParamId() { return paramId; }
	public void setParamId(String paramId) { this.paramId = paramId; }
	public String getViewType() { return viewType; }
	public void setViewType(String viewType) { this.viewType = viewType; }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public List<Long> getOrgIds() { return orgIds; }
	public Long getActBookId() { return actBookId; }
	public void setActBookId(Long actBookId) { this.actBookId = actBookId; }
	public Long getAcctingBookId() { return acctingBookId; }
	public void setAcctingBookId(Long acctingBookId) { this.acctingBookId = acctingBookId; }
}
