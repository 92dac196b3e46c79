// A stand-in for the platform's ListShowParameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
	private boolean multiSelect = true;

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	/**
	 * The flag is only stored in this stub and nothing reads it, so the lookup list behaves the
	 * same either way (BasedataEdit picks one row or all rows by its own type), whereas on the
	 * platform it decides whether the list lets the user select one row or several.
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}
}
