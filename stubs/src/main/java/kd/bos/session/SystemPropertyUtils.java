// A stand-in for the platform's SystemPropertyUtils.
package kd.bos.session;

/** Reads Java system properties: "<key>.<tenant>" first, then "<key>". */
public class SystemPropertyUtils {
	public static String getProptyByTenant(String key, String tenantId) {
		return System.getProperty(key + "." + tenantId, System.getProperty(key));
	}
}
