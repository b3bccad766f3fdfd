/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.CardDetails (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here): the card that a reader read.
 */
package com.stripe.stripeterminal.external.models;

public class CardDetails {
    private String brand;
    private String country;
    private int expMonth;
    private int expYear;
    private String fingerprint;
    private String funding;
    private String last4;

    public String getBrand() {
        return brand;
    }

    public String getCountry() {
        return country;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getFunding() {
        return funding;
    }

    public String getLast4() {
        return last4;
    }
}
