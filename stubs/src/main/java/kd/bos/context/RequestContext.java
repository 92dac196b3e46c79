// A stand-in for the platform's RequestContext.
package kd.bos.context;

import kd.bos.lang.Lang;

/** The one current context; a run or a test changes it through the setters (or reset()). */
public class RequestContext {
	/**
	 * In this stub one static context is shared by every thread, whereas the platform keeps the
	 * current RequestContext per thread.
	 */
	private static RequestContext current = new RequestContext();

	private String tenantId = "kd";
	private String accountId = "100";
	private long currUserId = 1L;
	private String userName = "administrator";
	private long orgId = 100000L;
	private String client = "web";
	private String loginIP = "127.0.0.1";
	private Lang lang = Lang.zh_CN;

	public static RequestContext get() {
		return current;
	}

	public static void reset() {
		current = new RequestContext();
	}

	public String getTenantId() { return tenantId; }
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public long getCurrUserId() { return currUserId; }
	public String getUserId() { return String.valueOf(currUserId); }
	public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public long getOrgId() { return orgId; }
	public void setOrgId(long orgId) { this.orgId = orgId; }
	public String getClient() { return client; }
	public void setClient(String client) { this.client = client; }
	public String getLoginIP() { return loginIP; }
	public void setLoginIP(String loginIP) { this.loginIP = loginIP; }
	public Lang getLang() { return lang; }
	public void setLang(Lang lang) { this.lang = lang; }
}
