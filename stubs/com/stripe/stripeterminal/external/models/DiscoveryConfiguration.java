/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.DiscoveryConfiguration (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.models;

public class DiscoveryConfiguration {
    private final String location;

    public DiscoveryConfiguration(int timeout, DiscoveryMethod discoveryMethod, boolean simulated, String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
