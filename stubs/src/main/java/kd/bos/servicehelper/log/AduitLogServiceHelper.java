// A stand-in for the platform's AduitLogServiceHelper.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

/** Keeps every operation log in memory: getLogs() lists them in order, clearLogs() empties the list. */
public class AduitLogServiceHelper {
	private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

	public static void addLog(List<AppLogInfo> logs, long userId, String userName) {
		for (AppLogInfo log : logs) {
			if (log.getUserID() == null) {
				log.setUserID(userId);
			}
			LOGS.add(log);
		}
	}

	public static List<AppLogInfo> getLogs() {
		return LOGS;
	}

	public static void clearLogs() {
		LOGS.clear();
	}
}
