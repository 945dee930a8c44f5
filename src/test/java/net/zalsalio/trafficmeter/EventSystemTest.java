/*
 * Checks App.eventSystem's two delivery paths under Robolectric: sendEvent queues events and
 * delivers them later, in send order, on the main looper's thread, while pushEvent calls listeners
 * at once on the caller's thread. The second test covers EventListener's type filter, including
 * subclasses of the filter type, adding several listeners at once, removal, registering the
 * listener fields of an object, and a listener removing itself during delivery.
 */
package net.zalsalio.trafficmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.event.system.Event;
import com.event.system.EventListener;
import com.event.system.IEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalsalio.trafficmeter.events.NewPlanSelected;
import net.zalsalio.trafficmeter.events.PlansUpdated;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventSystemTest {

	/** Records every event it gets and the thread it got it on. */
	static class Log implements IEventListener {
		final List<Event> events = new ArrayList<>();
		final List<Thread> threads = new ArrayList<>();

		@Override
		public void onEvent(Event event) {
			events.add(event);
			threads.add(Thread.currentThread());
		}
	}

	@Test
	public void sendEventQueuesToUiThreadInOrderAndPushEventDeliversAtOnce() throws Exception {
		Log log = new Log();
		App.eventSystem.addListener(log);
		Event a = new PlansUpdated(), b = new PlansUpdated(), c = new PlansUpdated();
		// Nothing is delivered yet after these three calls; delivery waits until deliverEvents
		// runs the queued work.
		App.eventSystem.sendEvent(a);
		App.eventSystem.sendEvent(b);
		App.eventSystem.sendEvent(c);
		assertTrue("sendEvent must not deliver before the UI thread runs", log.events.isEmpty());
		TestSupport.deliverEvents();
		assertEquals(Arrays.asList(a, b, c), log.events.subList(0, 3)); // then TestSupport's marker
		for (Thread t : log.threads) {
			assertSame(Looper.getMainLooper().getThread(), t);
		}

		final Event d = new PlansUpdated();
		// pushEvent from a non-UI thread delivers on that thread, so the recorded thread must be
		// caller, not the main looper's thread.
		Thread caller = new Thread(() -> App.eventSystem.pushEvent(d));
		caller.start();
		caller.join();
		// Index 4 because index 3 holds the marker; join makes the synchronous delivery finish
		// before the check.
		assertSame(d, log.events.get(4));
		assertSame(caller, log.threads.get(4));
	}

	/** Typed delivery, add / add several / remove, and registerEventFields. */
	@Test
	public void typedListenersAndRegistration() {
		final List<Event> typed = new ArrayList<>();
		EventListener<NewPlanSelected> planListener = new EventListener<NewPlanSelected>(NewPlanSelected.class) {
			@Override
			public void onCustomEvent(NewPlanSelected event) {
				typed.add(event);
			}
		};
		Log one = new Log(), two = new Log();
		App.eventSystem.addListeners(planListener, one, two);
		Event plans = new PlansUpdated(), selected = new NewPlanSelected(null);
		App.eventSystem.pushEvent(plans);
		App.eventSystem.pushEvent(selected);
		// planListener only receives NewPlanSelected, so the PlansUpdated pushed first is filtered
		// out, while the plain Log listeners get both events.
		assertEquals(Arrays.asList(selected), typed);
		assertEquals(Arrays.asList(plans, selected), two.events);

		App.eventSystem.removeListener(one);
		App.eventSystem.pushEvent(plans);
		// After removal, one keeps its two earlier events while two gets the third.
		assertEquals(2, one.events.size());
		assertEquals(3, two.events.size());

		class Holder {
			private final Log hidden = new Log();
			final IEventListener plain = new Log();
			final String notAListener = "x";
		}
		Holder holder = new Holder();
		App.eventSystem.registerEventFields(holder);
		App.eventSystem.pushEvent(plans);
		// Registration reaches the private hidden field as well as plain, and each receives the
		// next push exactly once.
		assertEquals(Arrays.asList(plans), holder.hidden.events);
		assertEquals(Arrays.asList(plans), ((Log) holder.plain).events);

		// a subclass of the filter type reaches the typed call
		Event sub = new NewPlanSelected(null) {};
		App.eventSystem.pushEvent(sub);
		assertEquals(Arrays.asList(selected, sub), typed);

		// a listener may remove itself while pushEvent delivers
		App.eventSystem.addListener(new IEventListener() {
			@Override
			public void onEvent(Event event) {
				App.eventSystem.removeListener(this);
			}
		});
		// The test passes only if no exception, such as a ConcurrentModificationException, escapes
		// a removal made during delivery.
		App.eventSystem.pushEvent(plans);
	}
}
