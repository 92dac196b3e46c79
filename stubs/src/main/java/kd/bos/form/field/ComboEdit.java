// A stand-in for the platform's ComboEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {
	public ComboEdit(String key, FormView view) {
		super(key, view);
	}

	public void setComboItems(List<ComboItem> items) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (ComboItem item : items) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("value", item.getValue());
			m.put("caption", item.getCaption() == null ? null : item.getCaption().toString());
			list.add(m);
		}
		record("setComboItems", "items", list);
	}
}
