// A stand-in for the platform's TimeRangeField.
package kd.bos.metadata.entity.commonfield;

/** A start/end date pair; the dates are the entity's properties getStartDateFieldKey() and getEndDateFieldKey(). */
public class TimeRangeField extends Field<TimeRangeField> {
	private final String startDateFieldKey;
	private final String endDateFieldKey;

	public TimeRangeField(String startDateFieldKey, String endDateFieldKey) {
		this.startDateFieldKey = startDateFieldKey;
		this.endDateFieldKey = endDateFieldKey;
	}

	public String getStartDateFieldKey() { return startDateFieldKey; }
	public String getEndDateFieldKey() { return endDateFieldKey; }
}
