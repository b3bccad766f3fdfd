/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.callable.Cancelable (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.callable;

public interface Cancelable {
    void cancel(Callback callback);
}
