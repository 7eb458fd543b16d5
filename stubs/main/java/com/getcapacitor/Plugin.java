/*
 * Stand-in for Capacitor's Plugin base class (Capacitor's Android library can't be had here). The
 * host, doing the bridge's part, hands in the activity and receives the events sent to listeners.
 */
package com.getcapacitor;

import android.app.Activity;

import java.util.function.BiConsumer;

public class Plugin {
    private Activity activity;
    private BiConsumer<String, JSObject> listeners = (eventName, data) -> { };

    /** The bridge's part: the host activity and where listener events go. */
    public void setBridge(Activity activity, BiConsumer<String, JSObject> listeners) {
        this.activity = activity;
        this.listeners = listeners;
    }

    public void load() {
    }

    public Activity getActivity() {
        return activity;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        listeners.accept(eventName, data);
    }
}
