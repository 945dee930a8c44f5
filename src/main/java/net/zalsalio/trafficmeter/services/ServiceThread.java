/*
 * Samples device-wide traffic counters every three seconds. When enough bytes have moved, it
 * writes one Record per app uid whose counter changed. Each round can first rescan installed apps
 * that hold INTERNET permission, wraps the round's writes in one database batch, then posts a
 * SpeedUpdateEvent, plus BroadcastWidgetUpdates when records were written. history caches each
 * uid's latest Record, seeded from the database, so per-uid deltas carry across restarts. Bytes
 * not assigned to a listed uid go to UID_ZERO when settings allow. When the loop ends for any
 * reason, the owning service is stopped.
 */
package net.zalsalio.trafficmeter.services;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.zalsalio.trafficmeter.App;
import net.zalsalio.trafficmeter.classes.Measure;
import net.zalsalio.trafficmeter.classes.Record;
import net.zalsalio.trafficmeter.events.BroadcastWidgetUpdates;
import net.zalsalio.trafficmeter.events.SpeedUpdateEvent;
import net.zalsalio.trafficmeter.utils._Loggable;

/**
 * Periodically samples traffic counters and records per-package traffic data
 *
 */
public class ServiceThread extends Thread implements _Loggable {

	/**
	 * Milliseconds between rounds; also the divisor for speed, since 3000 / 1000 = 3 seconds.
	 */
	public static final int INTERVAL = 3000;

	public static int UID_ZERO = 0;
	/**
	 * A round that sees less than eight times Measure.KB.amount() in total writes nothing.
	 * overallTraffic is then left as it was, so small amounts add up across rounds until they
	 * reach this.
	 */
	private long minimalTraffic = Measure.KB.amount() * 8;
	private final List<Integer> packages = new ArrayList<Integer>();
	/**
	 * Latest Record per uid, which each new sample is diffed against.
	 */
	private final SparseArray<Record> history = new SparseArray<Record>();
	private final PackageManager packageManager;

	/**
	 * Shared by every record in a round, so those rows share _id and differ only by uid.
	 */
	private long time;

	private final long bootTime;
	/**
	 * Volatile because triggerPackageRescan sets it from another thread while this loop reads it.
	 */
	private volatile boolean packageUpdateRequired = true;

	private final BackgroundService owner;

	private long overallTraffic = 0;
	private long speed = 0;


	public ServiceThread(BackgroundService owner) {
		this.owner = owner;
		setPriority(Thread.NORM_PRIORITY);
		setDaemon(false);
		setName("TrafficMeterBackgroundService");

		packageManager = owner.getPackageManager();

		long elapsed = SystemClock.elapsedRealtime();
		long current = System.currentTimeMillis();
		// Wall-clock time of boot, found as now minus time since boot. For example, 10,000,000
		// minus 4,000,000 elapsed gives 6,000,000.
		bootTime = current - elapsed;
	}

	@Override
	public void run() {
		try {
			// Baseline taken before the loop, so the first round counts only traffic since the
			// thread started.
			overallTraffic = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
			while (!isInterrupted()) {
				// Sleeps before each round; an interrupt here throws InterruptedException and ends
				// the loop.
				sleep(INTERVAL);
				if (packageUpdateRequired) {
					//collect requested packages
					scanPackages();
				}
				App.database.beginBatchUpdate();
				try {
					if (analizeTraffic()) {
						App.eventSystem.sendEvent(new BroadcastWidgetUpdates());
					}
				} finally {
					// The batch is committed even when analysis throws; the exception still ends
					// run.
					App.database.commitBatchUpdate();
				}
				// Posted every round, with speed 0 on rounds below the threshold.
				App.eventSystem.sendEvent(new SpeedUpdateEvent(speed, overallTraffic));
			}
		} catch (InterruptedException e) {
			logger.error("Service interrupted");
		} catch (Exception ex) {
			logger.error("Exception caught", ex);
		} finally {
			logger.error("Service stopping..");
			owner.stopSelf();
		}
	}

