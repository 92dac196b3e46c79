// A stand-in for the platform's CloseCallBack.
package kd.bos.form;

/** Names who receives a child page's return data: a plugin instance or a plugin class name (or a field edit for F7). */
public class CloseCallBack {
	private final Object plugin;
	private final String actionId;

	public CloseCallBack(Object pluginOrClassName, String actionId) {
		this.plugin = pluginOrClassName;
		this.actionId = actionId;
	}

	public Object getPlugin() {
		return plugin;
	}

	public String getActionId() {
		return actionId;
	}
}
