// A stand-in for the platform's ParamRow.
package kd.bos.entity.param;

public class ParamRow {
	private String value;
	private boolean locked;

	public ParamRow(String value, boolean locked) {
		this.value = value;
		this.locked = locked;
	}

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public boolean isLocked() { return locked; }
}
