// A stand-in for the platform's ServiceFactory.
package kd.bos.service;

import java.util.Map;

import kd.bos.inte.api.IInteService;
import kd.bos.log.api.ILogService;
import kd.bos.org.api.IOrgService;

/** In-process services by interface. */
public class ServiceFactory {
	private static final Map<Class<?>, Object> SERVICES = Map.of(
			IInteService.class, new IInteService() { },
			ILogService.class, new ILogService() { },
			IOrgService.class, new IOrgService() { });

	public static <T> T getService(Class<T> type) {
		return type.cast(SERVICES.get(type));
	}
}
