// A stand-in for the platform's MulComboProp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/** A combo holding several values as ",v1,v2,". */
public class MulComboProp extends ComboProp {
	@Override
	public String getItemByName(String value) {
		List<String> names = new ArrayList<>();
		for (String v : value == null ? new String[0] : value.split(",")) {
			if (!v.isEmpty()) {
				names.add(super.getItemByName(v));
			}
		}
		return String.join(",", names);
	}
}
