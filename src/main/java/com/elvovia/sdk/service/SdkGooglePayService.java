/*
 * Connects JavaScript messages from a web view to the Google Pay API. handleMessage routes each
 * action to a method. checkNativeGooglePay asks the payments client whether the user can pay with
 * the page's allowed methods and caches the answer in payable. requestPay stores the callback,
 * checks that flag and the amount, and then has requestPayment launch the payment sheet through
 * AutoResolveHelper. The later onActivityResult call answers that stored callback with the payment
 * method data or a status object. init must run first because it creates the payments client, and
 * a true readiness check must come before any payment request can proceed.
 */
package com.elvovia.sdk.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.elvovia.sdk.service.utility.GooglePay;
import com.elvovia.sdk.service.utility.PaymentsUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardInfo;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkGooglePayService extends AbstractSdkService {
    private static String TAG="SdkGooglePayService";
    private View mGooglePayButton;
    private Context mContext;
    private Activity mActivity;
    private PaymentsClient mPaymentsClient;
    private WebView mWebview;
    /**
     * Callback of the payment request in flight. requestPay sets it, and handleFail or
     * handlePaymentSuccess reads it and then sets it to null.
     */
    private CallbackHandler payCb;
    /**
     * Cached readiness flag. It starts false, checkNativeGooglePay or checkIsReadyToPay set it,
     * and requestPay and isPayable read it.
     */
    private boolean payable;
    /**
     * Arbitrarily-picked constant integer you define to track a request for payment data activity.
     */
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 42;

    @Override
    public void init(Intent intent) {
        // The context and activity come from the same activity and webview values that are not
        // declared in this class. The activity hosts the payment sheet and receives its result.
        this.mContext = activity;
        this.mActivity = activity;
        this.mWebview = webview;
        // Initialize a Google Pay API client for an environment suitable for testing.
        mPaymentsClient = Wallet.getPaymentsClient(mActivity,
                new Wallet.WalletOptions.Builder()
                        .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
                        .build());

        // TAG is static, so the suffix is added once for each init call and affects all instances.
        TAG+="_TEST";
        Log.d(TAG,"google pay init");
    }



    private void possiblyShowGooglePayButton() {
    }

    public void requestPayment(String gateway, String merchantId, double total,
                               String currency, JSONArray allowedPaymentMethods) {
        // The GooglePay helper assembles the request JSON. The parsed request is then launched
        // with the result code from getIntentCode, and the outcome arrives through
        // onActivityResult.
        JSONObject paymentDataRequestJson = GooglePay.getPaymentDataRequest(gateway, merchantId, total, currency, allowedPaymentMethods);
        // A null request JSON, or a null parsed request below, answers the stored payCb as failed.
        if (paymentDataRequestJson == null) {
            handleFail("failed", CommonStatusCodes.DEVELOPER_ERROR);
            return;
        }

        PaymentDataRequest request =
                PaymentDataRequest.fromJson(paymentDataRequestJson.toString());

        // Since loadPaymentData may show the UI asking the user to select a payment method, we use
        // AutoResolveHelper to wait for the user interacting with it. Once completed,
        // onActivityResult will be called with the result.
        if (request != null) {
            AutoResolveHelper.resolveTask(mPaymentsClient.loadPaymentData(request), mActivity, getIntentCode());
        } else {
            handleFail("failed", CommonStatusCodes.DEVELOPER_ERROR);
        }
    }
    @Override
    public void handleMessage(String action, JSONObject data, CallbackHandler cb) {
        // "requestPay" and "makePaymentRequest" are aliases. "getPreference" and any unlisted
        // action do nothing, so their callback is never answered.
        switch (action) {
            case "requestPay":
            case "makePaymentRequest":
                this.requestPay(data,cb);
                break;
            case "checkNativeGooglePay":
                this.checkNativeGooglePay(data,cb);
                break;
            case "isPayable":
                this.isPayable(cb);
                break;
            case "getPreference":
                break;
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public String getJsName() {
        return "GooglePayService";
    }

    /**
     * Reports the cached flag without querying Google Pay, so it reads false until a readiness
     * check has stored true.
     */
    public void isPayable(CallbackHandler cb) {
        Log.d(TAG,"payable:"+payable);
        JSONObject jo = new JSONObject();
        try {
            jo.put("payable",payable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException the object is still sent, without the "payable" key.
        cb.success(jo);
    }

    public void requestPay(JSONObject data, CallbackHandler cb) {
        payCb = cb;
        // payable stays false until checkNativeGooglePay succeeds with true, so a request made
        // before that check fails at once.
        if(!payable) {
            // The failure is sent to the callback just stored, e.g.
            // {"status":"failed","code":DEVELOPER_ERROR}.
            handleFail("failed", CommonStatusCodes.DEVELOPER_ERROR);
            return;
        }
        // Missing fields fall back to a total of 1, an empty merchant id, the "mpgs" gateway and
        // HKD. A total of zero or less fails at once.
        double total = data.optDouble("total",1);
        String merchantId = data.optString("merchantId","");
        String gateway = data.optString("gateway","mpgs");
        String currency = data.optString("currency","HKD");
        JSONArray allowedPaymentMethods = data.optJSONArray("allowedPaymentMethods");
        Log.d(TAG,"google requestPay");
        // For example, a total of -5 or 0 fails here with the same developer-error code, while an
        // absent total becomes 1 and goes on to be charged.
        if(total > 0) {

            Log.d(TAG,"charging: "+total);
            requestPayment(gateway,merchantId,total,currency,allowedPaymentMethods);
        } else {
            handleFail("failed", CommonStatusCodes.DEVELOPER_ERROR);
        }
    }

    public void checkNativeGooglePay(JSONObject data, CallbackHandler cb) {
        // A missing allowedPaymentMethods key gives null, which is passed on to the helper
        // unchanged.
        JSONArray allowedPaymentMethods = data.optJSONArray("allowedPaymentMethods");
        Log.d(TAG,"google requestPay");
        JSONObject isReadyToPayJson = GooglePay.getIsReadyToPayRequest(allowedPaymentMethods);
        // A failure here answers cb with null and leaves payable unchanged.
        if (isReadyToPayJson == null) {
            cb.fail(null);
            return;
        }
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
        if(request == null) {
            cb.fail(null);
            return;
        }

        // The readiness check runs asynchronously, so cb is answered, and payable updated, only
        // when the task completes.
        Task<Boolean> task = mPaymentsClient.isReadyToPay(request);
        task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
            public void onComplete(@NonNull Task<Boolean> task) {
                try {
                    // getResult rethrows the task's ApiException if the check failed. In that case
                    // cb.fail(null) is called and payable keeps its previous value.
                    Boolean result = task.getResult(ApiException.class);
                    payable = result;

                    JSONObject temp = new JSONObject();
                    try {
                        temp.put("result", result);
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    // The page receives {"result":true} or {"result":false}, matching the value
                    // now cached in payable.
                    cb.success(temp);
                } catch (ApiException exception) {
                    cb.fail(null);

                }
            }
        });
    }

    private void checkIsReadyToPay() {
        // Uses the PaymentsUtil request rather than page-supplied payment methods. Unlike
        // checkNativeGooglePay, a failed check sets payable to false.
        PaymentsUtil.isReadyToPay(mPaymentsClient).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            public void onComplete(Task<Boolean> task) {
                try {
                    payable = task.getResult(ApiException.class);
                    Log.d(TAG,"google pay enabled:"+payable);
                } catch (ApiException exception) {
                    Log.d(TAG,"isReadyToPay failed:"+exception);
                    payable = false;
                }
            }
        });
    }



    /**
     * Only result codes are examined, never requestCode, so any activity result routed here is
     * treated as a payment result. Always returns true, including for unknown result codes and for
     * a result with no pending request, which are ignored.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The intent is logged before payCb is checked, so results that arrive with no pending
        // request are still logged.
        Log.d(TAG,"pay result:"+intentToString(data));
        if (payCb == null) {
            return true;
        }
        switch(resultCode) {
            // A successful sheet returns the selected payment in the intent, and
            // PaymentData.getFromIntent extracts it.
            case Activity.RESULT_OK: {
                PaymentData paymentData = PaymentData.getFromIntent(data);
                Log.d(TAG,"pay success");
                handlePaymentSuccess(paymentData);
                break;
            }
            case Activity.RESULT_CANCELED: {
                Log.d(TAG,"pay cancelled");
                // A user cancellation is reported with code 0, giving
                // {"status":"cancelled","code":0}.
                handleFail("cancelled",0);
                break;
            }
            case AutoResolveHelper.RESULT_ERROR: {
                // On an error result the status code carried by the intent is passed to the page.
                Status status = AutoResolveHelper.getStatusFromIntent(data);
                int statusCode = status.getStatusCode();
                Log.d(TAG,"pay failed:"+statusCode);
                handleFail("failed",statusCode);
                break;
            }
            default: {
                // Do nothing.
            }
        }
        return true;
    }

    private void handleFail(String status, int code) {
        JSONObject jo=new JSONObject();
        try {
            // putOpt leaves out a null status; the int code is always added.
            jo.putOpt("status",status);
            jo.putOpt("code",code);
        } catch (JSONException e) {
        }
        // requestPay stored payCb earlier; a result with no pending request is dropped in
        // onActivityResult. Clearing it afterwards means each request is answered once.
        this.payCb.fail(jo);
        this.payCb=null;
    }

    private void handlePaymentSuccess(PaymentData paymentData) {
        paymentData.getPaymentMethodToken();
        // The full PaymentData JSON is parsed, and only its "paymentMethodData" object is returned
        // to the page.
        final String res = paymentData.toJson();
        try {
            JSONObject jsonObject = new JSONObject(res);
            // getJSONObject throws if "paymentMethodData" is absent; the catch then only prints
            // the trace and payCb stays set.
            JSONObject pmd = jsonObject.getJSONObject("paymentMethodData");
            // quote turns the object into a JSON string literal, so the callback gets text such as
            // "{\"type\":\"CARD\"}" rather than a nested object.
            String result = JSONObject.quote(pmd.toString());
            Log.d(TAG,"result:"+result);
            this.payCb.success(result);
            this.payCb=null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Summarises PaymentData as JSON: email, transaction id, token, card and extras. putOpt leaves
     * out any null value.
     */
    private JSONObject toJo(PaymentData pd) {
        JSONObject jo =null;
        try {
             jo = new JSONObject();
            String email = pd.getEmail();
            jo.putOpt("email", email);

            String googleTransactionId = pd.getGoogleTransactionId();
            jo.putOpt("googleTransactionId", googleTransactionId);

            PaymentMethodToken token = pd.getPaymentMethodToken();
            if(token != null) {
                JSONObject tokenJo = new JSONObject();
                // The nested object is attached before being filled; the later puts on tokenJo
                // still show up in jo because the same object is referenced.
                jo.putOpt("token", tokenJo);
                String th = token.getToken();
                int type = token.getPaymentMethodTokenizationType();
                tokenJo.putOpt("token", th);
                // type is the int tokenization type reported by PaymentMethodToken.
                tokenJo.putOpt("type", type);
            }

            CardInfo info = pd.getCardInfo();
            if(info !=null) {
                JSONObject cardJo = new JSONObject();
                jo.putOpt("card", cardJo);
                String network = info.getCardNetwork();
                String desc = info.getCardDescription();
                String details= info.getCardDetails();
                cardJo.putOpt("network",network);
                cardJo.putOpt("description",desc);
                cardJo.putOpt("details",details);
            }
            Bundle extras = pd.getExtraData();
            if(extras != null) {
                JSONObject extraJo = new JSONObject();
                jo.putOpt("extra",extraJo);
                // Each Bundle value is stored as-is under its key, so the JSON form depends on the
                // value's own type.
                for(String key : extras.keySet()) {
                    extraJo.putOpt(key,extras.get(key));
                }
            }
        } catch (JSONException jsonException) {

        }
        // A JSONException partway through returns the partly filled object rather than null.
        return jo;
    }

}
