package kd.bos.form.plugin.param.groupcontrol;

import java.util.HashMap;
import java.util.Map;

/**
 * Group-control config stored with an org's parameters: which fields sync to subordinate orgs.
 */
public class SelectParamConfig {

	private Map<String, Boolean> syncParams = new HashMap<>();

	public Map<String, Boolean> getSyncParams() {
		return syncParams;
	}

	public void setSyncParams(Map<String, Boolean> syncParams) {
		this.syncParams = syncParams;
	}
}
