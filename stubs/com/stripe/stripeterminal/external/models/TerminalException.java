/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.TerminalException (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.models;

public class TerminalException extends Exception {
    private final String errorCode;
    private final String errorMessage;

    public TerminalException(String errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "TerminalException(" + errorCode + "): " + errorMessage;
    }
}
