// A stand-in for the platform's FieldModifyInfo.
package kd.bos.log.api;

public class FieldModifyInfo {
	private final String preValue;
	private final String currValue;
	private final String name;

	public FieldModifyInfo(String preValue, String currValue, String name) {
		this.preValue = preValue;
		this.currValue = currValue;
		this.name = name;
	}

	public String getPreValue() { return preValue; }
	public String getCurrValue() { return currValue; }
	public String getName() { return name; }

	@Override
	public String toString() {
		return name + ": " + preValue + " -> " + currValue;
	}
}
