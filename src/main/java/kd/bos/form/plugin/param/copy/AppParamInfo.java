/*
 * Holds one app as the selection form lists it: plain getters and setters over an id, name,
 * parameter form id, list position and tree node, with no checks or derived values.
 */
package kd.bos.form.plugin.param.copy;

import kd.bos.entity.tree.TreeNode;

/**
 * An app offered on the selection form: its parameter form, its place in the list and its tree.
 */
public class AppParamInfo {

	private String appId;
	private String appName;
	private String formId;
	private int index;
	private TreeNode appNode;

	public AppParamInfo() {
	}

	/**
	 * Leaves index at 0 and appNode null until their setters are called.
	 */
	public AppParamInfo(String appId, String appName, String formId) {
		this.appId = appId;
		this.appName = appName;
		this.formId = formId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public TreeNode getAppNode() {
		return appNode;
	}

	public void setAppNode(TreeNode appNode) {
		this.appNode = appNode;
	}
}
