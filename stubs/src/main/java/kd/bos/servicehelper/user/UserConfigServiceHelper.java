// A stand-in for the platform's UserConfigServiceHelper.
package kd.bos.servicehelper.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** User settings in T_BAS_USERCONFIG, one value per user and key. */
public class UserConfigServiceHelper {
	public static String getSetting(long userId, String key) {
		return DB.query(DBRoute.basedata, "SELECT FSETTING FROM T_BAS_USERCONFIG WHERE FUSERID = ? AND FKEY = ?",
				new Object[] { userId, key }, rs -> rs.next() ? rs.getString(1) : null);
	}

	public static void setSetting(long userId, String key, String value) {
		clearSetting(userId, key);
		DB.update(DBRoute.basedata, "INSERT INTO T_BAS_USERCONFIG (FUSERID, FKEY, FSETTING) VALUES (?, ?, ?)", new Object[] { userId, key, value });
	}

	public static void clearSetting(long userId, String key) {
		DB.update(DBRoute.basedata, "DELETE FROM T_BAS_USERCONFIG WHERE FUSERID = ? AND FKEY = ?", new Object[] { userId, key });
	}
}
