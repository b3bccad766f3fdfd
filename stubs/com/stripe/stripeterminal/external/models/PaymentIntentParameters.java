/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.PaymentIntentParameters (the phone's Tap to Pay reader and Stripe's payment
 * service, which no registry serves here).
 */
package com.stripe.stripeterminal.external.models;

public class PaymentIntentParameters {
    private final long amount;
    private final String currency;
    private final String description;

    private PaymentIntentParameters(Builder builder) {
        this.amount = builder.amount;
        this.currency = builder.currency;
        this.description = builder.description;
    }

    public long getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public static class Builder {
        private long amount;
        private String currency;
        private String description;

        public Builder setAmount(long amount) {
            this.amount = amount;
            return this;
        }

        public Builder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public PaymentIntentParameters build() {
            return new PaymentIntentParameters(this);
        }
    }
}
