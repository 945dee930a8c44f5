/*
 * Relays home-screen widget callbacks: an update starts BackgroundService and posts a
 * BroadcastWidgetUpdates event, and a deletion removes the settings link of each deleted widget
 * id.
 */
package net.zalsalio.trafficmeter;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import net.zalsalio.trafficmeter.events.BroadcastWidgetUpdates;
import net.zalsalio.trafficmeter.services.BackgroundService;

/**
 * Home-screen widget. BackgroundService draws every widget on BroadcastWidgetUpdates.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, BackgroundService.class));
		// The given ids go unused here; sendEvent queues the event for the UI thread rather than
		// delivering it at once.
		App.eventSystem.sendEvent(new BroadcastWidgetUpdates());
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			App.settings.removeWidgetLink(appWidgetId);
		}
	}
}
