/*
 * Binder returned from onBind; it gives bound callers the BackgroundService instance it wraps.
 */
package net.zalsalio.trafficmeter.services;

import android.os.Binder;

public class ServiceBinder extends Binder {

	private BackgroundService mService;

	public ServiceBinder(BackgroundService service) {
		mService = service;
	}

	public BackgroundService getService() {
		return mService;
	}

}
