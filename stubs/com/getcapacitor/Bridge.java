/*
 * Stand-in for Capacitor's com.getcapacitor.Bridge (the host program that loads the plug-ins): made
 * with an Activity and its WebView, it registers plug-in classes under their @CapacitorPlugin name;
 * the page calls them through the JavaScript interface "androidBridge" with
 * {pluginId, methodName, options, callbackId}, and gets each answer as
 * window.Capacitor.fromNative({callbackId, pluginId, methodName, success, data | error}).
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.addJavascriptInterface(this, "androidBridge");
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.setBridge(this);
            plugin.load();
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot load plug-in " + pluginClass.getName(), e);
        }
    }

    /** A call from the page: runs that plug-in's @PluginMethod of that name. */
    @JavascriptInterface
    public void postMessage(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        String pluginId = json.getString("pluginId");
        String methodName = json.getString("methodName");
        JSONObject options = json.optJSONObject("options");
        PluginCall call = new PluginCall(this, pluginId, methodName, json.optString("callbackId"),
                new JSObject(options == null ? "{}" : options.toString()));
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("plugin " + pluginId + " is not registered");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName);
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("method " + methodName + " is not implemented");
        } catch (IllegalAccessException | InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            call.reject(String.valueOf(cause.getMessage()));
        }
    }

    void sendResponse(JSObject response) {
        String script = "window.Capacitor.fromNative(" + response + ")";
        new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
    }
}
