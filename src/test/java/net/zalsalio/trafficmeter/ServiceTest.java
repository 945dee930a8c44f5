/*
 * Drives BackgroundService under Robolectric: TrafficShadow stands in for the traffic counters,
 * the shadow package manager for installed apps, and the shadow ConnectivityManager for the active
 * network. The service records on its own thread, so recordsTrafficOfInternetAppsEveryInterval
 * changes the counters between rounds and polls the database with await until the next rows
 * appear. Events sent through App.eventSystem are collected by the listener added in listen, and
 * reach it only when TestSupport.deliverEvents runs. The other tests send SpeedUpdateEvents,
 * widget button broadcasts and connectivity changes, then read the floating window, toasts,
 * started intents and the service's network state.
 */
package net.zalsalio.trafficmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import com.event.system.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import net.zalsalio.trafficmeter.classes.Record;
import net.zalsalio.trafficmeter.classes.Settings;
import net.zalsalio.trafficmeter.events.BroadcastWidgetUpdates;
import net.zalsalio.trafficmeter.events.SpeedUpdateEvent;
import net.zalsalio.trafficmeter.services.BackgroundService;
import net.zalsalio.trafficmeter.services.ClickEventsReceiver;
import net.zalsalio.trafficmeter.services.ConnectivityChangeReceiver;
import net.zalsalio.trafficmeter.services.InstallerReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * BackgroundService: traffic recording, floating window, widget buttons, system broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficShadow.class)
public class ServiceTest {
	/**
	 * uids of the fake apps, used both for installation and as TrafficShadow counter keys.
	 */
	private static final int A = 20001, B = 20002, C = 20003, D = 20004;
	private final App app = (App) RuntimeEnvironment.getApplication();
	private final List<Event> events = new ArrayList<>();

	@Before
	public void listen() {
		// TrafficShadow.uids is static, so counters left by an earlier test are cleared first.
		TrafficShadow.uids.clear();
		App.eventSystem.addListener(events::add);
	}

