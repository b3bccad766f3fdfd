/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.callable.DiscoveryListener (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.Reader;

import java.util.List;

public interface DiscoveryListener {
    void onUpdateDiscoveredReaders(List<Reader> readers);
}
