/*
 * Shadows TrafficStats so that the counters come from static fields the tests set. Only received
 * bytes are tracked, and sent bytes always read as 0.
 */
package net.zalsalio.trafficmeter;

import android.net.TrafficStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's traffic counters, read by ServiceThread: totals and per-uid bytes (received only).
 */
@Implements(TrafficStats.class)
public class TrafficShadow {
	/**
	 * Volatile because tests write this on their own thread while ServiceThread reads it.
	 */
	public static volatile long total;
	public static final Map<Integer, Long> uids = new ConcurrentHashMap<>();

	/**
	 * Extra uids come in uid/bytes pairs, and each bytes value must be a Long. For example,
	 * set(1000, 1, 10, 2, 20L) stores uid 1 → 10 and uid 2 → 20.
	 */
	public static void set(long totalBytes, int uid, long bytes, Object... more) {
		total = totalBytes;
		uids.put(uid, bytes);
		for (int i = 0; i < more.length; i += 2) {
			uids.put((Integer) more[i], (Long) more[i + 1]);
		}
	}

	@Implementation
	protected static long getTotalRxBytes() {
		return total;
	}

	@Implementation
	protected static long getTotalTxBytes() {
		return 0;
	}

	@Implementation
	protected static long getUidRxBytes(int uid) {
		Long bytes = uids.get(uid);
		// A uid that was never set reads as 0 bytes.
		return bytes == null ? 0 : bytes;
	}

	@Implementation
	protected static long getUidTxBytes(int uid) {
		return 0;
	}
}
