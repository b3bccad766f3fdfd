/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.callable.ConnectionTokenCallback (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.ConnectionTokenException;

public interface ConnectionTokenCallback {
    void onSuccess(String token);

    void onFailure(ConnectionTokenException e);
}
