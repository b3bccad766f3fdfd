/*
 * Stand-in for Capacitor's com.getcapacitor.Plugin: the base of a plug-in that a Bridge loads. It
 * gives the plug-in its bridge, activity and context, and keeps the page's event listeners.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public void load() {
    }

    protected void handleOnStart() {
    }

    protected void handleOnStop() {
    }

    /** The page listens to an event: each later event resolves this call again. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        call.setKeepAlive(true);
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        List<JSObject> kept = retained.remove(eventName);
        if (kept != null) {
            for (JSObject data : kept) {
                call.resolve(data);
            }
        }
    }

    /** Hands the event to the page's listeners; with none, keeps it for the next one when asked to. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls == null || calls.isEmpty()) {
            if (retainUntilConsumed) {
                retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
            }
            return;
        }
        for (PluginCall call : calls) {
            call.resolve(data);
        }
    }
}
