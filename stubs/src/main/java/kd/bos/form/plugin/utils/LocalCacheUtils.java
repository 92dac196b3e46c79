// A stand-in for the platform's LocalCacheUtils.
package kd.bos.form.plugin.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheUtils {
	private static final Map<String, Object> MAP = new ConcurrentHashMap<>();

	public static void remove(String key) {
		MAP.remove(key);
	}
}
