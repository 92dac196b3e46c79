// A stand-in for the platform's ThreadCache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** A map per thread; a run or a test calls clear() between requests. */
public class ThreadCache {
	private static final ThreadLocal<Map<String, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

	public static Object get(String key) {
		return MAP.get().get(key);
	}

	public static void put(String key, Object value) {
		MAP.get().put(key, value);
	}

	public static void remove(String key) {
		MAP.get().remove(key);
	}

	public static void clear() {
		MAP.get().clear();
	}
}
