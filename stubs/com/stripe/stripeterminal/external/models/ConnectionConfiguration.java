/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.ConnectionConfiguration (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.models;

public abstract class ConnectionConfiguration {
    private final String locationId;

    ConnectionConfiguration(String locationId) {
        this.locationId = locationId;
    }

    public static class LocalMobileConnectionConfiguration extends ConnectionConfiguration {
        public LocalMobileConnectionConfiguration(String locationId) {
            super(locationId);
        }
    }
}
