// A stand-in for the platform's ServiceLookup.
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;

/** Every app is served in this process. */
public class ServiceLookup {
	public static String getServiceAppId(String appId) {
		return appId;
	}

	public static <T> T lookup(Class<T> type, String serviceAppId) {
		return type == DispatchService.class ? type.cast(new DispatchService() { }) : ServiceFactory.getService(type);
	}
}
