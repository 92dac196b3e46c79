package kd.bos.param;

/**
 * Kind of a cached parameter entry; its type text prefixes the cache keys.
 */
public enum ParameterType {
	Public("public"),
	AppDigest("appdigest");

	private final String type;

	ParameterType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
