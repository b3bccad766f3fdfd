/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.PaymentData: the payment data JSON that
 * the payment sheet's result carries; the getters read that JSON.
 */
package com.google.android.gms.wallet;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one parsed payment data JSON object, giving null for a missing intent, extra or unparsable
 * text; token and card getters read through its paymentMethodData.
 */
public final class PaymentData {
    /** The sheet's OK result carries the payment data JSON under this extra. */
    public static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";
    private final JSONObject json;

    private PaymentData(JSONObject json) {
        this.json = json;
    }

    public static PaymentData getFromIntent(Intent data) {
        String text = data == null ? null : data.getStringExtra(EXTRA_PAYMENT_DATA);
        try {
            return text == null ? null : new PaymentData(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    public String toJson() {
        return json.toString();
    }

    private JSONObject methodData() {
        return json.optJSONObject("paymentMethodData");
    }

    public String getEmail() {
        return json.optString("email", null);
    }

    public String getGoogleTransactionId() {
        return json.optString("googleTransactionId", null);
    }

    public PaymentMethodToken getPaymentMethodToken() {
        JSONObject method = methodData();
        JSONObject tokenization = method == null ? null : method.optJSONObject("tokenizationData");
        return tokenization == null ? null : new PaymentMethodToken(tokenization);
    }

    public CardInfo getCardInfo() {
        JSONObject method = methodData();
        return method == null ? null : new CardInfo(method);
    }

    public Bundle getExtraData() {
        return null;
    }
}
