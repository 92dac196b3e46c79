// A stand-in for the platform's FilterCondition.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter grid's condition (JSON bean). */
public class FilterCondition {
	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}
}
