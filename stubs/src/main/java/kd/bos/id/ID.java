// A stand-in for the platform's ID.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Unique ids within the process, increasing from the start time. */
public class ID {
	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

	public static long genLongId() {
		return NEXT.incrementAndGet();
	}

	public static String genStringId() {
		return Long.toString(genLongId());
	}
}
