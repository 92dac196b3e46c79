// A stand-in for the platform's DistributeSessionlessCache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** type -> key -> value, in memory. */
public class DistributeSessionlessCache {
	/**
	 * Entries here never expire and stay inside this process, unlike the platform's distributed
	 * cache, whose entries can time out.
	 */
	private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

	public Map<String, String> getAll(String type) {
		Map<String, String> map = types.get(type);
		return map == null ? new HashMap<>() : new HashMap<>(map);
	}

	public Object get(String type, String key) {
		Map<String, String> map = types.get(type);
		return map == null ? null : map.get(key);
	}

	public void put(String type, String key, String value) {
		Map<String, String> map = types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public void remove(String type, String key) {
		Map<String, String> map = types.get(type);
		if (map != null) {
			map.remove(key);
		}
	}

	public void removeType(String type) {
		types.remove(type);
	}

	void clear() {
		types.clear();
	}
}
