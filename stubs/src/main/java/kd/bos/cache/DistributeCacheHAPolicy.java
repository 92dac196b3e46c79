// A stand-in for the platform's DistributeCacheHAPolicy.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
	public DistributeCacheHAPolicy(boolean ha, boolean localFirst) {
	}
}
