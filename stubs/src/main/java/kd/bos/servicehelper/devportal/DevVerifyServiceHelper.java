// A stand-in for the platform's DevVerifyServiceHelper.
package kd.bos.servicehelper.devportal;

/** OEM switch: system property kd.oem=true. */
public class DevVerifyServiceHelper {
	public static boolean isOEMEnv() {
		return Boolean.getBoolean("kd.oem");
	}
}
