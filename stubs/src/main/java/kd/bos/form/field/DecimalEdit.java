// A stand-in for the platform's DecimalEdit.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class DecimalEdit extends FieldEdit {
	public DecimalEdit(String key, FormView view) {
		super(key, view);
	}
}
