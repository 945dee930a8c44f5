/*
 * Routes events to registered listeners in two ways: pushEvent delivers at once on the caller's
 * thread, while sendEvent queues the event for a worker thread started by the constructor. The
 * worker takes one event at a time, posts its delivery through the UIHandler, and blocks until
 * that delivery has run, so queued events reach listeners one by one in offer order. Listeners sit
 * in one list guarded by its own monitor, and each delivery walks a copy of it.
 */
package com.event.system;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventSystem implements _Loggable {

    /**
     * Pending events for the worker; the queue object's own monitor is also used to park and wake
     * the worker.
     */
    private final Queue<Event> mEvents;
    private final ArrayList<IEventListener> mListeners;
    private final UIHandler handler;
    private final Object lock = new Object();
    private Thread mThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                final Event event = mEvents.poll();
                // An empty queue parks the worker until sendEvent notifies; an interrupt ends the
                // thread. The queue is checked again under the lock, so an event offered after the
                // poll is not left waiting.
                if (event == null) {
                    try {
                        synchronized (mEvents) {
                            if (mEvents.isEmpty())
                                mEvents.wait();
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }

                if (event != null) {
                    if (event.isLoggable())
                        logger.info("#" + event.toString());

                    // Posting while holding lock matters: the posted runnable's notifyAll needs
                    // this monitor, which the worker only releases inside lock.wait, so the
                    // wake-up cannot come before the wait.
                    synchronized (lock) {
                        handler.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // The copy, taken under the listener lock, keeps listeners added or
                                // removed during dispatch out of this pass.
                                final ArrayList<IEventListener> listeners;
                                synchronized (mListeners) {
                                    listeners = new ArrayList<>(mListeners);
                                }
                                for (IEventListener listener : listeners) {
                                    listener.onEvent(event);
                                }
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        });
                        try {
                            // Blocks until the posted delivery has finished, so at most one queued
                            // event is in flight at a time.
                            lock.wait();

                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }
    });

    public EventSystem(UIHandler handler) {
        mEvents = new ConcurrentLinkedQueue<>();
        mListeners = new ArrayList<>();
        this.handler = handler;
        // The worker starts here, so events sent right after construction are already picked up.
        mThread.start();
    }

    public void addListener(IEventListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void addListeners(IEventListener... listeners) {
        // The monitor is reentrant, so addListener's own lock does not block here, and the whole
        // batch goes in without other lock holders interleaving.
        synchronized (mListeners) {
            for (IEventListener l : listeners) {
                addListener(l);
            }
        }
    }

    public void removeListener(IEventListener listener) {
        synchronized (mListeners) {
            // Removes one entry matched by equals; a listener added twice stays registered once.
            mListeners.remove(listener);
        }
    }

    /**
     * Delivers synchronously on the calling thread while holding the listener lock. A copy is
     * walked, so a listener may add or remove listeners while it runs.
     */
    public void pushEvent(final Event event) {
        if (event.isLoggable())
            logger.info("#" + event.toString());

        synchronized (mListeners) {
            for (IEventListener listener : new ArrayList<>(mListeners)) {
                listener.onEvent(event);
            }
        }
    }

    public void sendEvent(Event event) {
        mEvents.offer(event);

        // Notifying under the queue monitor means a worker between its isEmpty check and its wait
        // cannot miss the signal.
        synchronized (mEvents) {
            mEvents.notifyAll();
        }
    }

    public void registerEventFields(Object object) {
        Class<?> cls = object.getClass();
        // Only fields declared by the object's own class are scanned, not inherited ones.
        Field[] fields = cls.getDeclaredFields();

        for (Field f : fields) {
            boolean acc = f.isAccessible();
            if (!acc) {
                f.setAccessible(true);
            }
            // Matched by declared field type, so fields typed as IEventListener or any subtype
            // qualify.
            if (IEventListener.class.isAssignableFrom(f.getType())) {
                try {
                    addListener((IEventListener) f.get(object));
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            // Puts back the field's original accessibility flag.
            f.setAccessible(acc);
        }
    }
}
