package com.elvovia.sdk.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.geek.thread.GeekThreadPools;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkWeChatPayService extends AbstractSdkService {
    private IWXAPI mWeChatApi;
    private BroadcastReceiver mReceiver;
    private CallbackHandler payCallback;
    Activity mActivity;
    public static final String ACTION_PAY = "action.pay";
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public String getJsName() {
        return "WeChatPayService";
    }

    @Override
    public void init(Intent intent) {
        mActivity = activity;
        sharedPreferences = mActivity.getSharedPreferences("WeChatPayAppId.xml", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PAY);
        // 接收支付结果广播，并回传给支付回调
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits actions to ACTION_PAY; the check keeps the receiver
                // from reporting unrelated intents if the filter is widened.
                if (intent.getAction().equals(ACTION_PAY)) {
                    int errCode = intent.getIntExtra("errCode", 100);
                    String errStr = intent.getStringExtra("errStr");
                    JSONObject jo = new JSONObject();
                    try {
                        jo.putOpt("errCode", errCode);
                        jo.putOpt("errStr", errStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Every payment result is reported through success, including failures and
                    // cancellations; the caller must inspect errCode, which is 100 when the
                    // broadcast carries no code.
                    payCallback.success(jo);
                }
            }
        };
        // 注册支付结果广播
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);

    }

    @Override
    public void stop() {
        // Unregisters the receiver from init so results stop reaching a stale callback after the
        // service stops.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
    }

    @Override
    public void handleMessage(String method, JSONObject params, CallbackHandler callback) {
        switch (method) {
            case "requestPay":
                // Only the most recent requestPay callback is kept, so a second request before the
                // first result arrives redirects that result to the newer caller.
                payCallback = callback;
                requestPay(params);
                break;
        }
    }

    public void requestPay(final JSONObject params) {
        // The app id is persisted before the payment request so code that handles the WeChat
        // result in a separate component can read it back from the "WeChatPayAppId.xml"
        // preferences under "mWeChatAppID".
        editor.putString("mWeChatAppID", params.optString("appid"));
        editor.commit();
        mWeChatApi = WXAPIFactory.createWXAPI(mActivity, params.optString("appid"));
        mWeChatApi.registerApp(params.optString("appid"));
        GeekThreadPools.executeWithGeekThreadPool(new Runnable() {
            @Override
            public void run() {
                PayReq request = new PayReq();
                request.appId = params.optString("appid");
                request.partnerId = params.optString("partnerid");
                request.prepayId = params.optString("prepayid");
                request.nonceStr = params.optString("noncestr");
                request.timeStamp = params.optString("timestamp");
                request.packageValue = params.optString("package");
                request.sign = params.optString("sign");
                // Parameter names such as "partnerid" and "noncestr" must match the server's
                // signed payload exactly, or the signature check fails.
                mWeChatApi.sendReq(request);
            }
        });
    }
}
