/*
 * Base event type whose string form is its simple class name and which is logged unless a subclass
 * overrides isLoggable.
 */
package com.event.system;

public abstract class Event {
    public String toString() {
        return getClass().getSimpleName();
    }

    public boolean isLoggable() {
        return true;
    }
}
