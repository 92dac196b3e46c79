// A stand-in for the platform's ParamKey.
package kd.bos.entity.param;

import java.util.Objects;

/** One cell of the org-by-parameter grid: an org id and a parameter key. */
public class ParamKey {
	private final Object orgId;
	private final String key;

	public ParamKey(Object orgId, String key) {
		this.orgId = orgId;
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ParamKey && Objects.equals(((ParamKey) o).orgId, orgId) && Objects.equals(((ParamKey) o).key, key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(orgId, key);
	}
}
