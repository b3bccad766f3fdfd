/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.Reader (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here): the phone's own local-mobile reader.
 */
package com.stripe.stripeterminal.external.models;

public class Reader {
    private final String locationId;

    public Reader(String locationId) {
        this.locationId = locationId;
    }
}
