// A stand-in for the platform's FieldTip.
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

public class FieldTip {
	public enum FieldTipType { Error }

	public enum FieldTipsLevel { Error, Warning }

	public enum FieldTipsTypes { notNull, others }

	private final FieldTipsLevel level;
	private final FieldTipsTypes type;
	private final String fieldKey;
	private final String tip;
	private DeleteRule deleteRule;

	public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
		this.level = level;
		this.type = type;
		this.fieldKey = fieldKey;
		this.tip = tip;
	}

	public FieldTip(FieldTipType tipType, String fieldKey, String tip) {
		this(FieldTipsLevel.valueOf(tipType.name()), FieldTipsTypes.notNull, fieldKey, tip);
	}

	public FieldTipsLevel getLevel() {
		return level;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getTip() {
		return tip;
	}

	public void setDeleteRule(DeleteRule deleteRule) {
		this.deleteRule = deleteRule;
	}
}
