/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.IsReadyToPayRequest: the request JSON.
 */
package com.google.android.gms.wallet;

import org.json.JSONException;
import org.json.JSONObject;

public final class IsReadyToPayRequest {
    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    /** The request, or null when the text is not a JSON object. */
    public static IsReadyToPayRequest fromJson(String json) {
        try {
            return new IsReadyToPayRequest(new JSONObject(json).toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public String toJson() {
        return json;
    }
}
