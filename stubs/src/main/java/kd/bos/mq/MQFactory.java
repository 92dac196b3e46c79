// A stand-in for the platform's MQFactory.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Publishers record every message in memory: getPublished() lists {region, queue, message} maps in order. */
public class MQFactory {
	private static final MQFactory INSTANCE = new MQFactory();
	private static final List<Map<String, Object>> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

	public static MQFactory get() {
		return INSTANCE;
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		return message -> PUBLISHED.add(Map.of("region", region, "queue", queue, "message", message));
	}

	public static List<Map<String, Object>> getPublished() {
		return PUBLISHED;
	}
}
