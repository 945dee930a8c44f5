/*
 * Android service that owns the traffic sampling thread, tracks the current network type and
 * roaming flag, and acts on widget clicks and app events. onCreate registers ClickEventsReceiver
 * for three widget actions and adds three App.eventSystem listeners; onDestroy removes them and
 * interrupts the thread. onStartCommand starts the thread if needed and carries out commands sent
 * by the connectivity and installer receivers. Clicks come back as WidgetButtonClickedEvent and
 * toggle mobile data or Wi-Fi, or open Main. Binding returns a ServiceBinder, so callers can read
 * speed and network state directly.
 */
package net.zalsalio.trafficmeter.services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.Toast;

import com.event.system.EventListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zalsalio.trafficmeter.App;
import net.zalsalio.trafficmeter.Main;
import net.zalsalio.trafficmeter.R;
import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.events.BroadcastWidgetUpdates;
import net.zalsalio.trafficmeter.events.SpeedUpdateEvent;
import net.zalsalio.trafficmeter.events.WidgetButtonClickedEvent;
import net.zalsalio.trafficmeter.utils.FloatingWindow;
import net.zalsalio.trafficmeter.utils.WidgetUpdater;
import net.zalsalio.trafficmeter.utils._Loggable;

public class BackgroundService extends Service implements _Loggable {

	public final static String QUERY_UPLOAD = "com.zalsalio.trafficmeter.upload";
	/**
	 * Intent extra keys. The receivers set PROPERTY_COMMAND_PROVIDED together with one of the two
	 * flags below.
	 */
	public static final String PROPERTY_COMMAND_PROVIDED = "PROPERTY_COMMAND_PROVIDED";
	public static final String PROPERTY_UPLOAD_TYPE = "PROPERTY_UPLOAD_TYPE";
	public static final String PROPERTY_UPLOAD_DATA = "PROPERTY_UPLOAD_DATA";
	public static final String PROPERTY_PACKAGES_CHANGED = "PROPERTY_PACKAGES_CHANGED";
	public static final String PROPERTY_CONNECTION_CHANGED = "PROPERTY_CONNECTION_CHANGED";
	private ServiceThread service_thread;
	private FloatingWindow floatingWindow;
	private Handler handler;
	private ClickEventsReceiver clickReceiver;

	@Override
	public ServiceBinder onBind(Intent intent) {
		// Each bind wraps this same service instance in a new binder.
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The thread is created lazily, so the first start command, or one after
		// stopServiceThread, launches it.
		ensureServiceThread();
		if (intent != null && intent.hasExtra(PROPERTY_COMMAND_PROVIDED)) {
			// Connection changes are detected by the key being present. Package changes need a
			// true value, since getBoolean returns false for a missing key.
			if (intent.getExtras().containsKey(PROPERTY_CONNECTION_CHANGED)) {
				scanNetwork();
				App.eventSystem.sendEvent(new BroadcastWidgetUpdates());
			}

			if (intent.getExtras().getBoolean(PROPERTY_PACKAGES_CHANGED)) {
				service_thread.triggerPackageRescan();
			}
		}
		// The system will not recreate the service after killing it; it runs again only on the
		// next start or bind.
		return START_NOT_STICKY;
	}


	private void updateWidgets(int[] widget_ids) {
		for (int widget_id : widget_ids) {
			// A widget with no assigned plan shows the first plan from settings.
			Plan plan = App.settings.getPlanForWidget(widget_id);
			if (plan == null) {
				plan = App.settings.getPlans().get(0);
			}
			WidgetUpdater.update(widget_id, plan, App.widgetManager, this);
		}
	}

	private void ensureServiceThread() {
		if (service_thread == null) {
			service_thread = new ServiceThread(this);
			service_thread.start();
		}
	}

	/**
	 * Needs the sampling thread to exist, which onStartCommand ensures.
	 */
	public long getSpeed() {
		return service_thread.getSpeed();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, so the handler belongs to the thread the service's callbacks run
		// on.
		handler = new Handler();
		floatingWindow = new FloatingWindow(this, handler);
		IntentFilter i = new IntentFilter();
		i.addAction(ClickEventsReceiver.ACTION_CLICK_MOBILE);
		i.addAction(ClickEventsReceiver.ACTION_CLICK_WIFI);
		i.addAction(ClickEventsReceiver.ACTION_CLICK_WIDGET);
		registerReceiver(clickReceiver = new ClickEventsReceiver(), i);
		App.eventSystem.addListener(buttonClickedEvent);
		App.eventSystem.addListener(broadcastWidgetUpdatesListener);
		App.eventSystem.addListener(speedUpdateEventListener);
		// Initial scan, so records made before any connectivity broadcast still get a network type
		// and roaming flag.
		scanNetwork();
	}

	@Override
	public void onDestroy() {
		stopServiceThread();
		floatingWindow.detach();
		unregisterReceiver(clickReceiver);
		App.eventSystem.removeListener(buttonClickedEvent);
		App.eventSystem.removeListener(broadcastWidgetUpdatesListener);
		App.eventSystem.removeListener(speedUpdateEventListener);
		super.onDestroy();
	}

