/*
 * Service that OrderActivity always registers first, under the JavaScript name "ConfigService". It
 * gives the page the launch options, string storage in SharedPreferences, and a way to close the
 * hosting activity. Unknown method names are ignored, and no reply is sent for them.
 */
package com.elvovia.sdk.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigService extends  AbstractSdkService {
    private Intent mIntent;
    private static String TAG = "SdkConfigService";

    /**
     * Options object handed over by OrderActivity; it is null when the launch had no options or
     * their JSON was invalid.
     */
    private JSONObject params;

    @Override
    public void init(Intent intent){
        Log.d(TAG, "config init");
        this.mIntent = intent;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    @Override
    public void stop() {

    }

    @Override
    public String getJsName() {
        return "ConfigService";
    }

    @Override
    public void handleMessage(String method, JSONObject params, CallbackHandler handler) {
        switch (method) {
            case "getParams":
                getParams(handler);
                break;
            case "putPreference":
                putPreference(params);
                break;
            case "getPreference":
                getPreference(params, handler);
                break;
            case "back":
                back();
                break;
            default:
                break;
        }
    }

    private void getParams(CallbackHandler handler) {
        Log.d(TAG, "params:"+params);
        // When params is null, the page receives the string "null".
        handler.success(params);
    }

    /**
     * Finishing the activity makes OrderActivity stop and destroy every service.
     */
    private void back() {
        Log.d(TAG, "back");
        activity.finish();
    }

    /**
     * Reads the string stored under "name" in preferences file "pref" and parses it as a JSON
     * object. A missing key makes getString return null, and the parse then throws, so the page
     * gets "{}". A stored value that is not JSON-object text also comes back as "{}".
     */
    private void getPreference(JSONObject params, CallbackHandler handler) {
        Log.d(TAG, "get pref");
        String pref = params.optString("pref", null);
        String name = params.optString("name", null);

        JSONObject result = new JSONObject();
        try {
            SharedPreferences settings = activity.getSharedPreferences(pref, Context.MODE_PRIVATE);
            String json = settings.getString(name, null);
            result = new JSONObject(json);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "result:"+result);
        handler.success(result);
    }

    /**
     * The value is stored as plain text and commit writes it synchronously. No reply is sent, even
     * if the message named a callback. To read it back through getPreference, the value must be
     * JSON-object text.
     */
    private void putPreference(JSONObject params) {
        Log.d(TAG, "put pref");
        String pref = params.optString("pref", null);
        String name = params.optString("name", null);
        String value = params.optString("value", null);

        try {
            SharedPreferences settings = activity.getSharedPreferences(pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(name, value);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, name + value);
    }

    /**
     * Each intent extra is copied with putOpt, which skips null names and values. A JSONException
     * ends the copy, and the object filled so far is returned.
     */
    private JSONObject toJo(Intent intent) {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            Bundle extras = intent.getExtras();

            for (String key : extras.keySet()) {
                jo.putOpt(key, extras.get(key));
            }
        } catch (JSONException e) {
        }
        return jo;
    }
}
