// A stand-in for the platform's PermissionServiceHelper.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.AdminType;

/** Administrators (T_PERM_ADMIN) hold every permission; others by rows of T_PERM_USERPERM (blank app: any app). */
public class PermissionServiceHelper {
	private static final String PERM_ROWS = " FROM T_PERM_USERPERM WHERE FUSERID = ? AND FENTITYID = ? AND FPERMITEMID = ? AND (FAPPID = ' ' OR FAPPID = ?)";

	public static boolean isAdminUser(long userId, AdminType adminType) {
		return DB.query(DBRoute.basedata, "SELECT 1 FROM T_PERM_ADMIN WHERE FUSERID = ? AND FADMINTYPE = ?",
				new Object[] { userId, adminType.name() }, rs -> rs.next());
	}

	public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
		return isAdminUser(userId, AdminType.Administrator) || DB.query(DBRoute.basedata, "SELECT 1" + PERM_ROWS,
				new Object[] { userId, entityNum, permItemId, appId }, rs -> rs.next());
	}

	public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		if (isAdminUser(userId, AdminType.Administrator)) {
			return new HasPermOrgResult(true, new ArrayList<>());
		}
		return new HasPermOrgResult(false, DB.query(DBRoute.basedata, "SELECT DISTINCT FORGID" + PERM_ROWS + " ORDER BY FORGID",
				new Object[] { userId, entityNum, permItemId, appId }, rs -> {
					List<Long> orgs = new ArrayList<>();
					while (rs.next()) {
						orgs.add(rs.getLong(1));
					}
					return orgs;
				}));
	}
}
