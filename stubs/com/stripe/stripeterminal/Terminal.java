/*
 * Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.Terminal: the phone's Tap to Pay
 * reader (a device) and Stripe's payment service, which no registry serves here. It keeps the token
 * provider and listener; discovery fetches a connection token and then reports the phone's own
 * reader; payments go from created through collected to succeeded without a card or a server.
 * Callbacks arrive on the main thread.
 */
package com.stripe.stripeterminal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.callable.DiscoveryListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentIntentParameters;
import com.stripe.stripeterminal.external.models.PaymentIntentStatus;
import com.stripe.stripeterminal.external.models.PaymentStatus;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.log.LogLevel;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Terminal {
    private static Terminal instance;

    private final ConnectionTokenProvider tokenProvider;
    private final TerminalListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private ConnectionStatus connectionStatus = ConnectionStatus.NOT_CONNECTED;
    private PaymentStatus paymentStatus = PaymentStatus.NOT_READY;
    private int intents;

    private Terminal(ConnectionTokenProvider tokenProvider, TerminalListener listener) {
        this.tokenProvider = tokenProvider;
        this.listener = listener;
    }

    /**
     * The context and log level are ignored here, while Stripe's SDK uses the log level to set how
     * much it logs.
     */
    public static synchronized void initTerminal(Context context, LogLevel logLevel,
                                                 ConnectionTokenProvider tokenProvider,
                                                 TerminalListener listener) throws TerminalException {
        if (instance != null) {
            throw new TerminalException("TERMINAL_ALREADY_INITIALIZED", "Terminal is already initialized", null);
        }
        instance = new Terminal(tokenProvider, listener);
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized Terminal getInstance() {
        if (instance == null) {
            throw new IllegalStateException("initTerminal must be called before getInstance");
        }
        return instance;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    private void setConnectionStatus(ConnectionStatus status) {
        connectionStatus = status;
        listener.onConnectionStatusChange(status);
    }

    private void setPaymentStatus(PaymentStatus status) {
        paymentStatus = status;
        listener.onPaymentStatusChange(status);
    }

    /** Fetches a connection token, then reports the phone's reader for the configuration's location. */
    public Cancelable discoverReaders(DiscoveryConfiguration config, DiscoveryListener discoveryListener,
                                      Callback callback) {
        AtomicBoolean canceled = new AtomicBoolean();
        tokenProvider.fetchConnectionToken(new ConnectionTokenCallback() {
            @Override
            public void onSuccess(String token) {
                mainThread.post(() -> {
                    if (!canceled.get()) {
                        discoveryListener.onUpdateDiscoveredReaders(Collections.singletonList(new Reader(config.getLocation())));
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onFailure(ConnectionTokenException e) {
                mainThread.post(() -> callback.onFailure(
                        new TerminalException("CONNECTION_TOKEN_PROVIDER_ERROR", e.getMessage(), e)));
            }
        });
        return cancelCallback -> {
            canceled.set(true);
            cancelCallback.onSuccess();
        };
    }

    /**
     * This stub connects at once, skips the CONNECTING status, ignores the configuration and never
     * fails, whereas Stripe's SDK connects asynchronously and can report a failure.
     */
    public void connectLocalMobileReader(Reader reader,
                                         ConnectionConfiguration.LocalMobileConnectionConfiguration config,
                                         ReaderCallback callback) {
        setConnectionStatus(ConnectionStatus.CONNECTED);
        setPaymentStatus(PaymentStatus.READY);
        callback.onSuccess(reader);
    }

    public void disconnectReader(Callback callback) {
        setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
        setPaymentStatus(PaymentStatus.NOT_READY);
        callback.onSuccess();
    }

    /**
     * The intent is made locally with ids pi_1, pi_2 and so on from a counter on this instance,
     * while Stripe's SDK creates the intent through Stripe's API.
     */
    public void createPaymentIntent(PaymentIntentParameters params, PaymentIntentCallback callback) {
        callback.onSuccess(new PaymentIntent("pi_" + (++intents), params.getAmount(), params.getCurrency(),
                params.getDescription(), System.currentTimeMillis() / 1000,
                PaymentIntentStatus.REQUIRES_PAYMENT_METHOD, 0));
    }

    public void collectPaymentMethod(PaymentIntent paymentIntent, PaymentIntentCallback callback) {
        if (connectionStatus != ConnectionStatus.CONNECTED) {
            callback.onFailure(new TerminalException("NOT_CONNECTED_TO_READER", "No reader is connected", null));
            return;
        }
        setPaymentStatus(PaymentStatus.WAITING_FOR_INPUT);
        callback.onSuccess(paymentIntent.with(PaymentIntentStatus.REQUIRES_CONFIRMATION, 0));
    }

    /**
     * This stub always succeeds with the full amount received and checks no connection, unlike
     * Stripe's SDK, which confirms the payment with Stripe and can be declined.
     */
    public void processPayment(PaymentIntent paymentIntent, PaymentIntentCallback callback) {
        setPaymentStatus(PaymentStatus.PROCESSING);
        PaymentIntent succeeded = paymentIntent.with(PaymentIntentStatus.SUCCEEDED, paymentIntent.getAmount());
        setPaymentStatus(PaymentStatus.READY);
        callback.onSuccess(succeeded);
    }
}
