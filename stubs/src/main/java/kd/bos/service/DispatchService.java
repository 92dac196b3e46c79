// A stand-in for the platform's DispatchService.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Calls an in-process service by name. The host registers a handler per service name, e.g.
 * DispatchService.register("FormService", (methodName, args) -> ...); invoke passes the method name and args on.
 */
public interface DispatchService {
	Map<String, BiFunction<String, Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

	static void register(String serviceName, BiFunction<String, Object[], Object> handler) {
		HANDLERS.put(serviceName, handler);
	}

	default Object invoke(String factoryName, String serviceName, String methodName, Object... args) {
		BiFunction<String, Object[], Object> handler = HANDLERS.get(serviceName);
		if (handler == null) {
			throw new IllegalStateException("No handler registered for service " + serviceName);
		}
		return handler.apply(methodName, args);
	}
}
