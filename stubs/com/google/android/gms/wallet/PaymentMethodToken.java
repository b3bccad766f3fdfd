/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.PaymentMethodToken: reads the payment
 * data's tokenizationData JSON.
 */
package com.google.android.gms.wallet;

import org.json.JSONObject;

public final class PaymentMethodToken {
    private final JSONObject tokenization;

    PaymentMethodToken(JSONObject tokenization) {
        this.tokenization = tokenization;
    }

    public String getToken() {
        return tokenization.optString("token", null);
    }

    /** 1 for a PAYMENT_GATEWAY token, 3 for DIRECT. */
    public int getPaymentMethodTokenizationType() {
        return "PAYMENT_GATEWAY".equals(tokenization.optString("type")) ? 1 : 3;
    }
}
