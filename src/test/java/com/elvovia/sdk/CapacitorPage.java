package com.elvovia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Plays a Capacitor page: calls plug-ins through the bridge as the page does and reads the answers. */
public class CapacitorPage {
    private final List<String> scripts = new ArrayList<>();
    public final WebView webView;
    private final Bridge bridge;
    private int calls;

    /** A host activity's page, with the plug-ins loaded into a new bridge; it keeps every answer. */
    @SafeVarargs
    public CapacitorPage(Activity host, Class<? extends Plugin>... plugins) {
        webView = new WebView(host) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        bridge = new Bridge(host, webView);
        for (Class<? extends Plugin> plugin : plugins) {
            bridge.registerPlugin(plugin);
        }
    }

    /** The page of a screen that made its own bridge; only its newest answer can be read. */
    public CapacitorPage(WebView webView) {
        this.webView = webView;
        this.bridge = (Bridge) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Calls a plug-in method and returns its answer, or null while it has none. */
    public JSONObject call(String pluginId, String method, String options) throws JSONException {
        String id = "c" + (++calls);
        bridge.postMessage(new JSONObject().put("pluginId", pluginId).put("methodName", method)
                .put("options", new JSONObject(options)).put("callbackId", id).toString());
        List<JSONObject> answers = answers(id);
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    /** Adds a listener as the page does; returns its id for events(). */
    public String listen(String pluginId, String eventName) throws JSONException {
        call(pluginId, "addListener", new JSONObject().put("eventName", eventName).toString());
        return "c" + calls;
    }

    /** The data of each event that reached the listener. */
    public List<JSONObject> events(String listenerId) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject answer : answers(listenerId)) {
            events.add(answer.getJSONObject("data"));
        }
        return events;
    }

    public List<JSONObject> answers(String id) throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<>(scripts);
        if (seen.isEmpty() && shadowOf(webView).getLastEvaluatedJavascript() != null) {
            seen.add(shadowOf(webView).getLastEvaluatedJavascript());
        }
        List<JSONObject> answers = new ArrayList<>();
        for (String script : seen) {
            JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            if (id.equals(answer.getString("callbackId"))) {
                answers.add(answer);
            }
        }
        return answers;
    }
}
