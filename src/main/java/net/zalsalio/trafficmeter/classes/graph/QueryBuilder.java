/*
 * Builds SQL over the records table to sum traffic across time ranges, comparing the _id column
 * against millisecond timestamps. Optional uid and network-type filters, set through addPackages
 * and setDataType, are appended to every query. get walks from from to till in interval-sized
 * buckets and runs one summed query per bucket to produce graph nodes. The static helpers use the
 * same query for a plan's current part and for its whole run. Results are mapped to objects by the
 * database's reflective rawQuery.
 */
package net.zalsalio.trafficmeter.classes.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.zalsalio.trafficmeter.App;
import net.zalsalio.trafficmeter.classes.IntervalSummary;
import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.utils.Imploder;

/**
 * net.zalsalio.trafficmeter.classes.graph project TrafficMeter
 */
public class QueryBuilder {
	private long from;
	private long till;
	/**
	 * Holds a comma-joined list of package uids, or null when there is no uid filter.
	 */
	private String ids = null;
	private GraphInterval interval;
	/**
	 * RESTRICTION_ANY means no type filter. RESTRICTION_WIFI_ONLY keeps only type 1 (Wi-Fi), and any
	 * other value keeps every type except 1.
	 */
	private int dataType = Plan.RESTRICTION_ANY;

	public QueryBuilder(long from, long till) {
		this.from = from;
		this.till = till;
		interval = GraphInterval.DAY;
	}

	/**
	 * Each call replaces any earlier uid list rather than adding to it.
	 */
	public QueryBuilder addPackages(int... args) {
		List<Integer> ints = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			ints.add(args[i]);
		}
		ids = Imploder.implode(ints, ",");
		return this;
	}

	/**
	 * Retrieves traffic measurements from database
	 *
	 * @return list of interval summaries
	 */
	public List<IntervalSummary> getRecords(long fromTimeRestriction, long tillTimeRestriction) {
		// sum over no matching rows gives NULL, so ifnull turns it into 0; between is inclusive at
		// both ends.
		String query = String.format(Locale.US, "select ifnull(sum(gap), 0) as 'spent' " +
												"from records " +
												"where _id between %d and %d ", fromTimeRestriction, tillTimeRestriction);

		if (ids != null && !ids.isEmpty()) {
			query += String.format(Locale.US, " and (uid in (%s))", ids);
		}
		if (dataType != Plan.RESTRICTION_ANY) {
			if (dataType == Plan.RESTRICTION_WIFI_ONLY) {
				query += String.format(Locale.US, " and (type = 1)");
			} else {
				query += String.format(Locale.US, " and (type <> 1)");
			}
		}
		return App.database.rawQuery(IntervalSummary.class, query);
	}

	public <T> List<T> getRecords(Class<T> type, String select, long fromTimeRestriction, long tillTimeRestriction, String groupBy) {
		String query = String.format(Locale.US, "select %s " +
												"from records " +
												"where _id between %d and %d ", select, fromTimeRestriction, tillTimeRestriction);

		if (ids != null && !ids.isEmpty()) {
			query += String.format(Locale.US, " and (uid in (%s))", ids);
		}
		if (dataType != Plan.RESTRICTION_ANY) {
			if (dataType == Plan.RESTRICTION_WIFI_ONLY) {
				query += String.format(Locale.US, " and (type = 1)");
			} else {
				query += String.format(Locale.US, " and (type <> 1)");
			}
		}

		// groupBy must not be null; pass an empty string for no grouping.
		if (!groupBy.isEmpty()) {
			query += " group by " + groupBy;
		}
		return App.database.rawQuery(type, query);
	}

	public List<GraphNode> get() {
		List<GraphNode> result = new ArrayList<>();
		long end;
		// Buckets are inclusive at both ends, so the next one starts at end + 1 to keep a boundary
		// millisecond from being counted twice. With DAY from 0, the first bucket is 0..86400000
		// and the second starts at 86400001; the last bucket may run past till.
		for (long start = from; start < till; start = end + 1) {
			end = start + interval.msec();
			List<IntervalSummary> records = getRecords(start, end);
			GraphNode n = new GraphNode();
			n.setX(start);
			n.setY(records.isEmpty() ? 0 : records.get(0).spent);
			result.add(n);
		}

		return result;
	}

	public QueryBuilder setInterval(GraphInterval interval) {
		this.interval = interval;
		return this;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public static long getCurrentConsumption(Plan plan) {
		// The constructor's range only matters to get(); the query below uses the plan's current
		// part start and end instead.
		QueryBuilder q = new QueryBuilder(plan.getStart(), System.currentTimeMillis());
		q.setDataType(plan.getNetworkRestriction());
		long start, end;
		start = plan.getPartStart();
		end = plan.getPartEnd();
		List<IntervalSummary> consumed = q.getRecords(start, end);
		return consumed.isEmpty() ? 0L : consumed.get(0).spent;
	}

	public static long getOverallConsumption(Plan plan) {
		QueryBuilder q = new QueryBuilder(plan.getStart(), System.currentTimeMillis());
		q.setDataType(plan.getNetworkRestriction());
		List<IntervalSummary> consumed = q.getRecords(plan.getStart(), System.currentTimeMillis());
		// Traffic counted before tracking began is added to the measured sum.
		return consumed.isEmpty() ? 0 : consumed.get(0).spent + plan.getInitialTraffic();
	}
}
