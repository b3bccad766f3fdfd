/*
 * Exposes a QR scan as an SDK service. handleMessage routes the "scan" method to scan, which
 * stores the caller's callback and launches the barcode scanner under the service's intent code.
 * The host must then forward the activity result to onActivityResult, which reports a JSON object
 * with "type" "qr" and the scanned text as "data" through the stored callback once, then clears
 * it. init must run first so that the activity used to launch the scanner is set.
 */
package com.elvovia.sdk.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkScannerService extends AbstractSdkService {
    private static String TAG = "SdkScannerService";
    private WebView mWebview;
    private Context mContext;
    private Activity mActivity;

    @Override
    public void init(Intent intent) {
        // activity and webview are fields inherited from AbstractSdkService and are copied here.
        mContext = activity;
        mActivity = activity;
        mWebview = webview;
        Log.d(TAG, "scan init");
    }

    public void handleMessage(String method, JSONObject params, CallbackHandler callback) {

        // Any method other than "scan" is ignored, and its callback is never invoked.
        switch (method) {
            case "scan":
                scan(callback);
                break;
            default:
                break;
        }

    }

    private boolean checkPermission() {
        return true;
    }

    /**
     * Copies latitude, longitude, altitude, accuracy and time from a Location. On a JSONException
     * it returns the partly filled object.
     */
    private JSONObject toJo(Location loc) {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.putOpt("latitude", loc.getLatitude());
            jo.putOpt("longitude", loc.getLongitude());
            jo.putOpt("altitude", loc.getAltitude());
            jo.putOpt("accuracy", loc.getAccuracy());
            jo.putOpt("time", loc.getTime());
        } catch (JSONException e) {
            // should never happen
        }
        return jo;
    }

    /**
     * Holds the pending scan callback. A new scan replaces it, and it is cleared after one result
     * is delivered.
     */
    private CallbackHandler scanCb;

    @JavascriptInterface
    public String scan(final CallbackHandler callback) {
        Log.d(TAG, "scan");
        scanCb = callback;
        IntentIntegrator ii = new IntentIntegrator(mActivity);
        ii.setRequestCode(getIntentCode());
        ii.setOrientationLocked(true);
        ii.setPrompt("");
        ii.initiateScan();
        return null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no pending scan nothing is reported, but true is still returned. requestCode and
        // resultCode are never checked.
        if (scanCb == null) {
            return true;
        }
        JSONObject jo = new JSONObject();
        try {
            if (data == null) {
                // putOpt skips null values, so a null intent yields only {"type":"qr"}.
                jo.putOpt("data", null);
                jo.putOpt("type", "qr");
                scanCb.success(jo);
                scanCb = null;
                return true;
            } else {
                Log.d(TAG, "scan result:" + intentToString(data));
                String result = data.getStringExtra("SCAN_RESULT");
                Log.d(TAG, "scan result:" + result);
                // A missing SCAN_RESULT extra likewise leaves "data" out of the object.
                jo.putOpt("data", result);
                jo.putOpt("type", "qr");
            }
        } catch (JSONException e) {

        }
        // Even if a JSONException stopped the building early, the callback still receives whatever
        // jo holds.
        scanCb.success(jo);
        scanCb = null;
        return true;
    }

    public void stop() {

    }

    public String getJsName() {
        return "ScannerService";
    }


}
