// A stand-in for the platform's ConfirmCallBackListener.
package kd.bos.form;

/** Names the plugin (instance or class name) whose confirmCallBack receives the answer. */
public class ConfirmCallBackListener {
	private final String callBackId;
	private final Object plugin;

	public ConfirmCallBackListener(String callBackId, Object pluginOrClassName) {
		this.callBackId = callBackId;
		this.plugin = pluginOrClassName;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}
}
