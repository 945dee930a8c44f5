package com.event.system;

/**
 * Класс хранит информацию, необходимую для функционирования
 * слушателя, — целевой тип события.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class EventListener<T extends Event> implements IEventListener {

    protected Class<T> mFilterType;

    // eventType is the filter that each incoming event's class is tested against.
    public EventListener(Class<T> eventType) {
        mFilterType = eventType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onEvent(Event event) {
        // Dispatches only when mFilterType is the event's own class or a subclass of it.
        if (event.getClass().isAssignableFrom(mFilterType)) {
            onCustomEvent((T) event);
        }
    }

    /**
     * Typed call made from {@link IEventListener#onEvent(Event)} for matching events
     *
     * @param event is a custom-typed implementation of {@link Event} to receive
     */
    public abstract void onCustomEvent(T event);
}
