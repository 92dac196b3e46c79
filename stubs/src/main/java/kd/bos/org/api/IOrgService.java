// A stand-in for the platform's IOrgService.
package kd.bos.org.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public interface IOrgService {
	/** View id to the org at the top of that view's structure (no parent); views without one are left out. */
	default Map<Long, Long> getRootOrgId(List<Long> viewIds) {
		Map<Long, Long> roots = new HashMap<>();
		for (Long viewId : viewIds) {
			Long root = DB.query(DBRoute.basedata, "SELECT MIN(FORGID) FROM T_ORG_STRUCTURE WHERE FVIEWID = ? AND FPARENTID = 0",
					new Object[] { viewId }, rs -> rs.next() && rs.getObject(1) != null ? rs.getLong(1) : null);
			if (root != null) {
				roots.put(viewId, root);
			}
		}
		return roots;
	}
}
