// A stand-in for the platform's CacheConfigInfo.
package kd.bos.cache;

public class CacheConfigInfo {
	private int timeout;
	private int maxMemSize;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setMaxMemSize(int maxMemSize) {
		this.maxMemSize = maxMemSize;
	}
}
