// A stand-in for the platform's CacheFactory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-process caches: one distributed cache per region, one local memory cache per account and region. */
public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
	private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return distributed.computeIfAbsent(region, r -> new DistributeSessionlessCache());
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo info) {
		return local.computeIfAbsent(accountId + "." + region, k -> new LocalMemoryCache());
	}

	/** Empties every cache (for a run or a test). */
	public void clearAll() {
		distributed.values().forEach(DistributeSessionlessCache::clear);
		local.clear();
	}
}
