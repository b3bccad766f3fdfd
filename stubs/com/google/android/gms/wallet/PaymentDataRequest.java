/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.PaymentDataRequest: the request JSON.
 */
package com.google.android.gms.wallet;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentDataRequest {
    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    /** The request, or null when the text is not a JSON object. */
    public static PaymentDataRequest fromJson(String json) {
        try {
            return new PaymentDataRequest(new JSONObject(json).toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public String toJson() {
        return json;
    }
}
