/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.log.LogLevel (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.log;

public enum LogLevel {
    NONE,
    VERBOSE
}
