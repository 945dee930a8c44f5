/*
 * Drives Main under Robolectric with the default time zone pinned to UTC, seeding traffic records
 * through TestSupport before each launch and then reading views, chart data and shown dialogs.
 * launch creates the service, builds and sets up the activity, then idles the main looper so
 * posted work has run before any check. fragment looks up a dialog fragment of a given type that
 * is currently showing. Records are passed as time, uid, bytes and network type, where 0 is mobile
 * and 1 is Wi-Fi.
 */
package net.zalsalio.trafficmeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.services.ServiceBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Main, its summary and chart, fConsume, the Share and About menu items. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Milliseconds in a day, used to count a plan's days and to place records inside its last day.
	 */
	private static final long DAY = 86400000L;
	private TimeZone zone;
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void utc() {
		// The saved zone is restored after each test, since the default is JVM-wide and would
		// otherwise carry over into later tests.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no DST: parts are whole days
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
	}

	private void launch(boolean firstRun) {
		// The &= only ever clears isNew: with firstRun false, isNew becomes false and first-run
		// setup is skipped; with true, it keeps its current value.
		App.settings.isNew &= firstRun;
		// The service exists before the activity is built; setup then runs the activity through
		// create, start and resume.
		TestSupport.createService();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// Runs work that setup posted to the main looper before the test reads any view.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private <T> T fragment(Class<T> type) {
		List<Fragment> all = main.getSupportFragmentManager().getFragments();
		// The null check covers a fragment manager that has no fragment list yet; only fragments
		// whose dialog is showing count as a match.
		for (Fragment f : all != null ? all : new ArrayList<Fragment>())
			if (type.isInstance(f) && ((android.support.v4.app.DialogFragment) f).getDialog().isShowing())
				return type.cast(f);
		return null;
	}

	private static int color(TextView view) {
		Spanned s = (Spanned) view.getText();
		// Takes the first ForegroundColorSpan, so the text must carry at least one, otherwise the
		// array access throws.
		return s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor();
	}

	private static int res(int color) {
		// Resolves a color resource id to its ARGB value so it can be compared with span colors.
		return RuntimeEnvironment.getApplication().getResources().getColor(color);
	}

	@Test
	public void firstLaunchMakesMonthlyMainPlanAndOpensItsEditor() throws Exception {
		// Requires settings with isNew still true, so that launch(true) keeps first-run setup on.
		assertTrue(App.settings.isNew);
		launch(true);
		assertNotNull(App.eventSystem);
		assertNotNull(App.database);
		// The default plan is persisted inside the prefSettings string under the name Monthly.
		assertTrue(App.preferences.getString("prefSettings", "").contains("Monthly"));
		assertEquals(1, App.settings.getPlans().size());
		Plan plan = App.settings.getMainPlan();
		assertEquals(Calendar.DAY_OF_MONTH, plan.getRepeatInterval());
		assertEquals(0, plan.getStartValue());
		assertNotNull("the plan editor opens", fragment(fPlan.class));
		assertFalse(App.settings.isNew);

		Spinner plans = (Spinner) main.findViewById(R.id.cmb_plans);
		assertEquals("Monthly (Main)", ((TextView) plans.getSelectedView()).getText().toString());
		assertEquals("Monthly", text(R.id.plan_name));
		// The part is named after today's day of month in UTC, e.g. the 7th gives Day 7.
		assertEquals("Day " + Calendar.getInstance().get(Calendar.DAY_OF_MONTH), text(R.id.part_name));
		Field noData = BarChart.class.getDeclaredField("noDataText");
		noData.setAccessible(true);
		// With no records the chart shows the Nodataongraph text, read through reflection from
		// BarChart's field.
		assertEquals(main.getString(R.string.Nodataongraph), noData.get(main.findViewById(R.id.chart)));
	}

	@Test
	public void selectedPlanSummaryComesFromItsRecords() throws Exception {
		// A 4000-byte, mobile-only plan; the two records below differ only in their network type,
		// so only the first one counts.
		Plan phone = new Plan("Phone", 4000);
		phone.setNetworkRestriction(Plan.RESTRICTION_MOBILE_ONLY);
		App.settings.addPlan(phone);
		// Clamped to the part start so the record falls inside the current part even if that part
		// has only just begun.
		long t = Math.max(phone.getPartStart(), System.currentTimeMillis() - 1000);
		TestSupport.record(t, 10100, 3000, 0);
		TestSupport.record(t, 10101, 7000, 1); // Wi-Fi: not this plan's
		launch(false);
		Spinner plans = (Spinner) main.findViewById(R.id.cmb_plans);
		assertEquals("Monthly (Main)", ((TextView) plans.getAdapter().getView(0, null, plans)).getText().toString());
		assertEquals("Phone", ((TextView) plans.getAdapter().getView(1, null, plans)).getText().toString());
		// selected while the service is not bound: drawn once the binding completes
		ServiceConnection connection = shadowOf(main.getApplication()).getBoundServiceConnections().get(0);
		ServiceBinder binder = new ServiceBinder(main.getService());
		// Disconnecting first makes the selection below happen with no service, so the summary
		// keeps showing the previous plan.
		connection.onServiceDisconnected(null);
		plans.setSelection(1);
		idle();
		assertEquals("Monthly", text(R.id.plan_name));
		// Connecting with a binder over the same service draws the selected plan synchronously,
		// since the check follows without idling.
		connection.onServiceConnected(null, binder);

		assertEquals("Phone", text(R.id.plan_name));
		ImageView type = (ImageView) main.findViewById(R.id.image_type);
		assertEquals(R.drawable.ic_signal_cellular_4_bar_black_36dp, shadowOf(type.getDrawable()).getCreatedFromResId());
		// total: 3000 of 4000, 75%, within the limit
		assertEquals("2.9 KB out of 3.9 KB", text(R.id.total_spent));
		// 4000 - 3000 = 1000 left, which is below 1024 and so stays in bytes.
		assertEquals("1000 B", text(R.id.total_left));
		assertEquals(res(R.color.traffic_normal), color((TextView) main.findViewById(R.id.total_spent)));
		ProgressBar total = (ProgressBar) main.findViewById(R.id.total_progress);
		// Progress is a percentage, 3000 * 100 / 4000 = 75, against a max of 100.
		assertEquals(75, total.getProgress());
		assertEquals(100, total.getMax());
		// part: the 1000 left spread over the days left is far below the 3000 spent today
		assertTrue(text(R.id.part_spent).startsWith("2.9 KB out of "));
		// A negative remainder prints as 0B, because readableFileSize maps any size of 0 or less
		// to that.
		assertEquals("0B", text(R.id.part_left));
		assertEquals(res(R.color.traffic_overflow), color((TextView) main.findViewById(R.id.part_spent)));
		ProgressBar part = (ProgressBar) main.findViewById(R.id.progress_part);
		// Primary progress stops at 100, while the secondary progress carries the overshoot above
		// 100.
		assertEquals(100, part.getProgress());
		assertTrue(part.getSecondaryProgress() > 100);
	}

	/**
	 * Dispatches a down and up pair at x, y 5, then idles so the chart's tap handling and any
	 * dialog it opens have run.
	 */
	private static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
		idle();
	}

	@Test
	public void chartStacksAllowanceAndExcessAndTapOpensThatPart() throws Exception {
		Plan plan = App.settings.getMainPlan();
		long start = plan.getStart(), end = plan.getEnd();
		// The span divided by DAY gives the number of daily bars, e.g. 30 for a 30-day month under
		// UTC.
		int days = (int) ((end - start) / DAY);
		plan.setLimit(days * 1000L); // 1000 a day
		// 3000 bytes on the first day, over Wi-Fi for uid 0, and 500 bytes in the middle of the
		// last day.
		TestSupport.record(start + 1000, 0, 3000, 1);
		TestSupport.record(end - DAY / 2, 10100, 500, 0);
		launch(false);

		BarChart chart = (BarChart) main.findViewById(R.id.chart);
		Field field = BarChart.class.getDeclaredField("data");
		field.setAccessible(true);
		BarData data = (BarData) field.get(chart);
		assertEquals(days, data.getXVals().size());
		// Each bar stacks the allowance and the excess: the first day's 3000 splits into 1000
		// within its daily allowance and 2000 over it.
		assertArrayEquals(new float[]{1000, 2000}, data.getDataSet().getYVals().get(0).getVals(), 0);
		assertArrayEquals(new float[]{0, 0}, data.getDataSet().getYVals().get(1).getVals(), 0);
		// The last day's 500 is under its allowance, so it has no excess part.
		assertArrayEquals(new float[]{500, 0}, data.getDataSet().getYVals().get(days - 1).getVals(), 0);
		// Left axis labels use the readable size format, e.g. 2048 shows as 2 KB.
		assertEquals("2 KB", chart.getAxis(YAxis.AxisDependency.LEFT).getValueFormatter().getFormattedValue(2048));

		// Each day takes an equal slice of the width, so x = slot * (i + 0.5) hits the middle of
		// bar i, counting from 0; 1.5 picks the empty second day.
		float slot = chart.getWidth() / (float) days;
		assertTrue(chart.getWidth() > 0);
		tap(chart, slot * 1.5f); // an empty day opens nothing
		assertNull(fragment(fConsume.class));
		tap(chart, slot * (days - 0.5f));
		fConsume consume = fragment(fConsume.class);
		assertNotNull(consume);
		View root = consume.getRoot();
		// The header names the plan and the tapped part, Day days for the last bar.
		assertEquals("Traffic of Monthly Day " + days, ((TextView) root.findViewById(R.id.header)).getText().toString());
		assertEquals("Total apps: 1", ((TextView) root.findViewById(R.id.total_apps)).getText().toString());
		assertEquals("Consumed: 500 B", ((TextView) root.findViewById(R.id.total_consumed)).getText().toString());

		controller.recreate(); // rotation: the framework rebuilds the dialog for the same part
		main = controller.get();
		idle();
		// Looked up again because the earlier fragment belonged to the destroyed activity.
		root = fragment(fConsume.class).getRoot();
		assertEquals("Traffic of Monthly Day " + days, ((TextView) root.findViewById(R.id.header)).getText().toString());
	}

	/**
	 * Registers a package with a label for uid in Robolectric's package manager, so the
	 * consumption list shows the label instead of the uid.
	 */
	private static void install(int uid, String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.uid = uid;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, pkg);
	}

	/**
	 * Joins a row's name, percent and amount with spaces, building a fresh row view on each call.
	 */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.percent)).getText()
				+ " " + ((TextView) row.findViewById(R.id.consume)).getText();
	}

	@Test
	public void consumeListsAppsOfWholePlanSortsAndOpensAppDetails() throws Exception {
		install(10100, "com.example.zeta", "Zeta");
		install(10101, "com.example.alpha", "Alpha");
		// All records share one time inside the main plan's first day, so each counts toward the
		// whole plan.
		long t = App.settings.getMainPlan().getStart() + 1000;
		TestSupport.record(t, 10100, 5000, 1);
		TestSupport.record(t, 10101, 2500, 0);
		TestSupport.record(t, 10102, 1500, 1); // no package any more
		// uid 0 is listed under the name System.
		TestSupport.record(t, 0, 1000, 1);
		TestSupport.record(t, 10103, 0, 1); // nothing spent: not listed
		launch(false);
		main.findViewById(R.id.data_items).performClick();
		idle();

		fConsume consume = fragment(fConsume.class);
		View root = consume.getRoot();
		assertEquals("Traffic of Monthly", ((TextView) root.findViewById(R.id.header)).getText().toString().trim());
		assertEquals("Total apps: 4", ((TextView) root.findViewById(R.id.total_apps)).getText().toString());
		// 5000 + 2500 + 1500 + 1000 = 10000 bytes, shown as 9.8 KB since 10000 / 1024 rounds to
		// that.
		assertEquals("Consumed: 9.8 KB", ((TextView) root.findViewById(R.id.total_consumed)).getText().toString());
		ListView list = (ListView) root.findViewById(R.id.list);
		// The first sort is by amount, descending; percent is each app's share of 10000, e.g. 5000
		// gives 50.00%.
		assertEquals("Zeta 50.00% 4.9 KB", row(list, 0));
		assertEquals("Alpha 25.00% 2.4 KB", row(list, 1));
		assertEquals("Deleted package 15.00% 1.5 KB", row(list, 2));
		assertEquals("System 10.00% 1000 B", row(list, 3));

		((Spinner) root.findViewById(R.id.cmb_sort)).setSelection(1);
		idle();
		// Sort position 1 orders rows by name, so Zeta drops to last.
		assertEquals("Alpha 25.00% 2.4 KB", row(list, 0));
		assertEquals("Deleted package 15.00% 1.5 KB", row(list, 1));
		assertEquals("System 10.00% 1000 B", row(list, 2));
		assertEquals("Zeta 50.00% 4.9 KB", row(list, 3));

		list.performItemClick(null, 2, 2); // System
		assertEquals(main.getString(R.string.cannot_open_system_package_info), ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 1, 1); // deleted package: nothing to open
		// getNextStartedActivity consumes what it returns, so null here means the deleted package
		// started nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		list.performItemClick(null, 0, 0); // Alpha
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Alpha opens the system app details screen for its package name.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("package:com.example.alpha", intent.getDataString());
		controller.pause();
		assertFalse("Main stays for the way back", main.isFinishing());
	}

	@Test
	public void shareSendsChooserAndAboutShowsDialog() throws Exception {
		launch(false);
		// The options menu is inflated into a MenuBuilder so its items can be passed to
		// onOptionsItemSelected.
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.itmAbout));
		idle();
		assertNotNull(fragment(fAbout.class));

		main.onOptionsItemSelected(menu.findItem(R.id.itmShare));
		// Share starts a chooser wrapping a plain-text ACTION_SEND intent that carries
		// Share_string.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(main.getString(R.string.Share_string), send.getStringExtra(Intent.EXTRA_TEXT));
		controller.pause();
		assertFalse(main.isFinishing());
	}
}
