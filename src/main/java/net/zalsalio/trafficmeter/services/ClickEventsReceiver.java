/*
 * Turns the three widget click broadcasts registered in BackgroundService.onCreate into
 * WidgetButtonClickedEvent on App.eventSystem. It passes along the intent's action and plan id,
 * and the service's listener decides what happens. A missing plan id extra becomes -1.
 */
package net.zalsalio.trafficmeter.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zalsalio.trafficmeter.App;
import net.zalsalio.trafficmeter.events.WidgetButtonClickedEvent;

public class ClickEventsReceiver extends BroadcastReceiver {
	public final static String ACTION_CLICK_MOBILE = "net.zalsalio.trafficmeter.services.ClickEventsReceiver.mobile";
	public final static String ACTION_CLICK_WIFI = "net.zalsalio.trafficmeter.services.ClickEventsReceiver.wifi";
	public final static String ACTION_CLICK_WIDGET = "net.zalsalio.trafficmeter.services.ClickEventsReceiver.widget";

	@Override
	public void onReceive(Context context, Intent intent) {
		App.eventSystem.sendEvent(new WidgetButtonClickedEvent(intent.getAction(), intent.getIntExtra(App.INTENT_DATA_PLAN_ID, -1)));
	}
}
