// A stand-in for the platform's AppCache.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One in-memory cache per app id. */
public class AppCache implements IAppCache {
	private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
	private final Map<String, Object> map = new ConcurrentHashMap<>();

	public static IAppCache get(String appId) {
		return CACHES.computeIfAbsent(appId, a -> new AppCache());
	}

	@Override
	public void put(String key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		return type.cast(map.get(key));
	}

	@Override
	public void remove(String key) {
		map.remove(key);
	}
}
