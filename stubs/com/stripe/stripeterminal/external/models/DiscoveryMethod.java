/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.DiscoveryMethod (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.models;

public enum DiscoveryMethod {
    LOCAL_MOBILE
}
