/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.PaymentIntent
 * (Stripe's payment service, which no registry serves here): the fields that the plug-in reads.
 */
package com.stripe.stripeterminal.external.models;

import java.util.Map;

public class PaymentIntent {
    private final String id;
    private final long amount;
    private long amountCapturable;
    private long amountTip;
    private final long amountReceived;
    private String cancellationReason;
    /**
     * Capture and confirmation methods are fixed at automatic here, and livemode at false, whereas
     * Stripe's SDK takes them from the intent that Stripe returns.
     */
    private final String captureMethod = "automatic";
    private String clientSecret;
    private final String confirmationMethod = "automatic";
    private final long created;
    private final String currency;
    private String customer;
    private final String description;
    private String invoice;
    private String lastPaymentError;
    private final Boolean livemode = false;
    private Map<String, String> metadata;
    /**
     * Nothing here sets the payment method, metadata, tip or the other unmarked fields, so their
     * getters give null or zero, unlike Stripe's SDK, which fills them from Stripe's intent.
     */
    private PaymentMethod paymentMethod;
    private String paymentMethodId;
    private String receiptEmail;
    private String review;
    private final PaymentIntentStatus status;

    public PaymentIntent(String id, long amount, String currency, String description, long created,
                         PaymentIntentStatus status, long amountReceived) {
        this.id = id;
        this.amount = amount;
        this.currency = currency;
        this.description = description;
        this.created = created;
        this.status = status;
        this.amountReceived = amountReceived;
    }

    /** This intent moved on to another status. */
    public PaymentIntent with(PaymentIntentStatus status, long amountReceived) {
        return new PaymentIntent(id, amount, currency, description, created, status, amountReceived);
    }

    public String getId() { return id; }
    public long getAmount() { return amount; }
    public long getAmountCapturable() { return amountCapturable; }
    public long getAmountTip() { return amountTip; }
    public long getAmountReceived() { return amountReceived; }
    public String getCancellationReason() { return cancellationReason; }
    public String getCaptureMethod() { return captureMethod; }
    public String getClientSecret() { return clientSecret; }
    public String getConfirmationMethod() { return confirmationMethod; }
    public long getCreated() { return created; }
    public String getCurrency() { return currency; }
    public String getCustomer() { return customer; }
    public String getDescription() { return description; }
    public String getInvoice() { return invoice; }
    public String getLastPaymentError() { return lastPaymentError; }
    public Boolean getLivemode() { return livemode; }
    public Map<String, String> getMetadata() { return metadata; }
    public PaymentMethod getPaymentMethod() { return paymentMethod; }
    public String getPaymentMethodId() { return paymentMethodId; }
    public String getReceiptEmail() { return receiptEmail; }
    public String getReview() { return review; }
    public PaymentIntentStatus getStatus() { return status; }
}
