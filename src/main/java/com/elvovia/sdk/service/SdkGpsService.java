/*
 * Serves location to a page under the name "GpsService" in two ways. handleMessage routes
 * getLastLocation, listenUpdate and stopUpdate to overloads that answer through a CallbackHandler;
 * the @JavascriptInterface overloads instead return JSON strings and push updates by name to a
 * page function. init must run first, since it takes the activity and webview and picks the
 * provider that listening uses. Both listen paths register this object as the LocationListener,
 * onLocationChanged hands each fix to whichever listener is set, and stopUpdate or stop clears
 * both.
 */
package com.elvovia.sdk.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkGpsService extends AbstractSdkService implements LocationListener {
    private static String TAG = "SdkGpsService";

    /**
     * Set only by the handleMessage path of listenUpdate; null means no handler receives updates.
     */
    CallbackHandler listenCb;
    Context mContext;
    Activity mActivity;
    LocationManager mLocationManager;
    String mProvider;
    WebView mWebview;

    @Override
    public void init(Intent data) {
        mContext = activity;
        mActivity = activity;
        mWebview = webview;

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With an empty Criteria and enabledOnly false, the pick does not depend on whether the
        // provider is on.
        mProvider = mLocationManager.getBestProvider(criteria, false);
    }

    @Override
    public void handleMessage(String method, JSONObject meta, CallbackHandler callback) {
        // Method names not listed here fall through, and their callback is never called.
        switch (method) {
            case "getLastLocation":
                 getLastLocation(callback);
                break;
            case "listenUpdate":
                 listenUpdate(callback);
                break;
            case "stopUpdate":
                stopUpdate();
                break;
        }
    }

    // Asks for missing location permissions; the caller may proceed only when both are held.
    private boolean checkPermission() {
        // If either permission is missing, both are requested with code 1001 and the call ends
        // without answering; the page must ask again once access is granted.
        if (!havePermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || !havePermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1001);
            return false;
        }
        return true;
    }

    private boolean havePermission(String permission) {
        // Before API 23 permissions are granted at install, so they count as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    private void requestPermissions(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public void getLastLocation(CallbackHandler callback) {
        Log.d(TAG, "getLastLocation");
        // On false the callback is never called, not even with a failure.
        if (!checkPermission()) {
            return;
        }

        // Null when neither provider has a fix; toJo then gives null, which is passed to success.
        Location loc = lastKnownLocation();
        JSONObject jo = toJo(loc);
        Log.d(TAG, "" + loc + ":" + jo);
        callback.success(jo);
    }

    @JavascriptInterface
    public String getLastLocation() {
        Log.d(TAG, "getLastLocation");
        if(!checkPermission()) return null ;

        Location loc = lastKnownLocation();
        // This path returns null to the page when there is no fix.
        if (loc == null)
            return null;

        JSONObject jo = toJo(loc);
        Log.d(TAG, loc + ":" + jo);
        return jo.toString();
    }

    // The newer of the GPS and network fixes.
    private Location lastKnownLocation() {
        Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;
        if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }

        long NetLocationTime = 0;

        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        // With a GPS fix at time 1000 and a network fix at 900 the difference is 100, so GPS wins.
        // Equal times or no GPS fix give the network fix, and if both are missing the result is
        // null.
        return 0 < GPSLocationTime - NetLocationTime ? locationGPS : locationNet;
    }

    private JSONObject toJo(Location loc) {
        if (loc == null) return null;
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            // putOpt skips null values; every value here is a primitive, so each of the five keys
            // is written.
            jo.putOpt("latitude", loc.getLatitude());
            jo.putOpt("longitude", loc.getLongitude());
            jo.putOpt("altitude", loc.getAltitude());
            jo.putOpt("accuracy", loc.getAccuracy());
            jo.putOpt("time", loc.getTime());
        } catch (JSONException e) {
            //ignore
        }
        return jo;
    }

    public void listenUpdate(CallbackHandler callback) {
        Log.d(TAG, "listen called:"+callback);
        if (!checkPermission()) {
            return;
        }
        this.listenCb = callback;
        // Asks for updates at most every 400 ms with no minimum distance, so even a device that
        // has not moved keeps reporting.
        mLocationManager.requestLocationUpdates(mProvider, 400, 0, this);
        Log.d(TAG, "listen started");
    }

    @JavascriptInterface
    public String listenUpdate(String callback) {
        Log.d(TAG, "listen called:" + callback);
        if(!checkPermission()) return null;

        // Starts updates, then answers at once with the current last fix, so the page gets a value
        // without waiting for the first update.
        mLocationManager.requestLocationUpdates(mProvider, 400, 0, this);
        Log.d(TAG, "listen started");
        this.callback = callback;
        return getLastLocation();
    }

    String callback;

    // Ends both kinds of listener: the postMessage callback and the window function.
    @JavascriptInterface
    public void stopUpdate() {
        this.listenCb = null;
        callback = null;
        // Removes this listener no matter which listen path registered it.
        mLocationManager.removeUpdates(this);
        Log.d(TAG, "listen stopped");
    }

    @Override
    public void stop() {
        this.stopUpdate();
    }

    @Override
    public String getJsName() {
        return "GpsService";
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Update:" + location);
        // Both listeners can be set at once, and then both receive each fix.
        if (this.listenCb != null) {
            JSONObject jo = toJo(location);
            this.listenCb.success(jo);
        }

        if (callback != null) {
            JSONObject jo = toJo(location);
            // The field is read when the runnable runs, not when the fix arrives.
            mWebview.post(new Runnable() {
                @Override
                public void run() {
                    callback(mWebview, callback, jo);
                }
            });
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
