// A stand-in for the platform's Utils.
package kd.bos.org.utils;

import java.util.List;

public class Utils {
	public static boolean isListEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}
}
