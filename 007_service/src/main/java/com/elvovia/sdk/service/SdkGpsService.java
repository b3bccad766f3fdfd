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
    private static String TAG = SdkGpsService.class.getSimpleName();

    LocationManager mLocationManager;
    Context mContext;
    Activity mActivity;
    String mProvider;
    WebView mWebview;

    public void init(Intent initParams){
        mContext = activity;
        mActivity = activity;
        mWebview = webview;

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        mProvider = mLocationManager.getBestProvider(criteria, false);
    }

    private boolean checkPermission() {
        if (!havePermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                !havePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
        }
        return true;
    }

    private boolean havePermission(String name){
        if(Build.VERSION.SDK_INT>=23){
            return activity.checkSelfPermission(name)== PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private void requestPermissions(String[] name,int code){
        if(Build.VERSION.SDK_INT>=23){
            activity.requestPermissions(name,code);
        }
    }

    @JavascriptInterface
    public String getLastLocation() {
        Log.d(TAG, "getLastLocation");
        if(!checkPermission()) return null ;

        Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;
        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;
        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        Location loc = 0 < GPSLocationTime - NetLocationTime ? locationGPS : locationNet;
        if (loc == null)
            return null;

        JSONObject jo = toJo(loc);
        Log.d(TAG, loc + ":" + jo);
        return jo.toString();
    }

    private JSONObject toJo(Location loc) {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.putOpt("latitude", loc.getLatitude());
            jo.putOpt("longitude", loc.getLongitude());
            jo.putOpt("altitude", loc.getAltitude());
            jo.putOpt("accuracy", loc.getAccuracy());
            jo.putOpt("time", loc.getTime());
        } catch (JSONException ignored) {
        }
        return jo;
    }


    @JavascriptInterface
    public String listenUpdate(String callback) {
        Log.d(TAG, "listen called:" + callback);
        if(!checkPermission()) return null;

        Criteria criteria = new Criteria();
        mLocationManager.requestLocationUpdates(mProvider, 400, 0, this);
        Log.d(TAG, "listen started");
        this.callback = callback;
        return getLastLocation();
    }

    @JavascriptInterface
    public void stopUpdate() {
        callback = null;
        mLocationManager.removeUpdates(this);
        Log.d(TAG, "listen stopped");
    }


    String callback;

    @Override
    public String getJsName() {
        return "GpsService";
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Update:" + location);

        if (callback != null) {
            JSONObject jo = toJo(location);
            mWebview.post(new Runnable() {
                @Override
                public void run() {
                    callback(mWebview, callback, jo);
                }
            });
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void stop() {
        stopUpdate();
    }
}
