/*
 * Starts WeChat payments for a JavaScript bridge and passes each result back as JSON to the
 * caller's callback. A "requestPay" message stores the caller's handler, saves the app id to
 * shared preferences, registers the app with WeChat and sends a PayReq from a pool thread. Results
 * come back either as a local ACTION_PAY broadcast, caught by the receiver that init registers, or
 * through the static wechatPayCallback. init must run before requestPay and destroy, because it
 * sets the activity, the preferences editor and the receiver they use.
 */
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
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付服务
 */

public class SdkWeChatPayService extends AbstractSdkService {

    private static final String TAG = "SdkWeChatPayService";

    /**
     * Replaced on every requestPay and read later by the pool task, so that task uses whichever
     * instance is current when it runs.
     */
    private IWXAPI mWeChatApi;
    Activity mActivity;
    public static final String ACTION_PAY = "action.pay";
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mReceiver;
    /**
     * Static, so it is shared by every instance and by wechatPayCallback, which has no instance to
     * use.
     */
    private static CallbackHandler payCallback;
    private SharedPreferences sharedPreferences;
    /**
     * Created in init; requestPay writes through it, so requestPay fails if init has not run.
     */
    private SharedPreferences.Editor editor;

    @Override
    public void stop(){

    }

    @Override
    public void destroy() {
        // Removes the receiver registered in init, so later ACTION_PAY broadcasts no longer reach
        // payCallback.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
        Log.d(TAG,"Cancel broadcast receiver");
        super.destroy();
    }

    @Override
    public String getJsName() {
        return "WeChatPayService";
    }

    @Override
    public void init(Intent config) {
        mActivity = activity;
        sharedPreferences = mActivity.getSharedPreferences("WeChatPayAppId.xml", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        //注册广播
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PAY);

        // Receives the local ACTION_PAY broadcast that carries the WeChat payment result back to
        // this service.
        // 接收支付结果广播，并回传给支付回调
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Intent:" + intent + ",intentGetAction:" + intent.getAction());
                if (intent.getAction().equals(SdkWeChatPayService.ACTION_PAY)) {
                    // Falls back to 100 when the broadcast carries no errCode extra.
                    int errCode = intent.getIntExtra("errCode", 100);
                    String errStr = intent.getStringExtra("errStr");
                    Log.d(TAG, "Receive broadcast:errCode:" + errCode + ",errStr:" + errStr);
                    // putOpt skips null values, so a broadcast with errCode 0 and no errStr yields
                    // {"errCode":0}.
                    JSONObject jo = new JSONObject();
                        try {
                            jo.putOpt("errCode", errCode);
                            jo.putOpt("errStr", errStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    if (TextUtils.isEmpty(errCode+"") && TextUtils.isEmpty(errStr)) {
                        try {
                            jo.putOpt("errCode", BaseResp.ErrCode.ERR_COMM);
                            jo.putOpt("errStr", "支付失败");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        payCallback.fail(jo);
                        Log.d(TAG,"Receive broadcast333:errCode:"+errCode+",errStr:"+errStr);
                    } else {
                        payCallback.success(jo);
                        Log.d(TAG,"Receive broadcast222:errCode:"+errCode+",errStr:"+errStr);
                    }
                }
            }
        };
        // 注册支付结果广播
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }

    /**
     * Reports a result directly, without a broadcast, to the handler saved by the latest
     * requestPay. That means it only works after a requestPay has set payCallback.
     */
    public static void wechatPayCallback(int errCode, String errStr) {
        Log.d(TAG, "errCode:" + errCode + ",errStr:" + errStr);
        JSONObject jo = new JSONObject();
        if (TextUtils.isEmpty(errCode+"") && TextUtils.isEmpty(errStr)) {
            try {
                jo.putOpt("errCode", BaseResp.ErrCode.ERR_COMM);
                jo.putOpt("errStr", "支付失败");
            }catch (JSONException e){
                e.printStackTrace();
            }
            payCallback.fail(jo);
        } else {
            try {
                // As in the receiver, a null errStr leaves the key out of the JSON.
                jo.putOpt("errCode", errCode);
                jo.putOpt("errStr", errStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            payCallback.success(jo);
        }
    }

    @Override
    public void handleMessage(String msgType, JSONObject info, CallbackHandler handler) {

        // Only "requestPay" is handled; any other message type does nothing, and its handler is
        // never called.
        switch(msgType) {
            case "requestPay":
                // The callback is kept in a static field, so the result broadcast goes to the
                // callback of the most recent requestPay call; a second request before the
                // first result arrives redirects that result to the newer caller.
                payCallback = handler;
                requestPay(info);
                break;
        }

    }

    public void requestPay(final JSONObject param) {

        Log.d(TAG, param+"");
        // Stores the app id under "mWeChatAppID" in WeChatPayAppId.xml, so code that handles the
        // WeChat result in a separate component can read it back. commit() writes it
        // synchronously, so it is on disk before the WeChat request starts.
        editor.putString("mWeChatAppID", param.optString("appid"));
        editor.commit();
        // optString returns "" for a missing "appid", so the preference, the API instance and the
        // request would all get an empty id.
        mWeChatApi = WXAPIFactory.createWXAPI(mActivity, param.optString("appid"));
        mWeChatApi.registerApp(param.optString("appid"));
        // The request is sent on a pool thread, not the caller's thread, and the result arrives
        // later through the broadcast or wechatPayCallback.
        GeekThreadPools.executeWithGeekThreadPool(new Runnable() {
            @Override
            public void run() {
                // Each field is copied from the lower-case key in the incoming JSON, such as
                // "prepayid" into prepayId. Any missing key becomes "".
                PayReq request = new PayReq();
                request.appId = param.optString("appid");
                request.partnerId = param.optString("partnerid");
                request.prepayId = param.optString("prepayid");
                request.nonceStr = param.optString("noncestr");
                request.timeStamp = param.optString("timestamp");
                request.packageValue = param.optString("package");
                request.sign = param.optString("sign");
                mWeChatApi.sendReq(request);
            }
        });
    }
}
