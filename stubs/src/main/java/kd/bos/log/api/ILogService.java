// A stand-in for the platform's ILogService.
package kd.bos.log.api;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.log.AduitLogServiceHelper;

/** Logs go to the in-memory list of AduitLogServiceHelper. */
public interface ILogService {
	default void addLog(AppLogInfo info) {
		AduitLogServiceHelper.addLog(List.of(info), RequestContext.get().getCurrUserId(), RequestContext.get().getUserName());
	}
}
