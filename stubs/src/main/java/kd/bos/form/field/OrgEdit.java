// A stand-in for the platform's OrgEdit.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class OrgEdit extends BasedataEdit {
	private String orgFunc;
	private String viewTypeCache;

	public OrgEdit(String key, FormView view, String refEntityId) {
		super(key, view, refEntityId);
	}

	public void setOrgFunc(String orgFunc) {
		this.orgFunc = orgFunc;
	}

	public void setViewTypeCache(String viewTypeCache) {
		this.viewTypeCache = viewTypeCache;
	}
}
