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
        // Dispatches only when the event's class is mFilterType or a subclass of it.
        if (mFilterType.isAssignableFrom(event.getClass())) {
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
