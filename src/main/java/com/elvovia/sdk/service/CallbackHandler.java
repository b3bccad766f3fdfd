/*
 * Holds the JavaScript function name and WebView for one incoming message, and replies by loading
 * a javascript: URL that calls that function. With no callback or no WebView, a reply is only
 * logged. Each reply is posted to the WebView's thread, because handlers are used from the
 * JavaScript interface thread.
 */
package com.elvovia.sdk.service;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

public class CallbackHandler {
    private String callback;
    private WebView webview;
    private static String TAG = "SdkCallback";

    public void setWebView(WebView webview) {
        this.webview = webview;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public void success(final JSONObject result) {
        Log.d(TAG, result+"");
        if(webview==null || callback==null){
            return;
        }
        // For callback "done" and result {"a":1}, the script is javascript:done("{\"a\":1}"); so
        // the page receives a string it must parse. A null result arrives as the string "null".
        final String script = "javascript:" + callback + "(" + JSONObject.quote(String.valueOf(result)) + ");";
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(script);
            }
        });
    }


    // The result is already JavaScript text (such as a quoted string) and is passed on as it is.
    public void success(final String result) {
        Log.d(TAG, result+"");
        if(webview==null || callback==null){
            return;
        }
        final String script = "javascript:" + callback + "(" + result + ");";
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(script);
            }
        });
    }


    /**
     * This builds exactly the same script as success(JSONObject), so the page cannot tell a
     * failure from a success by the function that is called.
     */
    public void fail(final JSONObject result) {
        Log.d(TAG, result+"");
        if(webview==null || callback==null){
            return;
        }
        final String script = "javascript:" + callback + "(" + JSONObject.quote(String.valueOf(result)) + ");";
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(script);
            }
        });
    }
}
