// A stand-in for the platform's SimpleFilterRow.
package kd.bos.entity.filter;

/** One condition row of a filter grid (JSON bean). */
public class SimpleFilterRow {
	private String fieldName;
	private String compareType;
	private Object value;

	public String getFieldName() {
		return fieldName;
	}
}
