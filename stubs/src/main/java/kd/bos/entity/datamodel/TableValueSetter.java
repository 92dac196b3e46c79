// A stand-in for the platform's TableValueSetter.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
	private final List<String> fields = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	public void addField(String... keys) {
		fields.addAll(Arrays.asList(keys));
	}

	public void addRow(Object... values) {
		rows.add(values);
	}

	public List<String> getFields() {
		return fields;
	}

	public List<Object[]> getRows() {
		return rows;
	}
}
