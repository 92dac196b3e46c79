// A stand-in for the platform's AppCustomParam.
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

/** Asks for an app's custom parameters: the app id and the keys wanted (none: all). */
public class AppCustomParam {
	private String appId;
	private Set<String> searchKeySet = new HashSet<>();

	public AppCustomParam() {
	}

	public AppCustomParam(String appId) {
		this.appId = appId;
	}

	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public Set<String> getSearchKeySet() { return searchKeySet; }
	public void setSearchKeySet(Set<String> searchKeySet) { this.searchKeySet = searchKeySet; }
}
