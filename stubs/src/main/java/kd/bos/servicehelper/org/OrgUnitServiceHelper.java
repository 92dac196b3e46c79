// A stand-in for the platform's OrgUnitServiceHelper.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Orgs (T_ORG_ORG), views (T_ORG_VIEW, typed by an org function T_ORG_BIZ) and their structure (T_ORG_STRUCTURE). */
public class OrgUnitServiceHelper {
	/** The platform's root org id, used when no org data is loaded. */
	private static final long ROOT_ORG_ID = 100000L;

	public static long getRootOrgId() {
		Long root = DB.query(DBRoute.basedata, "SELECT MIN(FID) FROM T_ORG_ORG WHERE FPARENTID = 0", new Object[0],
				rs -> rs.next() && rs.getObject(1) != null ? rs.getLong(1) : null);
		return root == null ? ROOT_ORG_ID : root;
	}

	/** The view of an org function, matched by the function's number or the view's number; 0 when none. */
	public static long getViewIdByType(String viewType) {
		return DB.query(DBRoute.basedata, "SELECT v.FID FROM T_ORG_VIEW v LEFT JOIN T_ORG_BIZ b ON b.FID = v.FBIZID"
				+ " WHERE b.FNUMBER = ? OR v.FNUMBER = ? ORDER BY v.FID", new Object[] { viewType, viewType },
				rs -> rs.next() ? rs.getLong(1) : 0L);
	}

	/** The enabled orgs of the view type's structure. */
	public static List<Long> getAllOrg(String viewType) {
		return DB.query(DBRoute.basedata, "SELECT DISTINCT FORGID FROM T_ORG_STRUCTURE WHERE FVIEWID = ? AND FENABLE = TRUE ORDER BY FORGID",
				new Object[] { getViewIdByType(viewType) }, rs -> {
					List<Long> ids = new ArrayList<>();
					while (rs.next()) {
						ids.add(rs.getLong(1));
					}
					return ids;
				});
	}

	/** All descendants of the orgs in the view type's structure, breadth first, with the orgs themselves when includeSelf. */
	public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
		Map<Long, List<Long>> children = DB.query(DBRoute.basedata,
				"SELECT FPARENTID, FORGID FROM T_ORG_STRUCTURE WHERE FVIEWID = ? ORDER BY FORGID",
				new Object[] { getViewIdByType(viewType) }, rs -> {
					Map<Long, List<Long>> map = new HashMap<>();
					while (rs.next()) {
						map.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>()).add(rs.getLong(2));
					}
					return map;
				});
		Set<Long> result = new LinkedHashSet<>();
		if (includeSelf) {
			result.addAll(orgIds);
		}
		Deque<Long> queue = new ArrayDeque<>(orgIds);
		while (!queue.isEmpty()) {
			for (Long child : children.getOrDefault(queue.poll(), List.of())) {
				if (result.add(child)) {
					queue.add(child);
				}
			}
		}
		if (!includeSelf) {
			result.removeAll(orgIds);
		}
		return new ArrayList<>(result);
	}
}
