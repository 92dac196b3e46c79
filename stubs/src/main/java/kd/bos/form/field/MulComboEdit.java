// A stand-in for the platform's MulComboEdit.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class MulComboEdit extends ComboEdit {
	public MulComboEdit(String key, FormView view) {
		super(key, view);
	}
}
