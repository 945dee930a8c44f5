/*
 * Passes any broadcast it gets to BackgroundService as a start command marked as a connection
 * change. The service then rescans the network and refreshes the widgets.
 */
package net.zalsalio.trafficmeter.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, BackgroundService.class);
		i.putExtra(BackgroundService.PROPERTY_COMMAND_PROVIDED, true);
		i.putExtra(BackgroundService.PROPERTY_CONNECTION_CHANGED, true);
		context.startService(i);
	}

}
