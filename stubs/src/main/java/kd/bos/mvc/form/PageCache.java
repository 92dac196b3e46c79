// A stand-in for the platform's PageCache.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** A page's string cache, kept for the page's lifetime. */
public class PageCache implements IPageCache {
	private final Map<String, String> values = new LinkedHashMap<>();

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		values.put(key, value);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	public Map<String, String> getAll() {
		return values;
	}
}
