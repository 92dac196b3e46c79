// A stand-in for the platform's AppMetadataCache.
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
	/** The app with this id or number (app table T_META_BIZAPP), or null. */
	public static AppInfo getAppInfo(String appIdOrNumber) {
		if (appIdOrNumber == null) {
			return null;
		}
		return DB.query(DBRoute.meta, "SELECT FID, FNUMBER FROM T_META_BIZAPP WHERE FID = ? OR FNUMBER = ? ORDER BY CASE WHEN FID = ? THEN 0 ELSE 1 END",
				new Object[] { appIdOrNumber, appIdOrNumber, appIdOrNumber },
				rs -> rs.next() ? new AppInfo(rs.getString(1), rs.getString(2)) : null);
	}
}
