/*
 * Carries the data of a parameter copy to handlers before it runs; a handler sets cancel and a
 * message to stop it, and the fields stay null and false until set.
 */
package kd.bos.form.plugin.param.operate;

import kd.bos.form.plugin.param.dto.ParamCopyDyObject;

/**
 * 参数复制前事件参数：插件可取消复制并给出提示
 */
public class BeforeCopyParamEventArgs {

	private ParamCopyDyObject paramCopyDyObject;
	private boolean cancel;
	private String cancelMessage;

	public ParamCopyDyObject getParamCopyDyObject() {
		return paramCopyDyObject;
	}

	public void setParamCopyDyObject(ParamCopyDyObject paramCopyDyObject) {
		this.paramCopyDyObject = paramCopyDyObject;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
