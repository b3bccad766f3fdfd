/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.CardInfo: reads the payment data's
 * paymentMethodData JSON.
 */
package com.google.android.gms.wallet;

import org.json.JSONObject;

/**
 * Reads a card's network and details from the payment method's info object, treating a missing
 * info as empty.
 */
public final class CardInfo {
    private final JSONObject method;

    CardInfo(JSONObject method) {
        this.method = method;
    }

    private JSONObject info() {
        JSONObject info = method.optJSONObject("info");
        return info == null ? new JSONObject() : info;
    }

    public String getCardNetwork() {
        return info().optString("cardNetwork", null);
    }

    public String getCardDescription() {
        return method.optString("description", null);
    }

    public String getCardDetails() {
        return info().optString("cardDetails", null);
    }
}
