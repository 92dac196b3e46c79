// A stand-in for the platform's MulBasedataEdit.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class MulBasedataEdit extends BasedataEdit {
	public MulBasedataEdit(String key, FormView view, String refEntityId) {
		super(key, view, refEntityId);
	}
}
