package com.elvovia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.elvovia.sdk.activity.OrderActivity;
import com.elvovia.sdk.core.R;
import com.elvovia.sdk.service.AbstractSdkService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the host app and the page: opens OrderActivity through OrderPlace and talks to its services. */
public class OrderScreen {
    public final ActivityController<OrderActivity> controller;
    public final OrderActivity activity;
    public final WebView webView;

    public OrderScreen(String url, JSONObject options) {
        Activity host = Robolectric.setupActivity(Activity.class);
        OrderPlace.openUrl(host, url, options);
        this.controller = open(shadowOf(host).getNextStartedActivity());
        shadowOf(host).getNextStartedActivityForResult(); // the same start, kept in a second list
        this.activity = controller.get();
        this.webView = activity.findViewById(R.id.webview);
    }

    public static ActivityController<OrderActivity> open(Intent started) {
        return Robolectric.buildActivity(OrderActivity.class, started).setup();
    }

    public ShadowWebView web() {
        return shadowOf(webView);
    }

    public AbstractSdkService service(String jsName) {
        return (AbstractSdkService) web().getJavascriptInterface(jsName);
    }

    /** Sends a message as the page does, and returns the last url the WebView was given. */
    public String post(String jsName, String message) {
        service(jsName).postMessage(message);
        return page();
    }

    public String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return web().getLastLoadedUrl();
    }
}
