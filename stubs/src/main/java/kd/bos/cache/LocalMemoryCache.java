// A stand-in for the platform's LocalMemoryCache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the platform's cache, this one applies no timeout or size limit.
 */
public class LocalMemoryCache {
	private final Map<String, Object> map = new ConcurrentHashMap<>();

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public void remove(String... keys) {
		for (String key : keys) {
			map.remove(key);
		}
	}
}
