/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.PaymentIntentStatus (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.models;

public enum PaymentIntentStatus {
    REQUIRES_PAYMENT_METHOD,
    REQUIRES_CONFIRMATION,
    SUCCEEDED
}
