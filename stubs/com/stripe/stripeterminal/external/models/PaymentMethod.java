/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.PaymentMethod (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.models;

import java.util.Map;

public class PaymentMethod {
    private CardDetails cardDetails;
    private String customer;
    private String id;
    private Map<String, String> metadata;

    public CardDetails getCardDetails() {
        return cardDetails;
    }

    public String getCustomer() {
        return customer;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
