/*
 * Abstracts running a Runnable on the UI thread for EventSystem.
 */
package com.event.system;

public interface UIHandler {
    void runOnUi(Runnable r);
}
