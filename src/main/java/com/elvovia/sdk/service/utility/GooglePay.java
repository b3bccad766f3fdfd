package com.elvovia.sdk.service.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Builds the Google Pay API (version 2.0) request JSON.
 */
public class GooglePay {

    private static JSONObject getBaseRequest() throws JSONException {
        return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
    }

    private static JSONObject getCardPaymentMethod() throws JSONException {
        JSONObject parameters = new JSONObject()
                .put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                .put("allowedCardNetworks", new JSONArray().put("AMEX").put("DISCOVER").put("JCB")
                        .put("MASTERCARD").put("VISA"));
        return new JSONObject().put("type", "CARD").put("parameters", parameters);
    }

    private static JSONArray orCard(JSONArray allowedPaymentMethods, JSONObject card) {
        if (allowedPaymentMethods != null && allowedPaymentMethods.length() > 0) {
            return allowedPaymentMethods;
        }
        return new JSONArray().put(card);
    }

    /** The isReadyToPay request; without allowed payment methods, a card method. Null if it cannot be built. */
    public static JSONObject getIsReadyToPayRequest(JSONArray allowedPaymentMethods) {
        try {
            return getBaseRequest().put("allowedPaymentMethods", orCard(allowedPaymentMethods, getCardPaymentMethod()));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The payment data request; without allowed payment methods, a card method. Each method without
     * its own tokenization is tokenized by the given gateway for the given gateway merchant id.
     * Null if it cannot be built.
     */
    public static JSONObject getPaymentDataRequest(String gateway, String merchantId, double total,
                                                   String currency, JSONArray allowedPaymentMethods) {
        try {
            JSONObject tokenization = new JSONObject().put("type", "PAYMENT_GATEWAY").put("parameters",
                    new JSONObject().put("gateway", gateway).put("gatewayMerchantId", merchantId));
            JSONArray methods = orCard(allowedPaymentMethods, getCardPaymentMethod());
            for (int i = 0; i < methods.length(); i++) {
                JSONObject method = methods.getJSONObject(i);
                if (!method.has("tokenizationSpecification")) {
                    method.put("tokenizationSpecification", tokenization);
                }
            }
            JSONObject transactionInfo = new JSONObject()
                    .put("totalPrice", String.format(Locale.ROOT, "%.2f", total))
                    .put("totalPriceStatus", "FINAL")
                    .put("currencyCode", currency);
            return getBaseRequest()
                    .put("allowedPaymentMethods", methods)
                    .put("transactionInfo", transactionInfo);
        } catch (JSONException e) {
            return null;
        }
    }
}
