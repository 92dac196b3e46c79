package kd.bos.param.constant;

/**
 * Kind of a user parameter; its value is part of the user parameter cache type.
 */
public enum UserParaType {
	Bill("1"),
	List("2");

	private final String value;

	UserParaType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
