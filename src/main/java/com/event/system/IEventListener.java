package com.event.system;

/**
 * Receives every delivered event; EventListener narrows this to one event type.
 */
public interface IEventListener {
    /**
     * Called for each event delivered to this listener
     *
     * @param event is a general implementation of {@link Event} to receive
     */
    void onEvent(Event event);
}
