/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.callable.ConnectionTokenProvider (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here): the app's source of connection tokens.
 */
package com.stripe.stripeterminal.external.callable;

public interface ConnectionTokenProvider {
    void fetchConnectionToken(ConnectionTokenCallback callback);
}
