// A stand-in for the platform's ListSelectedRow.
package kd.bos.entity.datamodel;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A row picked in a list; whole-number keys are kept as Long (also after a JSON round trip). */
public class ListSelectedRow {
	private Object primaryKeyValue;
	private String number;
	private String name;

	public ListSelectedRow() {
	}

	public ListSelectedRow(Object primaryKeyValue) {
		setPrimaryKeyValue(primaryKeyValue);
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	@JsonProperty("primaryKeyValue")
	public void setPrimaryKeyValue(Object value) {
		this.primaryKeyValue = value instanceof Integer ? Long.valueOf((Integer) value) : value;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}
