/*
 * Runs a Robolectric test from a plain main method and exits with its outcome. The nested test
 * opens the order screen the way a host app would, lists which JavaScript interfaces its WebView
 * carries, and sends ConfigService one getParams message. It then registers two plug-ins on a
 * Bridge whose WebView prints scripts instead of running them, and posts one call to each. After
 * each part the main looper is idled so that posted main-thread work runs before its effect is
 * printed.
 */
package com.elvovia.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elvovia.sdk.OrderPlace;
import com.elvovia.sdk.activity.OrderActivity;
import com.elvovia.sdk.core.R;
import com.elvovia.sdk.plugins.CorePlugin;
import com.elvovia.sdk.service.AbstractSdkService;
import com.elvovia.sdk.taptopaybystripe.TapToPayByStripePlugin;
import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays a host app under Robolectric: opens the order screen through OrderPlace, then loads the two
 * Capacitor plug-ins into the Capacitor stand-in, and prints what comes back.
 */
public class HostAppExample {

    public static void main(String[] args) {
        // Set before runClasses, because Robolectric reads this system property only when its
        // runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Runs every @Test in HostApp; failures are collected in the Result rather than thrown
        // here.
        Result result = JUnitCore.runClasses(HostApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        // Robolectric leaves threads running
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class HostApp {
        @Test
        public void run() throws Exception {
            Activity host = Robolectric.setupActivity(Activity.class);

            // as a host app: the order screen with four features
            JSONObject options = new JSONObject().put("features", "gps,scan,googlepay,wechatpay").put("plugins", "");
            OrderPlace.openUrl(host, "https://shop.example/order", options);
            // getNextStartedActivity returns the intent that openUrl started from the host, so
            // OrderActivity is built with the same extras; setup() takes it through create, start
            // and resume.
            OrderActivity order = Robolectric.buildActivity(OrderActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            // The shadow records loaded URLs and added JavaScript interfaces, which the checks
            // below read.
            ShadowWebView page = shadowOf((WebView) order.findViewById(R.id.webview));
            System.out.println("order screen loaded: " + page.getLastLoadedUrl());
            for (String name : new String[]{"ConfigService", "GpsService", "ScannerService", "GooglePayService", "WeChatPayService"}) {
                // Null for any name the order screen did not add, printed as "none".
                Object service = page.getJavascriptInterface(name);
                System.out.println("JavaScript interface " + name + ": " + (service == null ? "none" : service.getClass().getName()));
            }
            ((AbstractSdkService) page.getJavascriptInterface("ConfigService"))
                    .postMessage("{\"_method\":\"getParams\",\"_callback\":\"onParams\"}");
            // Without this idle, work that postMessage posted to the main thread would not have
            // run before the URL is printed.
            shadowOf(Looper.getMainLooper()).idle();
            // Prints the URL loaded most recently, after the idled work has had its chance to load
            // into the page.
            System.out.println("page received: " + page.getLastLoadedUrl());

            // as Capacitor: both plug-ins on one bridge, one call to each
            WebView pluginPage = new WebView(host) {
                // Replies that the bridge sends back to the page land here and are printed, not
                // evaluated.
                @Override
                public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                    System.out.println("plug-in page received: " + script);
                }
            };
            Bridge bridge = new Bridge(host, pluginPage);
            bridge.registerPlugin(CorePlugin.class);
            bridge.registerPlugin(TapToPayByStripePlugin.class);
            // Each message names its plug-in and method; the distinct callbackIds, 1 and 2, let
            // the printed replies be told apart.
            bridge.postMessage("{\"pluginId\":\"Core\",\"methodName\":\"echo\",\"options\":{\"value\":\"hello\"},\"callbackId\":\"1\"}");
            bridge.postMessage("{\"pluginId\":\"TapToPayByStripe\",\"methodName\":\"getConnectionStatus\",\"options\":{},\"callbackId\":\"2\"}");
            // Runs the plug-in calls and their replies, which the bridge queues on the main
            // looper, before the test returns.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
