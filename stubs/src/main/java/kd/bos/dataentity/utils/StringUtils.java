// A stand-in for the platform's StringUtils.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isBlank(Object o) {
		return o == null || isBlank(o.toString());
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean isNotBlank(Object o) {
		return !isBlank(o);
	}

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}

	public static String join(Object[] items, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			sb.append(i == 0 ? "" : String.valueOf(separator)).append(items[i] == null ? "" : items[i]);
		}
		return sb.toString();
	}
}