	private boolean analizeTraffic() {
		long currentTraffic = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();

		speed = 0;

		if (currentTraffic - overallTraffic >= minimalTraffic) {
			long trafficDifference = (currentTraffic - overallTraffic);
			// Integer bytes per second; for example, 30,000 new bytes / 3 gives 10,000.
			speed = trafficDifference / (INTERVAL / 1000);
			time = Calendar.getInstance().getTimeInMillis();
			for (Integer uid : packages) {
				long current = TrafficStats.getUidTxBytes(uid) + TrafficStats.getUidRxBytes(uid);
				// Each uid's recorded delta is subtracted, leaving the bytes no listed uid
				// accounts for.
				trafficDifference -= analizePackage(uid, current);
			}
			overallTraffic = currentTraffic;
			if (trafficDifference > 0 && App.settings.includeZeroEntries) {
				Record last = history.get(UID_ZERO);
				long total = 0;
					if (last != null) {
						total = last.lifetime;
					}
					// The remainder is added to UID_ZERO's running total. With a previous lifetime
					// of 1000 and 500 left over, current is 1000, lifetime 1500 and gap 500.
					addRecord(UID_ZERO, total, total + trafficDifference, trafficDifference);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the bytes credited to uid this round. A zero counter gives 0. A uid with no history
	 * gets a baseline record with gap 0. Otherwise the gap is current minus the last current, e.g.
	 * 7,000 - 5,000 = 2,000, and lifetime grows by that.
	 */
	private long analizePackage(Integer uid, long current) {
		long result = 0;
		if (current != 0) {
			long lifetime = current;
			long gap = current;
			Record last = history.get(uid);
			if (last != null) {
				// counters reset on reboot, so only diff against records made since boot
				if (last._id > bootTime) {
					gap = current - last.current;
				}
				// An unchanged counter writes no record.
				if (gap == 0) {
					return result;
				}
				lifetime = last.lifetime + gap;
			} else {
				gap = 0;
			}
			addRecord(uid, current, lifetime, gap);
			result = gap;
		}
		return result;
	}

	private void addRecord(int uid, long current, long lifetime, long gap) {
		if (gap < 0) {
			// A negative gap throws out of analizeTraffic; run catches it, which stops the
			// service.
			throw new IllegalArgumentException("gap <= 0");
		}
		Record record = new Record();
		record._id = time;
		record.uid = uid;
		record.current = current;
		record.lifetime = lifetime;
		record.gap = gap;
		record.network_type = owner.getNetworkType();
		record.roaming = (owner.isRoaming()?1:0);
		App.database.save(record);
		// Cached after saving, so the next round diffs against this record.
		history.put(uid, record);
	}

	private void addPackage(int uid) {
		packages.add(uid);
		// Seeds history with the latest stored record for this uid, so the first sample after a
		// restart already has a delta.
		Record last = App.database.last(Record.class, "where $uid = '%s'", uid);
		if (last != null) {
			history.put(uid, last);
		}
	}

	private void scanPackages() {
		// Cleared before the scan, so a rescan requested while it runs is kept for the next round.
		packageUpdateRequired = false;
		try {
			List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
			// The list is rebuilt, but history keeps entries for uids no longer present.
			packages.clear();

			for (ApplicationInfo info : apps) {
				String packageName = info.packageName;
				// Only apps granted INTERNET are sampled. A uid shared by several packages is
				// added once per package; the repeat sees gap 0 against the record just written,
				// so it writes nothing.
				if (packageManager.checkPermission(Manifest.permission.INTERNET, packageName) == PackageManager.PERMISSION_GRANTED) {
					addPackage(info.uid);
				}
			}

			// Ascending uid order, so each round writes records in uid order.
			Collections.sort(packages, new Comparator<Integer>() {

				@Override
				public int compare(Integer lhs, Integer rhs) {
					return lhs.compareTo(rhs);
				}

			});

		} catch (Exception ex) {
			// A failure leaves the list as far as the scan got. The flag is already cleared, so
			// there is no retry until the next trigger.
			ex.printStackTrace();
		}
	}

	/**
	 * Called by BackgroundService on package-change commands; takes effect at the start of the
	 * next round.
	 */
	public void triggerPackageRescan() {
		packageUpdateRequired = true;
	}

	public long getSpeed() {
		return speed;
	}

}
