/*
 * Base for native services that a WebView page calls from JavaScript. The host sets the activity,
 * WebView and request code, calls init, and binds the object under getJsName. The page then calls
 * postMessage with a JSON string, which is turned into a method name plus a CallbackHandler and
 * passed to the subclass's handleMessage. destroy and onActivityResult default to doing nothing
 * and returning false.
 */
package com.elvovia.sdk.service;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSdkService {
    private static String TAG = "SdkAbstractSdkService";
    protected Activity activity;
    protected AppCompatActivity appCompatActivity;
    protected WebView webview;

    /**
     * Request code assigned by the host; it is 0 until set, and OrderActivity treats 0 as "offer
     * me every result".
     */
    private int intentCode;

    public abstract void stop();

    public void destroy() {
    }

    public abstract String getJsName();


    public void setIntentCode(int intentCode) {
        this.intentCode = intentCode;
    }

    public int getIntentCode() {
        return intentCode;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    public void setAppCompatActivity(AppCompatActivity appCompatActivity) {
        this.appCompatActivity = appCompatActivity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setWebView(WebView webview) {
        this.webview = webview;
    }
    public abstract void init(Intent intent);

    /**
     * A null intent gives an empty string; otherwise the result looks like "action: X data: Y
     * extras: k1=v1 k2=v2 ", with each extra followed by a space.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder("action: ")
                .append(intent.getAction())
                .append(" data: ")
                .append(intent.getDataString())
                .append(" extras: ");

        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                stringBuilder.append(key).append("=")
                        .append(intent.getExtras().get(key)).append(" ");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Unlike CallbackHandler, this calls loadUrl directly rather than posting it, so it has to run
     * on the WebView's thread. A null callback sends nothing.
     */
    protected void callback(WebView webview, String callback, JSONObject result) {
        if (callback==null){
            return;
        }

        // pass the result as a properly escaped JS string literal
        final String script = "javascript:" + callback + "(" + JSONObject.quote(result.toString()) + ");";
        webview.loadUrl(script);
    }

    @JavascriptInterface
    public void postMessage(String message) {
        Log.d(TAG,"postMessage:"+message);

        try {
            JSONObject jo = new JSONObject(message);
            CallbackHandler handler = new CallbackHandler();
            String method = jo.getString("_method");
            String callback = jo.optString("_callback", null);

            handler.setCallback(callback);
            handler.setWebView(webview);

            handleMessage(method, jo, handler);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public abstract void handleMessage(String method, JSONObject params, CallbackHandler handler);

}
