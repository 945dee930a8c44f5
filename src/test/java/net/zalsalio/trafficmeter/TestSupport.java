package net.zalsalio.trafficmeter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.event.system.Event;
import com.event.system.IEventListener;

import net.zalsalio.trafficmeter.classes.Record;
import net.zalsalio.trafficmeter.services.BackgroundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What Android does for the app and Robolectric leaves to the caller.
 */
public final class TestSupport {

	private static class Flush extends Event {
	}

	/**
	 * Runs the main looper until every event sent so far has reached its listeners: EventSystem's
	 * worker posts each one to the main looper, which Robolectric keeps paused.
	 */
	public static void deliverEvents() throws InterruptedException {
		final boolean[] done = {false};
		IEventListener marker = new IEventListener() {
			@Override
			public void onEvent(Event event) {
				done[0] |= event instanceof Flush;
			}
		};
		App.eventSystem.addListener(marker);
		App.eventSystem.sendEvent(new Flush());
		long end = System.currentTimeMillis() + 10000;
		while (!done[0] && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		App.eventSystem.removeListener(marker);
		if (!done[0]) {
			throw new AssertionError("events were not delivered");
		}
	}

	/**
	 * Creates BackgroundService and lets bindService hand its binder over, as Android would.
	 */
	public static ServiceController<BackgroundService> createService() {
		ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BackgroundService.class), controller.get().onBind(null));
		return controller;
	}

	/**
	 * Saves a record as ServiceThread does.
	 */
	public static void record(long time, int uid, long gap, int type) {
		Record record = new Record();
		record._id = time;
		record.uid = uid;
		record.gap = gap;
		record.network_type = type;
		App.database.save(record);
	}
}
