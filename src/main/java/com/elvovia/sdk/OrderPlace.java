/*
 * Starts the SDK's screens from any Context. openUrl launches OrderActivity with the page URL and,
 * when given, the options JSON serialized into a string extra; scan does the same for a scanner
 * activity that is found by name at run time.
 */
package com.elvovia.sdk;

import android.content.Context;
import android.content.Intent;

import com.elvovia.sdk.activity.OrderActivity;

import org.json.JSONObject;

public class OrderPlace {

    public static void openUrl(Context act, String url, JSONObject options) {

        Intent launcher = new Intent(act, OrderActivity.class);
        launcher.putExtra("url", url);
        if (options != null) {
            launcher.putExtra("options", options.toString());
        }
        act.startActivity(launcher);
    }

    public static void scan(Context act, JSONObject options) {
        Class cls=null;
        try {
            // Looking the class up by name avoids any compile-time reference to it; when it is
            // absent, a message is printed and nothing is started.
            cls = Class.forName("com.elvovia.sdk.activity.ScannerActivity");
        } catch (ClassNotFoundException e) {
            System.err.println("missing scan module");
            return;
        }
        Intent launcher = new Intent(act, cls);
        if (options != null) {
            launcher.putExtra("options", options.toString());
        }
        act.startActivity(launcher);
    }


}
