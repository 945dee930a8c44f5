/*
 * Checks the two views BackgroundService draws. Each test adds a 1 MB plan plus two fresh records,
 * creates the service and sends or awaits updates. It then flushes the event system with
 * TestSupport.deliverEvents before reading the result, because redraws arrive through queued
 * events. The widget test follows a widget from placement, through configuration, a colour change
 * and deletion. The notification test shows the main plan and then turns the notification off.
 */
package net.zalsalio.trafficmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.zalsalio.trafficmeter.classes.Measure;
import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.events.BroadcastWidgetUpdates;
import net.zalsalio.trafficmeter.services.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Home-screen widget and ongoing notification, both drawn by WidgetUpdater for BackgroundService.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Robolectric gives each test a fresh application, so this field is per test.
	 */
	private final App app = (App) RuntimeEnvironment.getApplication();

	@Test
	public void placedWidgetShowsTheChosenPlan() throws Exception {
		Plan home = addPlan("Home Wi-Fi", Plan.RESTRICTION_WIFI_ONLY);
		ServiceController<BackgroundService> service = TestSupport.createService();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget returns the new widget's id, which the later steps use to look up its views
		// and plan.
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout); // placing it updates it
		// Placing the widget has to start BackgroundService, which is what draws it.
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		TestSupport.deliverEvents();
		assertEquals("Monthly", text(widgets.getViewFor(id), R.id.plan_name)); // no plan chosen yet: the first

		// the launcher opens the configuration for the new widget
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity configuration = Robolectric.buildActivity(WidgetConfiguration.class, configure).setup().get();
		ListView list = configuration.findViewById(R.id.list);
		// Position 1 holds the added plan, and position 0 holds the plan the widget showed before
		// configuring.
		View item = list.getAdapter().getView(1, null, list);
		assertEquals("Home Wi-Fi", ((TextView) item.findViewById(android.R.id.text1)).getText().toString());
		// Tapping position 1, with id 1, chooses the plan for this widget.
		list.performItemClick(item, 1, 1);
		ShadowActivity shadow = shadowOf(configuration);
		// The activity must finish with RESULT_OK and echo the widget id back. Otherwise a
		// launcher discards the new widget.
		assertTrue(configuration.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// This compares with Plan.equals, not by identity.
		assertEquals(home, App.settings.getPlanForWidget(id));

		// The redraw for the chosen plan is queued, so events are flushed before the view is read.
		TestSupport.deliverEvents();
		View view = widgets.getViewFor(id);
		assertEquals("Home Wi-Fi", text(view, R.id.plan_name));
		// The plan is 1 MB = 1024 KB and only the 300 KB Wi-Fi record counts. The 200 KB mobile
		// record is excluded.
		assertEquals("300 KB out of 1 MB", text(view, R.id.total_spent)); // Wi-Fi records only
		// 1024 KB − 300 KB = 724 KB left.
		assertEquals("724 KB", text(view, R.id.total_left));
		assertEquals(View.GONE, view.findViewById(R.id.btn_data).getVisibility());
		assertEquals(Color.WHITE, ((ColorDrawable) view.getBackground()).getColor());
		// The setting is read on the next redraw, which the following event requests.
		App.settings.widgetColorSwap = true;
		App.eventSystem.sendEvent(new BroadcastWidgetUpdates());
		TestSupport.deliverEvents();
		view = widgets.getViewFor(id);
		assertEquals("Home Wi-Fi", text(view, R.id.plan_name));
		// With colours swapped, the white background becomes dark grey.
		assertEquals(0xFF212121, ((ColorDrawable) view.getBackground()).getColor());

		// the launcher removes it
		widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The delete broadcast removes the widget's stored plan choice.
		assertNull(App.settings.getPlanForWidget(id));
		// Stopping the service ends its work before the next test gets a fresh application.
		service.destroy();
	}

	@Test
	public void ongoingNotificationShowsTheMainPlanWhileEnabled() throws Exception {
		Plan roaming = addPlan("Roaming", Plan.RESTRICTION_MOBILE_ONLY);
		// The ongoing notification shows the main plan, not a per-widget choice.
		App.settings.setMainPlan(roaming);
		ServiceController<BackgroundService> service = TestSupport.createService();
		App.eventSystem.sendEvent(new BroadcastWidgetUpdates());
		TestSupport.deliverEvents();
		ShadowNotificationManager notifications = shadowOf(App.notificationManager);
		Notification notification = notifications.getAllNotifications().get(0);
		// There is exactly one notification, the one just fetched at index 0.
		assertEquals(1, notifications.size());
		// The FLAG_ONGOING_EVENT bit keeps the notification from being swiped away.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// contentView is a RemoteViews, and apply inflates it into a real View, with no parent, so
		// its text can be read.
		View view = notification.contentView.apply(app, null);
		assertEquals("Roaming", text(view, R.id.plan_name));
		// Roaming counts only the 200 KB mobile record out of its 1 MB.
		assertEquals("200 KB out of 1 MB", text(view, R.id.total_spent)); // mobile records only

		App.settings.enableNotificationWidget = false;
		App.eventSystem.sendEvent(new BroadcastWidgetUpdates());
		TestSupport.deliverEvents();
		// With the setting off, the next update leaves no notification posted.
		assertEquals(0, notifications.size());
		service.destroy();
	}

	/** A monthly 1 MB plan and today's records: 300 KB over Wi-Fi, 200 KB over mobile. */
	private static Plan addPlan(String name, int restriction) {
		// Measure.MB.amount() gives the 1 MB limit that the texts above are measured against.
		Plan plan = new Plan(name, Measure.MB.amount());
		plan.setNetworkRestriction(restriction);
		App.settings.addPlan(plan);
		long now = System.currentTimeMillis();
		// Both records are stamped one second ago with different uids, so each plan's network
		// restriction alone decides which one counts.
		TestSupport.record(now - 1000, 20001, 300 * 1024, ConnectivityManager.TYPE_WIFI);
		TestSupport.record(now - 1000, 20002, 200 * 1024, ConnectivityManager.TYPE_MOBILE);
		return plan;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