	private void stopServiceThread() {
		if (service_thread != null) {
			// Interrupting ends the thread's sleep and loop; the thread then calls stopSelf. The
			// field is cleared so a later start command builds a fresh thread.
			service_thread.interrupt();
			service_thread = null;
		}
	}

	/**
	 * Stays TYPE_DUMMY until the first scan. -1 means there is no active network. Any other value
	 * except Wi-Fi counts as mobile in isMobileConnected.
	 */
	private int network_type = ConnectivityManager.TYPE_DUMMY;
	private boolean roaming = false;

	public int getNetworkType() {
		return network_type;
	}

	/**
	 * If a network exists but is neither connected nor connecting, the previous type and roaming
	 * values are kept.
	 */
	private void scanNetwork() {
		NetworkInfo activeNetwork = App.connectivityManager.getActiveNetworkInfo();
		if (activeNetwork == null) {
			network_type = -1;
		} else {
			if (activeNetwork.isConnectedOrConnecting()) {
				roaming = activeNetwork.isRoaming();
				network_type = activeNetwork.getType();
			}
		}
	}

	public boolean isRoaming() {
		return roaming;
	}

	private EventListener<WidgetButtonClickedEvent> buttonClickedEvent = new EventListener<WidgetButtonClickedEvent>(WidgetButtonClickedEvent.class) {
		@Override
		public void onCustomEvent(WidgetButtonClickedEvent event) {
			// Rescans first, so the Wi-Fi and mobile checks below see the current state.
			scanNetwork();
			if (event.action.equals(ClickEventsReceiver.ACTION_CLICK_MOBILE)) {
				if (isWifiConnected()) {
					Toast.makeText(BackgroundService.this, getString(R.string.Wifiisconnected), Toast.LENGTH_SHORT).show();
				} else {
					try {
						// The toast and the new state both come from isMobileConnected. With
						// network_type -1 it is false, so the toast reads Enabling and the call
						// passes true.
						Toast.makeText(App.application, getString(isMobileConnected() ? R.string.Disabling_mobile_data : R.string.Enabling_mobile_data), Toast.LENGTH_SHORT).show();
						setMobileDataEnabled(BackgroundService.this, !isMobileConnected());
					} catch (Exception e) {
						Toast.makeText(App.application, getString(R.string.Not_supported), Toast.LENGTH_SHORT).show();
					}
				}
			}

			if (event.action.equals(ClickEventsReceiver.ACTION_CLICK_WIFI)) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				// Sets the opposite of the current Wi-Fi state; the toast text is chosen from the
				// old state.
				boolean wifiEnabled = wifiManager.isWifiEnabled();
				wifiManager.setWifiEnabled(!wifiEnabled);
				Toast.makeText(App.application, getString(wifiEnabled ? R.string.Disabling_wifi : R.string.Enabling_wifi), Toast.LENGTH_SHORT).show();
			}

			if (event.action.equals(ClickEventsReceiver.ACTION_CLICK_WIDGET)) {
				int planId = event.planId;
				Intent i = new Intent(BackgroundService.this, Main.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Passes on the click's plan id, which is -1 if the broadcast carried none.
				i.putExtra(App.INTENT_DATA_PLAN_ID, planId);
				startActivity(i);

				// Broadcasts a request to close system dialogs, so the opened activity is not left
				// behind an open system dialog.
				Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				sendBroadcast(it);
			}
		}

		// Toggles mobile data through the hidden IConnectivityManager.setMobileDataEnabled via reflection
		private void setMobileDataEnabled(Context context, boolean enabled) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException {
			// Each lookup below throws if the field or method is absent, and the click handler
			// turns that into the Not_supported toast.
			final Field iConnectivityManagerField = ConnectivityManager.class.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			final Object iConnectivityManager = iConnectivityManagerField.get(App.connectivityManager);
			final Class<?> iConnectivityManagerClass = iConnectivityManager.getClass();
			final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		}
	};

	public boolean isWifiConnected() {
		// Reflects only the last scan, not a live query.
		return network_type == ConnectivityManager.TYPE_WIFI;
	}

	public boolean isMobileConnected() {
		// False when there is no network (-1) or the network is Wi-Fi.
		return network_type > -1 && !isWifiConnected();
	}

	private EventListener<BroadcastWidgetUpdates> broadcastWidgetUpdatesListener = new EventListener<BroadcastWidgetUpdates>(BroadcastWidgetUpdates.class) {
		@Override
		public void onCustomEvent(BroadcastWidgetUpdates event) {
			// Refreshes each home-screen widget of App.component, then makes a separate update
			// call for the main plan with no widget id and no manager.
			updateWidgets(App.widgetManager.getAppWidgetIds(App.component));
			if (App.settings != null) {
				WidgetUpdater.update(AppWidgetManager.INVALID_APPWIDGET_ID, App.settings.getMainPlan(), null, BackgroundService.this);
			}
			App.settings.updatePlans();
		}
	};
	private EventListener<SpeedUpdateEvent> speedUpdateEventListener = new EventListener<SpeedUpdateEvent>(SpeedUpdateEvent.class) {
		@Override
		public void onCustomEvent(SpeedUpdateEvent event) {
			// Passes each round's speed and total from the sampling thread on to the floating
			// window.
			floatingWindow.updateSpeed(event.speed, event.overallTraffic);
		}
	};

}
