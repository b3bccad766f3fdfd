/*
 * Stand-in for Capacitor's com.getcapacitor.PluginCall: one call from the page, with its options.
 * resolve and reject answer the page through the Bridge; a call answers once unless it is kept alive.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one page call's options and answers it through the Bridge. The getters give the default,
 * or null, when a key is missing or holds another type. After the first answer, later ones are
 * dropped unless setKeepAlive was given true, as listeners need.
 */
public class PluginCall {
    private final Bridge bridge;
    private final String pluginId;
    private final String methodName;
    private final String callbackId;
    private final JSObject data;
    private boolean keepAlive;
    private boolean answered;

    PluginCall(Bridge bridge, String pluginId, String methodName, String callbackId, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.callbackId = callbackId;
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Float getFloat(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).floatValue() : null;
    }

    public Double getDouble(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public JSObject getObject(String name) {
        return getObject(name, null);
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        JSONObject value = data.optJSONObject(name);
        try {
            return value == null ? defaultValue : new JSObject(value.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof org.json.JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer(new JSObject().put("success", true).put("data", result));
    }

    public void reject(String message) {
        answer(new JSObject().put("success", false).put("error", new JSObject().put("message", message)));
    }

    private void answer(JSObject response) {
        if (answered && !keepAlive) {
            return;
        }
        answered = true;
        bridge.sendResponse(response.put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", methodName));
    }
}
