/*
 * Checks, under Robolectric, the period arithmetic of Plan, the stacked bars of GraphData, the
 * binning and filtering of QueryBuilder, the JSON persistence of Settings and the export and
 * import of the database. Expected period and part boundaries are built independently with
 * Calendar from the current time through trim, then compared with Plan's getters. The data tests
 * share App.database and App.settings: they fill records through TestSupport.record or
 * App.database.save and read them back through QueryBuilder, Settings.load or App.database.list.
 * partsCountCalendarDaysAcrossClockChanges swaps the default time zone and restores it in a
 * finally block, because trim reads that zone and Plan's results depend on it.
 */
package net.zalsalio.trafficmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import net.zalsalio.trafficmeter.classes.IntervalSummary;
import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.classes.Record;
import net.zalsalio.trafficmeter.classes.Settings;
import net.zalsalio.trafficmeter.classes.graph.GraphData;
import net.zalsalio.trafficmeter.classes.graph.GraphInterval;
import net.zalsalio.trafficmeter.classes.graph.GraphNode;
import net.zalsalio.trafficmeter.classes.graph.QueryBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.github.mikephil.charting.data.BarEntry;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Fixed lengths of a day and an hour in milliseconds; the expected boundaries below are a
	 * start plus whole multiples of them.
	 */
	static final long D = GraphInterval.DAY.msec(), H = GraphInterval.HOUR.msec();

	/** Gives the test the lastStart that updateLastStarted keeps. */
	static class TestPlan extends Plan {
		/**
		 * The start's meaning follows the interval, as used in this file: a zero-based day of
		 * month for DAY_OF_MONTH, an hour for HOUR_OF_DAY, 0 for a Sunday start with DAY_OF_WEEK,
		 * and an absolute time in milliseconds for Plan.REPEAT_INTERVAL_NONE.
		 */
		TestPlan(int interval, long start) {
			setRepeatInterval(interval);
			setStart(start);
		}

		void setLastStart(long value) {
			// A lastStart set before the current start makes the next updateLastStarted see a new
			// period.
			lastStart = value;
		}
	}

	/**
	 * Current time in the default zone with minutes, seconds and milliseconds cleared, and the
	 * hour too when toDay, so it matches the start of the current hourly or daily part.
	 */
	static Calendar trim(boolean toDay) {
		Calendar c = Calendar.getInstance();
		if (toDay) {
			c.set(Calendar.HOUR_OF_DAY, 0);
		}
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void planPeriodsAndParts() {
		// Monthly from the 28th (start is zero-based): the latest 28th at 00:00 not after now.
		TestPlan monthly = new TestPlan(Calendar.DAY_OF_MONTH, 27);
		// Expected start is the 28th of this month at midnight, or last month's 28th while this
		// month's is still ahead; on the 10th, for example, the period began on the previous
		// month's 28th.
		Calendar from = trim(true);
		from.set(Calendar.DAY_OF_MONTH, 28);
		if (from.getTimeInMillis() > System.currentTimeMillis()) {
			from.add(Calendar.MONTH, -1);
		}
		Calendar till = (Calendar) from.clone();
		// Adds one calendar month rather than a fixed number of days, so the end follows the
		// lengths of the months.
		till.add(Calendar.MONTH, 1);
		long today = trim(true).getTimeInMillis();
		assertEquals(from.getTimeInMillis(), monthly.getStart());
		assertEquals(till.getTimeInMillis(), monthly.getEnd());
		// The period from 28 January to 28 February has 31 days, the length of January, which is
		// the month that holds from.
		assertEquals(from.getActualMaximum(Calendar.DAY_OF_MONTH), monthly.getPartsCount());
		// Counts whole days since the start: on 3 February after a 28 January start, 6 days have
		// passed, so the index is 6 and the part is named 7. Monthly names are one-based, unlike
		// the daily plan below.
		int idx = (int) ((today - from.getTimeInMillis()) / D);
		assertEquals(idx, monthly.getCurrentPartIdx());
		assertEquals(idx + 1, monthly.getPartName());
		assertEquals(today, monthly.getPartStart());
		assertEquals(today + D, monthly.getPartEnd());
		// Part 2 runs from start + 2D to start + 3D and is named 3.
		assertEquals(from.getTimeInMillis() + 2 * D, monthly.getPartStartTime(2));
		assertEquals(from.getTimeInMillis() + 3 * D, monthly.getPartEndTime(2));
		assertEquals(3, monthly.getPartName(2));

		// initialTraffic survives the first call and the same period, and is zeroed by a new one.
		monthly.setInitialTraffic(500);
		monthly.updateLastStarted();
		monthly.updateLastStarted();
		assertEquals(500, monthly.getInitialTraffic());
		// A lastStart one day before the current start stands for the previous period, so the
		// following call clears initialTraffic.
		monthly.setLastStart(monthly.getStart() - D);
		monthly.updateLastStarted();
		assertEquals(0, monthly.getInitialTraffic());

		// Daily from 23:00, graphed by hour and named from 0.
		TestPlan daily = new TestPlan(Calendar.HOUR_OF_DAY, 23);
		// Expected start is today at 23:00, or yesterday's 23:00 when that hour has not come yet.
		Calendar day = trim(true);
		day.set(Calendar.HOUR_OF_DAY, 23);
		if (day.getTimeInMillis() > System.currentTimeMillis()) {
			day.add(Calendar.DAY_OF_MONTH, -1);
		}
		long hour = trim(false).getTimeInMillis();
		assertEquals(day.getTimeInMillis(), daily.getStart());
		assertEquals(day.getTimeInMillis() + D, daily.getEnd());
		assertEquals(24, daily.getPartsCount());
		// At 02:15 after a start at 23:00 the day before, hour trims to 02:00, giving index 3; the
		// daily part name equals that index.
		assertEquals((hour - day.getTimeInMillis()) / H, daily.getCurrentPartIdx());
		assertEquals(daily.getCurrentPartIdx(), daily.getPartName());
		assertEquals(hour, daily.getPartStart());
		assertEquals(hour + H, daily.getPartEnd());
		assertEquals(day.getTimeInMillis() + 5 * H, daily.getPartStartTime(5));
		assertEquals(5, daily.getPartName(5));

		// Fixed: the stored start and end, graphed by its fixed interval.
		TestPlan fixed = new TestPlan(Plan.REPEAT_INTERVAL_NONE, 1000);
		// With no repeat interval the start is an absolute time and the end is set explicitly; 36
		// hours at an HOUR graph interval make 36 parts.
		fixed.setEnd(1000 + 36 * H);
		fixed.setFixedGraphInterval(GraphInterval.HOUR);
		assertEquals(1000, fixed.getStart());
		assertEquals(1000 + 36 * H, fixed.getEnd());
		// A fixed plan's current part is the whole period, even though it graphs 36 parts.
		assertEquals(1000, fixed.getPartStart());
		assertEquals(1000 + 36 * H, fixed.getPartEnd());
		assertEquals(36, fixed.getPartsCount());
		assertEquals(1000 + 7 * H, fixed.getPartStartTime(7));
		assertEquals(1000 + 8 * H, fixed.getPartEndTime(7));
		assertEquals(7, fixed.getPartName(7));
	}

	/** Weekly: the period starts on Sunday; the current part is today, as the "Day N" name says. */
	@Test
	public void weeklyPlanStartsSundayAndItsPartIsToday() {
		Plan weekly = new TestPlan(Calendar.DAY_OF_WEEK, 0);
		Calendar sunday = trim(true);
		// Calendar.SUNDAY is 1, so on a Wednesday (4) this steps back 3 days, and on a Sunday it
		// stays.
		sunday.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK));
		long today = trim(true).getTimeInMillis();
		assertEquals(sunday.getTimeInMillis(), weekly.getStart());
		assertEquals(sunday.getTimeInMillis() + 7 * D, weekly.getEnd());
		assertEquals(7, weekly.getPartsCount());
		// Sunday is Day 1: on a Wednesday 3 whole days have passed, so the name is 4.
		assertEquals((today - sunday.getTimeInMillis()) / D + 1, weekly.getPartName());
		assertEquals(today, weekly.getPartStart());
		assertEquals(today + D, weekly.getPartEnd());
	}

	/** Parts are calendar days or hours, whatever clock change lies in the period. */
	@Test
	public void partsCountCalendarDaysAcrossClockChanges() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// In this zone clocks go forward in March 2026, so that month is one hour shorter than
			// 31 days.
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
			TestPlan march = new TestPlan(Plan.REPEAT_INTERVAL_NONE, 0);
			Calendar c = Calendar.getInstance();
			c.set(2026, Calendar.MARCH, 1, 0, 0, 0);
			march.setStart(c.getTimeInMillis());
			c.add(Calendar.MONTH, 1);
			march.setEnd(c.getTimeInMillis());
			// The span is 31 days less an hour, which whole-day division would count as 30; Plan
			// counts 31 calendar days.
			assertEquals(31, march.getPartsCount());

			// Clocks went forward three days ago; the plan began at this time of day ten days ago.
			c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -3);
			int month = c.get(Calendar.MONTH), day = c.get(Calendar.DAY_OF_MONTH);
			c.add(Calendar.DAY_OF_MONTH, 6);
			// Builds a zone with no base offset whose one-hour summer time runs from midnight
			// three days ago to midnight three days ahead, taking the month and day fields from
			// the calendar above.
			TimeZone.setDefault(new SimpleTimeZone(0, "Shift", month, day, 0, 0, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0));
			c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -10);
			// Ten days back at this wall-clock time lies before the shift, so the elapsed time is
			// 10D − H. The expected index 10 counts calendar days, where whole-day division would
			// give 9.
			TestPlan fixed = new TestPlan(Plan.REPEAT_INTERVAL_NONE, c.getTimeInMillis());
			fixed.setEnd(c.getTimeInMillis() + 20 * D);
			assertEquals(10, fixed.getCurrentPartIdx());
		} finally {
			// Restores the zone so later tests compute their expectations in it.
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Builds a Plan with the given limit and initialTraffic and one GraphNode per value, then
	 * returns each bar's stacked values as allowance and excess.
	 */
	static float[][] bars(long limit, long initial, long... ys) {
		Plan plan = new Plan("p", limit);
		plan.setInitialTraffic(initial);
		List<GraphNode> nodes = new ArrayList<>();
		for (long y : ys) {
			GraphNode n = new GraphNode();
			n.setY(y);
			nodes.add(n);
		}
		List<BarEntry> entries = new GraphData(nodes, plan).getBars(RuntimeEnvironment.getApplication()).getYVals();
		float[][] result = new float[entries.size()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = entries.get(i).getVals();
		}
		return result;
	}

	/**
	 * Each bar's allowance is the budget left (limit minus initialTraffic minus earlier bars, not
	 * below zero) split over the bars left. In the first case 1000/4 = 250 covers 100; 900/3 = 300
	 * against 400 leaves 100 excess; 500/2 = 250 against 300 leaves 50; 200/1 against 300 leaves
	 * 100. In the second case 100/2 = 50 against 300, and then nothing is left for the 50.
	 */
	@Test
	public void graphDataSplitsBarsIntoAllowanceAndExcess() {
		// 1000 over 4 bars: 250 each; 400 overspends 100 of 300, leaving 250 then 200.
		assertArrayEquals(new float[][]{{100, 0}, {300, 100}, {250, 50}, {200, 100}}, bars(1000, 0, 100, 400, 300, 300));
		// Overspending past the budget makes later bars all excess.
		assertArrayEquals(new float[][]{{50, 250}, {0, 50}}, bars(100, 0, 300, 50));
		// A budget already used up by initialTraffic: all excess.
		assertArrayEquals(new float[][]{{0, 50}, {0, 0}}, bars(100, 200, 50, 0));
	}

	/**
	 * Sets the type filter, where -1 takes every type, and returns one y per node.
	 */
	static long[] ys(QueryBuilder q, int type) {
		q.setDataType(type);
		List<GraphNode> nodes = q.get();
		long[] result = new long[nodes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = nodes.get(i).y();
		}
		return result;
	}

	@Test
	public void queryBuilderBinsTypeFilterAndOverall() {
		// Puts one record on each of three days; the arguments are time, uid, gap and type, and
		// the gaps 1, 10 and 100 show which record lands in which bin.
		long from = 100 * D;
		TestSupport.record(from, 1, 1, 0);
		TestSupport.record(from + D + D / 2, 1, 10, 1);
		TestSupport.record(from + 2 * D + D / 2, 1, 100, 0);
		QueryBuilder q = new QueryBuilder(from, from + 3 * D);
		assertArrayEquals(new long[]{1, 10, 100}, ys(q, -1));
		// Only the second day's record is of type 1; type 0 keeps the other two.
		assertArrayEquals(new long[]{0, 10, 0}, ys(q, 1));
		assertArrayEquals(new long[]{1, 0, 100}, ys(q, 0));
		TestSupport.record(from + 1, 2, 1000, 0); // another app, left out by addPackages
		// Limits queries to uids 1 and 3, so uid 2's 1000 in the first bin stays out and that bin
		// still reads 1.
		q.addPackages(1, 3);
		assertArrayEquals(new long[]{1, 10, 100}, ys(q, -1));
		// The same uid filter applies to getRecords, giving 1 + 10 + 100 = 111.
		assertEquals(111, q.getRecords(IntervalSummary.class, "sum(gap) as spent", from, from + 3 * D, "").get(0).spent);

		Plan plan = new Plan("m", 0);
		plan.setStart(0);
		// Mobile only keeps type 0 (ConnectivityManager.TYPE_MOBILE). Of the three records below,
		// 300 counts, 40 is of type 1 and 20 lies before the start, so the total is 5000 + 300.
		plan.setNetworkRestriction(Plan.RESTRICTION_MOBILE_ONLY);
		plan.setInitialTraffic(5000);
		TestSupport.record(plan.getStart() + 1, 1, 300, 0);
		TestSupport.record(plan.getStart() + 2, 1, 40, 1);
		TestSupport.record(plan.getStart() - 1, 1, 20, 0);
		assertEquals(5300, QueryBuilder.getOverallConsumption(plan));
	}

	@Test
	public void settingsJsonRoundTrip() {
		Settings settings = App.settings;
		Plan wifi = new Plan("Wi-Fi", 5 << 20);
		wifi.setNetworkRestriction(Plan.RESTRICTION_WIFI_ONLY);
		settings.addPlan(wifi);
		// Moving the main plan to wifi leaves the other loaded plan, id 1, not main.
		settings.setMainPlan(wifi);
		// Links widget 42 to wifi; an unlinked widget such as 7 gets null.
		settings.addWidgetLink(42, wifi.getId());
		Plan dropped = new Plan("dropped", 0);
		settings.addPlan(dropped);
		// The removed plan is gone after loading, but its id is not reused: newPlanId returns one
		// past it.
		settings.removePlan(dropped.getId());

		// No save call is made, so the changes above are already stored when load reads them.
		Settings loaded = Settings.load();
		assertFalse(loaded.isNew);
		assertEquals(2, loaded.getPlans().size());
		assertEquals(wifi.getId(), loaded.getMainPlan().getId());
		assertFalse(loaded.getPlanById(1).isMain());
		Plan linked = loaded.getPlanForWidget(42);
		assertEquals("Wi-Fi", linked.getName());
		assertEquals(5 << 20, linked.getLimit());
		assertEquals(Plan.RESTRICTION_WIFI_ONLY, linked.getNetworkRestriction());
		assertNull(loaded.getPlanForWidget(7));
		assertEquals(dropped.getId() + 1, loaded.newPlanId());
	}

	@Test
	public void exportThenImport() throws Exception {
		List<String> before = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			Record r = new Record();
			// _id is the record's time in milliseconds: 1000, 2000 and 3000 here.
			r._id = i * 1000L;
			r.uid = i;
			r.current = 10 * i;
			r.gap = 100 * i;
			r.lifetime = 1000 * i;
			r.network_type = i % 2;
			r.roaming = i == 3 ? 1 : 0;
			App.database.save(r);
			// current is appended to each line so the comparison after the import covers it too.
			before.add(r + " " + r.current);
		}
		App.settings.addPlan(new Plan("exported", 1));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.json");
		final List<String> progress = new ArrayList<>();
		// The callback receives a position and a maximum; with three records the third report is
		// 3/3.
		App.database._export(file, (position, max) -> progress.add(position + "/" + max));
		assertEquals("3/3", progress.get(2));

		App.database.wipe();
		// This plan is added after the export. The import replaces the plans with the exported
		// ones, so "later" is gone both in memory and in storage.
		App.settings.addPlan(new Plan("later", 1));
		App.database._import(file, null);
		List<String> after = new ArrayList<>();
		for (Record r : App.database.list(Record.class, "order by _id")) {
			after.add(r + " " + r.current);
		}
		assertEquals(before, after);
		for (Settings s : new Settings[]{App.settings, Settings.load()}) {
			assertEquals(2, s.getPlans().size());
			assertEquals("exported", s.getPlans().get(1).getName());
		}

		// the last line's key is taken: nothing of this import stays
		App.database.getDatabase().execSQL("delete from records where _id < 3000");
		// Only record 3000 remains, so the file's copy of 3000 collides; the single record left
		// afterwards shows that 1000 and 2000 from the file were not kept either.
		try {
			App.database._import(file, null);
			fail("a duplicate key must fail the import");
		} catch (SQLiteConstraintException expected) {
		}
		assertEquals(1, App.database.list(Record.class, "").size());
	}
}
