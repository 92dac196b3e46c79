// A stand-in for the platform's AppCustomParam.
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

/** Asks for an app's custom parameters: the app id and the keys wanted (none: all). */
public class AppCustomParam {
	private final String appId;
	private final Set<String> searchKeySet = new HashSet<>();

	public AppCustomParam(String appId) {
		this.appId = appId;
	}

	public String getAppId() { return appId; }
	public Set<String> getSearchKeySet() { return searchKeySet; }
}
