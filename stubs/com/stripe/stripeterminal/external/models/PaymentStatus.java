/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.PaymentStatus (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.models;

public enum PaymentStatus {
    NOT_READY,
    READY,
    WAITING_FOR_INPUT,
    PROCESSING
}
