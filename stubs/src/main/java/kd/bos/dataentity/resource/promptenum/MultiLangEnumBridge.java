// A stand-in for the platform's MultiLangEnumBridge.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
	private final String description;
	private final String resourceId;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceId, String systemType) {
		this.description = description;
		this.resourceId = resourceId;
		this.systemType = systemType;
	}

	public String getDescription() { return loadKDString(); }

	/**
	 * Always the default description here; the platform returns the resource text for the user's
	 * language.
	 */
	public String loadKDString() {
		return ResManager.loadKDString(description, resourceId, systemType);
	}
}