	@Test
	public void recordsTrafficOfInternetAppsEveryInterval() throws Exception {
		install("a.app", A, true);
		install("b.app", B, false);
		install("c.app", C, true);
		// A row written before the service started, with C's lifetime at 70_000.
		Record beforeBoot = new Record();
		beforeBoot._id = 1000;
		beforeBoot.uid = C;
		beforeBoot.current = 999;
		beforeBoot.lifetime = 70_000;
		App.database.save(beforeBoot);
		network(ConnectivityManager.TYPE_MOBILE, true);
		// Keeps this test's speed events from opening the floating window.
		App.settings.enableFloatingWindow = false;
		// Sets the first readings: the total counter, then per-uid counters as uid and value
		// pairs.
		TrafficShadow.set(1_000_000, A, 50_000L, C, 30_000L);
		ServiceController<BackgroundService> controller = TestSupport.createService().startCommand(0, 1);
		Thread thread = ReflectionHelpers.getField(controller.get(), "service_thread");
		// The thread sleeps between rounds; once it does, the first readings have been taken and
		// the counters can change.
		await(() -> thread.getState() == Thread.State.TIMED_WAITING);

		// Over this round the total rises by 120_000, which the later speed of 40_000 bytes per
		// second puts at 3 seconds.
		TrafficShadow.set(1_120_000, A, 60_000L, B, 5_000L, C, 40_000L);
		await(() -> last(0) != null);
		// before the next interval: an app is installed, counted after InstallerReceiver's rescan
		long first = last(0)._id;
		install("d.app", D, true);
		new InstallerReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:d.app")));
		// The receiver starts the service with an intent; delivering it here makes the service
		// rescan, so D is counted from the next round.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		TrafficShadow.set(1_180_000, A, 85_000L, B, 15_000L, C, 45_000L, D, 7_000L);

		assertRecord(at(first, A), 60_000, 0, 60_000); // first seen: no gap yet
		// C's gap is its whole reading of 40_000, not the rise from 999 or from 30_000, and its
		// lifetime continues from 70_000.
		assertRecord(at(first, C), 40_000, 40_000, 110_000); // counters restarted since that record
		assertNull(last(B)); // no INTERNET permission: its traffic goes to uid 0
		// uid 0 gets what the total rose by beyond the recorded apps' gaps: 120_000 − (0 + 40_000)
		// = 80_000, which includes B's traffic.
		assertRecord(at(first, 0), 0, 80_000, 80_000);
		assertEquals(ConnectivityManager.TYPE_MOBILE, last(0).network_type);
		// The mobile network set at the start is roaming, and A's row keeps that flag.
		assertEquals(1, last(A).roaming);

		// Waits for the second round's rows.
		await(() -> last(0)._id > first);
		// A's gap is the rise 85_000 − 60_000, and its lifetime grows by the same amount; D is
		// first seen here, so it has no gap.
		assertRecord(last(A), 85_000, 25_000, 85_000);
		assertRecord(last(C), 45_000, 5_000, 115_000);
		assertRecord(last(D), 7_000, 0, 7_000);
		// For uid 0, 60_000 − (25_000 + 5_000 + 0) = 30_000, added to its lifetime of 80_000.
		assertRecord(last(0), 80_000, 30_000, 110_000);

		TestSupport.deliverEvents();
		List<Long> speeds = events.stream().filter(SpeedUpdateEvent.class::isInstance).map(e -> ((SpeedUpdateEvent) e).speed).collect(Collectors.toList());
		// The total's rise per round divided by the interval: 120_000 and 60_000 over 3 seconds.
		assertEquals(List.of(40_000L, 20_000L), speeds.subList(0, 2)); // bytes per second
		// Two widget refreshes, matching the two rounds.
		assertEquals(2, events.stream().filter(BroadcastWidgetUpdates.class::isInstance).count());
		// Destroying the service ends its thread within five seconds.
		controller.destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void floatingWindowShowsSpeedFromLimitWhileEnabled() throws Exception {
		ServiceController<BackgroundService> controller = TestSupport.createService();
		ShadowWindowManagerImpl windows = Shadow.extract((WindowManagerImpl) controller.get().getSystemService(Context.WINDOW_SERVICE));
		Settings settings = App.settings;
		// A limit of 2048 bytes per second: a speed at the limit shows the window, and 2047
		// removes it.
		settings.speedLimit = 2048;
		settings.align = 8;
		settings.floatingWindowBgColor = Color.BLUE;
		settings.floatingWindowTextColor = Color.YELLOW;
		speed(2048);
		TextView view = (TextView) windows.getViews().get(0);
		// 2048 bytes per second is shown in KB as 2048 / 1024.
		assertEquals("2 KB/s", view.getText().toString());
		assertEquals(Color.YELLOW, view.getCurrentTextColor());
		assertEquals(Color.BLUE, ((ColorDrawable) view.getBackground()).getColor());
		// align 8 gives TOP|LEFT, 16 gives TOP|RIGHT and 1 gives TOP|CENTER_HORIZONTAL.
		assertEquals(Gravity.TOP | Gravity.LEFT, gravity(view));
		settings.align = 16;
		speed(5120);
		// Later updates reuse the same view rather than adding another.
		assertEquals(List.of(view), windows.getViews());
		assertEquals("5 KB/s", view.getText().toString());
		assertEquals(Gravity.TOP | Gravity.RIGHT, gravity(view));
		settings.align = 1;
		speed(5120);
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, gravity(view));

		speed(2047);
		assertTrue(windows.getViews().isEmpty());
		settings.enableFloatingWindow = false;
		// With the window disabled no view is shown, even above the limit; enabling it shows one
		// again at the next update.
		speed(5120);
		assertTrue(windows.getViews().isEmpty());
		settings.enableFloatingWindow = true;
		speed(5120);
		assertEquals(1, windows.getViews().size());
		controller.destroy();
		// Destroying the service removes the window.
		assertTrue(windows.getViews().isEmpty());
	}

