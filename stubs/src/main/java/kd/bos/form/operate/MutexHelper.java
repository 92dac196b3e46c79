// A stand-in for the platform's MutexHelper.
package kd.bos.form.operate;

public class MutexHelper {
	public static boolean isOpenIntentLocks() {
		return Boolean.getBoolean("kd.mutex.intentlocks");
	}
}
