/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.callable.ReaderCallback (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.TerminalException;

public interface ReaderCallback {
    void onSuccess(Reader reader);

    void onFailure(TerminalException e);
}
