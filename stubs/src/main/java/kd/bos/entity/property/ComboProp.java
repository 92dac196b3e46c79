// A stand-in for the platform's ComboProp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
	private final List<ValueMapItem> comboItems = new ArrayList<>();

	public ComboProp() {
		setPropertyType(String.class);
	}

	public List<ValueMapItem> getComboItems() { return comboItems; }

	/** The item name shown for a stored value; the value itself when no item has it. */
	public String getItemByName(String value) {
		for (ValueMapItem item : comboItems) {
			if (item.getValue().equals(value)) {
				return item.getName() == null ? "" : item.getName().toString();
			}
		}
		return value;
	}
}
