// A stand-in for the platform's AppInfo.
package kd.bos.entity;

/** An application (row of the app table T_META_BIZAPP). */
public class AppInfo {
	private final String id;
	private final String number;

	public AppInfo(String id, String number) {
		this.id = id;
		this.number = number;
	}

	public String getId() { return id; }
	public String getAppId() { return id; }
	public String getNumber() { return number; }
}
