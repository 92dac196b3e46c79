package kd.bos.form.plugin.param;

/**
 * State of the parameter console kept in the page cache: the page ids of the opened system,
 * application and custom parameter pages and the current tab.
 */
public class TabStatus {

	/**
	 * Tabs of an application's page: base parameters, then custom parameters.
	 */
	public static final String[] APP_CUSTOM_TAB = {"baseparamtab", "customparamtab"};

	private String sysParamPageId;
	private String appParamPageId;
	private String customPageId;
	private String currTab = "sys";

	public void changeSysTob() {
		currTab = "sys";
	}

	public void changeToAppTob() {
		currTab = "app";
	}

	public void changeToBaseTob() {
		currTab = "base";
	}

	public void changeToCustomTob() {
		currTab = "custom";
	}

	public String getSysParamPageId() {
		return sysParamPageId;
	}

	public void setSysParamPageId(String sysParamPageId) {
		this.sysParamPageId = sysParamPageId;
	}

	public String getAppParamPageId() {
		return appParamPageId;
	}

	public void setAppParamPageId(String appParamPageId) {
		this.appParamPageId = appParamPageId;
	}

	public String getCustomPageId() {
		return customPageId;
	}

	public void setCustomPageId(String customPageId) {
		this.customPageId = customPageId;
	}

	public String getCurrTab() {
		return currTab;
	}

	public void setCurrTab(String currTab) {
		this.currTab = currTab;
	}
}