	@Test
	public void widgetButtonsToggleNetworksAndOpenMain() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, false);
		ServiceController<BackgroundService> controller = TestSupport.createService();
		// With Wi-Fi active, the mobile button only reports that fact in a toast.
		click(ClickEventsReceiver.ACTION_CLICK_MOBILE);
		assertEquals("Wi-Fi is connected", ShadowToast.getTextOfLatestToast());
		network(ConnectivityManager.TYPE_MOBILE, false);
		click(ClickEventsReceiver.ACTION_CLICK_MOBILE);
		// the host gives no way to switch mobile data
		assertEquals("Not supported on this device", ShadowToast.getTextOfLatestToast());

		click(ClickEventsReceiver.ACTION_CLICK_WIDGET);
		// The widget click opens Main with the plan id carried by the broadcast, 7 here.
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals(7, main.getIntExtra(App.INTENT_DATA_PLAN_ID, -1));

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The Wi-Fi button flips the current state on each press, with a toast naming the new one.
		wifi.setWifiEnabled(true);
		click(ClickEventsReceiver.ACTION_CLICK_WIFI);
		assertFalse(wifi.isWifiEnabled());
		assertEquals("Turning Wi-Fi off", ShadowToast.getTextOfLatestToast());
		click(ClickEventsReceiver.ACTION_CLICK_WIFI);
		assertTrue(wifi.isWifiEnabled());
		assertEquals("Turning Wi-Fi on", ShadowToast.getTextOfLatestToast());
		controller.destroy();
	}

	@Test
	public void connectivityChangeRescansNetworkAndRefreshesWidgets() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE, false);
		ServiceController<BackgroundService> controller = TestSupport.createService();
		// The service reads the active network when it is created.
		assertTrue(controller.get().isMobileConnected());
		network(ConnectivityManager.TYPE_WIFI, false);
		connectivityChange(controller);
		assertTrue(controller.get().isWifiConnected());
		assertTrue(events.stream().anyMatch(e -> e instanceof BroadcastWidgetUpdates));

		// With no active network, neither connection is reported after the rescan.
		shadowOf(App.connectivityManager).setActiveNetworkInfo(null);
		connectivityChange(controller);
		assertFalse(controller.get().isWifiConnected() || controller.get().isMobileConnected());
		controller.destroy();
	}

	/**
	 * The receiver starts BackgroundService; events are cleared just before that intent is
	 * delivered, so only events from this command remain.
	 */
	private void connectivityChange(ServiceController<BackgroundService> controller) throws Exception {
		new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), intent.getComponent().getClassName());
		events.clear();
		controller.withIntent(intent).startCommand(0, 2);
		TestSupport.deliverEvents();
	}

	private void install(String name, int uid, boolean granted) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.uid = uid;
		info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
		// A requested but not granted INTERNET permission leaves the app uncounted, as B shows.
		info.requestedPermissionsFlags = new int[] {granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0};
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static void network(int type, boolean roaming) {
		// Makes a connected network of the given type with the roaming flag and sets it as the
		// active one.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		info.setRoaming(roaming);
		shadowOf(App.connectivityManager).setActiveNetworkInfo(info);
	}

	private void click(String action) throws Exception {
		// Every button broadcast carries plan id 7; idling the main looper runs the receivers
		// before events are delivered.
		app.sendBroadcast(new Intent(action).putExtra(App.INTENT_DATA_PLAN_ID, 7));
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.deliverEvents();
	}

	private static void speed(long speed) throws Exception {
		App.eventSystem.sendEvent(new SpeedUpdateEvent(speed, 0));
		TestSupport.deliverEvents();
	}

	private static int gravity(View view) {
		return ((WindowManager.LayoutParams) view.getLayoutParams()).gravity;
	}

	/**
	 * Latest row of the uid, or null when it has none.
	 */
	private static Record last(int uid) {
		return App.database.last(Record.class, "where $uid = %d", uid);
	}

	private static Record at(long time, int uid) {
		// The row of the uid with the given _id, the time of one recording round.
		return App.database.last(Record.class, "where $uid = %d and _id = %d", uid, time);
	}

	private static void assertRecord(Record record, long current, long gap, long lifetime) {
		assertEquals(List.of(current, gap, lifetime), List.of(record.current, record.gap, record.lifetime));
	}

	/** Polls what the service thread does (at most three intervals); its events wait for deliverEvents(). */
	private static void await(Callable<Boolean> condition) throws Exception {
		// A 9000 ms deadline, checked every 20 ms; passing it fails the test.
		long end = System.currentTimeMillis() + 9000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
