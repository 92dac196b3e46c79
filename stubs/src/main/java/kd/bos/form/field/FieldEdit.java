// A stand-in for the platform's FieldEdit.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** The edit control of a field. */
public class FieldEdit extends Control {
	private boolean mustInput;

	public FieldEdit(String key, FormView view) {
		super(key, view);
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
}
