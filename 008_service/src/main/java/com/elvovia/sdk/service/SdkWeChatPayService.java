package com.elvovia.sdk.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.geek.thread.GeekThreadPools;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkWeChatPayService extends AbstractSdkService{

    private static final String TAG = "SdkWeChatPayService";

    public static final String ACTION_PAY = "action.pay";

    Activity mActivity;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private IWXAPI mWeChatApi;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mReceiver;

    private static CallbackHandler payCallback;

    public void stop() {
    }

    @Override
    public void destroy(){
        // Unregisters the receiver that init() registered, so results are no longer delivered
        // after destroy.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
        Log.d(TAG,"Cancel broadcast receiver");
        super.destroy();

    }


    public String getJsName() {
        return "WeChatPayService";
    }

    public void init(Intent intent) {
        mActivity = activity;

        sharedPreferences = mActivity.getSharedPreferences("WeChatPayAppId.xml", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PAY);
        // Receives the local ACTION_PAY broadcast that carries the WeChat payment result back to
        // this service.
        mReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG,"Intent:"+intent+",intentGetAction:"+intent.getAction());
                if (intent.getAction().equals(ACTION_PAY))
                {
                    // Falls back to 100 when the broadcast carries no errCode extra.
                    int errCode=intent.getIntExtra("errCode",100);
                    String errStr=intent.getStringExtra("errStr");

                    Log.d(TAG,"Receive broadcast111:errCode:"+errCode+",errStr:"+errStr);
                    JSONObject jo=new JSONObject();
                    try {
                        jo.putOpt("errCode",errCode);
                        jo.putOpt("errStr",errStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(errCode+"")&&TextUtils.isEmpty(errStr))
                    {
                        try {
                            jo.putOpt("errCode",-3);
                            jo.putOpt("errStr","支付失败,未知错误!");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        payCallback.success(jo);
                        Log.d(TAG,"Receive broadcast333:errCode:"+errCode+",errStr:"+errStr);
                    }else
                    {
                        // Every result, including a failure code, is passed back through
                        // success(), with errCode and errStr in the JSON object.
                        payCallback.success(jo);
                        Log.d(TAG,"Receive broadcast222:errCode:"+errCode+",errStr:"+errStr);
                    }
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mReceiver,filter);
    }

    public void handleMessage(String method, JSONObject params, CallbackHandler callback) {
        switch (method){
            case "requestPay":
                // The callback is kept in a static field, so the result broadcast goes to the
                // callback of the most recent requestPay call.
                payCallback=callback;
                requestPay(params);
                break;
        }
    }

    public void requestPay(JSONObject params) {

        // Stores the app id under "mWeChatAppID" in WeChatPayAppId.xml. commit() writes it
        // synchronously, so it is on disk before the WeChat request starts.
        editor.putString("mWeChatAppID",params.optString("appid"));
        editor.commit();

        // A new IWXAPI is created and registered for each payment, using the app id from this
        // request's params.
        mWeChatApi = WXAPIFactory.createWXAPI(mActivity,
                params.optString("appid"));

        mWeChatApi.registerApp(params.optString("appid"));

        // The PayReq is built and sent on a GeekThreadPools thread, not the caller's thread. It
        // reads the same params object, so the caller should not change it afterwards.
        GeekThreadPools.executeWithGeekThreadPool(new Runnable() {
            @Override
            public void run() {
                PayReq request = new PayReq();
                // Every field comes from optString, so a missing key becomes an empty string
                // rather than an exception.
                request.appId = params.optString("appid");
                request.partnerId = params.optString("partnerid");
                request.prepayId = params.optString("prepayid");
                request.nonceStr = params.optString("noncestr");
                request.timeStamp = params.optString("timestamp");
                request.packageValue = params.optString("package");
                request.sign = params.optString("sign");
                mWeChatApi.sendReq(request);
            }
        });
    }
}
