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

/**
 * 微信支付服务
 */

public class SdkWeChatPayService extends AbstractSdkService {

    private IWXAPI mWeChatApi;
    Activity mActivity;
    public static final String ACTION_PAY = "action.pay";
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mReceiver;
    private static CallbackHandler payCallback;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    public void stop(){

    }

    @Override
    public void destroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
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

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("SdkWeChatPayService", "Intent:" + intent + ",intentGetAction:" + intent.getAction());
                if (intent.getAction().equals(SdkWeChatPayService.ACTION_PAY)) {
                    int errCode = intent.getIntExtra("errCode", 100);
                    String errStr = intent.getStringExtra("errStr");
                    Log.d("SdkWeChatPayService", "Receive broadcast:errCode:" + errCode + ",errStr:" + errStr);
                    JSONObject jo = new JSONObject();
                        try {
                            jo.putOpt("errCode", errCode);
                            jo.putOpt("errStr", errStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    if (TextUtils.isEmpty(errCode+"") && TextUtils.isEmpty(errStr)) {
                        try {
                            jo.putOpt("errCode", -1);
                            jo.putOpt("errStr", "支付失败");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        payCallback.fail(jo);
                    } else {
                        payCallback.success(jo);
                    }
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }

    public static void wechatPayCallback(int errCode, String errStr) {
        Log.d("SdkWeChatPayService", "errCode:" + errCode + ",errStr:" + errStr);
        JSONObject jo = new JSONObject();
        if (TextUtils.isEmpty(errCode+"") && TextUtils.isEmpty(errStr)) {
            try {
                jo.putOpt("errCode", -1);
                jo.putOpt("errStr", "支付失败");
            }catch (JSONException e){
                e.printStackTrace();
            }
            payCallback.fail(jo);
        } else {
            try {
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

        switch(msgType) {
            case "requestPay":
                payCallback = handler;
                requestPay(info);
                break;
        }

    }

    public void requestPay(JSONObject param) {

        Log.d("SdkWeChatPayService", param+"");
        editor.putString("mWeChatAppID", param.optString("appid"));
        editor.commit();
        mWeChatApi = WXAPIFactory.createWXAPI(mActivity, param.optString("appid"));
        mWeChatApi.registerApp(param.optString("appid"));
        GeekThreadPools.executeWithGeekThreadPool(new Runnable() {
            @Override
            public void run() {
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
