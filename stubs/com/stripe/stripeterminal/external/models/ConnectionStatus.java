/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.ConnectionStatus (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.models;

public enum ConnectionStatus {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED
}
