// A stand-in for the platform's DeleteRule.
package kd.bos.form.fieldtip;

import java.util.List;

public class DeleteRule {
	private String action;
	private List<String> fields;

	public void setAction(String action) {
		this.action = action;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}
}
