/*
 * Bridges JavaScript calls to a shared TapToPayByStripeImplementation and turns its listener
 * callbacks back into JavaScript events. load obtains the instance and registers this plugin as
 * its listener, and every other method relies on that having happened. Query methods resolve at
 * once with a result or status string. initialize and collectPayment resolve or reject from a
 * boolean, with failure details sent separately through the onTapToPayFailure event. stopReader
 * and disconnectReader settle the call later from a Terminal Callback, and the listener methods
 * convert Stripe Terminal models into JSObject payloads emitted as retained events.
 */
package com.elvovia.sdk.taptopaybystripe;

import androidx.annotation.NonNull;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.gson.Gson;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.models.CardDetails;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentMethod;
import com.stripe.stripeterminal.external.models.PaymentStatus;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.TerminalException;

import java.util.Iterator;
import java.util.Map;

@CapacitorPlugin(name = "TapToPayByStripe")
public class TapToPayByStripePlugin extends Plugin implements TapToPayByStripeImplementation.TapToPayByStripeListener {
    /**
     * Assigned only in load, and every plugin method dereferences it without a null check.
     */
    TapToPayByStripeImplementation tapToPayByStripeImplementation;

    @Override
    public void load() {
        super.load();
        tapToPayByStripeImplementation = TapToPayByStripeImplementation.getInstance(getContext(), getActivity());
        // Registering this plugin is what routes the implementation's failure, log, success and
        // status callbacks into emitEvents; the plain assignment replaces whatever listener the
        // shared instance held before.
        tapToPayByStripeImplementation.tapToPayByStripeListener = this;
    }
    
    @PluginMethod
    public void isAllPermissionsGranted(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("result", tapToPayByStripeImplementation.isAllPermissionsGranted());
        call.resolve(ret);
    }

    @PluginMethod
    public void isInitializedTerminal(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("result", tapToPayByStripeImplementation.isInitializedTerminal());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestAllPermissions(PluginCall call) {
        tapToPayByStripeImplementation.requestAllPermissions();
        call.resolve();
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        // url, storeId and sid have no defaults and are null when the JavaScript side omits them;
        // stationId alone falls back to an empty string.
        String url = call.getString("url");
        String storeId = call.getString("storeId");
        String sid = call.getString("sid");
        String stationId = call.getString("stationId", "");
        boolean res = tapToPayByStripeImplementation.initialize(url, storeId, sid, stationId);
        // A false result only rejects with a generic message, which points the caller to the
        // onTapToPayFailure event for the specific reason.
        if (res) {
            call.resolve();
        } else {
            call.reject("Something missing, Please check onTapToPayFailure");
        }
    }

    @PluginMethod
    public void collectPayment(PluginCall call) {
        // amount is a boxed Double, so it is null when omitted and is passed on unchanged; only
        // brandName has a default.
        Double amount = call.getDouble("amount");
        String currency = call.getString("currency");
        String brandName = call.getString("brandName", "Tap To Pay");
        boolean res = tapToPayByStripeImplementation.collectPayment(amount, currency, brandName);
        if (res) {
            call.resolve();
        } else {
            call.reject("Something missing, Please check onTapToPayFailure");
        }
    }

    @PluginMethod
    public void discoverReader(PluginCall call) {
        // Resolves as soon as the call returns, without waiting for any discovery outcome.
        tapToPayByStripeImplementation.discoverReader();
        call.resolve();
    }

    @PluginMethod
    public void stopReader(PluginCall call) {
        // The JavaScript call stays pending until the implementation invokes one of these
        // callbacks, and the TerminalException's toString becomes the rejection message.
        tapToPayByStripeImplementation.stopReader(new Callback() {
            @Override
            public void onSuccess() {
                call.resolve();
            }

            @Override
            public void onFailure(@NonNull TerminalException e) {
                call.reject(e.toString());
            }
        });
    }

    @PluginMethod
    public void disconnectReader(PluginCall call) {
        tapToPayByStripeImplementation.disconnectReader(new Callback() {
            @Override
            public void onSuccess() {
                call.resolve();
            }

            @Override
            public void onFailure(@NonNull TerminalException e) {
                call.reject(e.toString());
            }
        });
    }

    @PluginMethod
    public void verifyGpsEnabled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("result", tapToPayByStripeImplementation.verifyGpsEnabled());
        call.resolve(ret);
    }

    @PluginMethod
    public void getConnectionStatus(PluginCall call) {
        JSObject ret = new JSObject();
        // The implementation must return a non-null status here, since its toString name is what
        // is sent to JavaScript.
        ret.put("status", tapToPayByStripeImplementation.getConnectionStatus().toString());
        call.resolve(ret);
    }

    @PluginMethod
    public void getPaymentStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("status", tapToPayByStripeImplementation.getPaymentStatus().toString());
        call.resolve(ret);
    }

    private void emitEvents(String eventName, JSObject object) {
        // Passing true makes Capacitor retain the event when no listener is attached yet, so an
        // event fired before the JavaScript side subscribes is still delivered once it does.
        notifyListeners(eventName, object, true);
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
    }

    @Override
    public void onTapToPayFailure(String msgJson, TapToPayByStripeImplementation.TapToPayStatus type) {
        JSObject ret;
        // When msgJson parses as a JSON object its fields become top-level keys; otherwise the
        // payload starts empty. type and the raw msgJson string are then added, overwriting any
        // type or message key the JSON carried. Example: {"code":1} yields code 1, the type name,
        // and message {"code":1}.
        try {
            ret = new JSObject(msgJson);
        } catch (Exception e) {
            ret = new JSObject();
        }
        ret.put("type", type.toString());
        ret.put("message", msgJson);
        emitEvents("onTapToPayFailure", ret);
    }

    @Override
    public void onTapToPayLog(String msg) {
        JSObject ret = new JSObject();
        ret.put("message", msg);
        emitEvents("onTapToPayLog", ret);
    }

    /**
     * Copies each entry into a flat JSObject, casting keys to String and storing values as they
     * are. Null metadata gives an empty object, and an exception partway through keeps the entries
     * already copied.
     */
    private JSObject parseMetadata(Map metadata) {
        JSObject ret = new JSObject();
        if (metadata == null) {
            return ret;
        }
        try {
            Iterator it = metadata.keySet().iterator();
            while(it.hasNext()){
                String key = (String) it.next();
                ret.put(key, metadata.get(key));
            }
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Builds a hand-picked payload: card fields only when card details exist, then customer, id
     * and metadata. A null payment method yields an empty object rather than null, so the caller
     * always has an object to nest.
     */
    private JSObject parsePaymentMethod(PaymentMethod paymentMethod) {
        JSObject ret = new JSObject();
        if (paymentMethod == null) {
            return ret;
        }
        CardDetails cardDetails = paymentMethod.getCardDetails();
        if (cardDetails != null) {
            JSObject cardDetailsJs = new JSObject();
            String brand = cardDetails.getBrand();
            cardDetailsJs.put("brand", brand);
            String country = cardDetails.getCountry();
            cardDetailsJs.put("country", country);
            int expMonth = cardDetails.getExpMonth();
            cardDetailsJs.put("expMonth", expMonth);
            int expYear = cardDetails.getExpYear();
            cardDetailsJs.put("expYear", expYear);
            String fingerprint = cardDetails.getFingerprint();
            cardDetailsJs.put("fingerprint", fingerprint);
            String funding = cardDetails.getFunding();
            cardDetailsJs.put("funding", funding);
            String last4 = cardDetails.getLast4();
            cardDetailsJs.put("last4", last4);
            ret.put("cardDetails", cardDetailsJs);
        }
        String customer = paymentMethod.getCustomer();
        ret.put("customer", customer);
        String id = paymentMethod.getId();
        ret.put("id", id);
        JSObject metadata = parseMetadata(paymentMethod.getMetadata());
        ret.put("metadata", metadata);

        return ret;
    }

    /**
     * Fallback serialisation that copies selected PaymentIntent fields one by one.
     * lastPaymentError and status are added only when non-null because they go through toString,
     * while the other values are passed to put exactly as the getters return them.
     */
    private JSObject parsePaymentIntent(PaymentIntent paymentIntent) {
        JSObject ret = new JSObject();
        if (paymentIntent == null) {
            return ret;
        }
        long amount = paymentIntent.getAmount();
        ret.put("amount", amount);
        long amountCapturable = paymentIntent.getAmountCapturable();
        ret.put("amountCapturable", amountCapturable);
        long amountTip = paymentIntent.getAmountTip();
        ret.put("amountTip", amountTip);
        long amountReceived = paymentIntent.getAmountReceived();
        ret.put("amountReceived", amountReceived);
        String cancellationReason = paymentIntent.getCancellationReason();
        ret.put("cancellationReason", cancellationReason);
        String captureMethod = paymentIntent.getCaptureMethod();
        ret.put("captureMethod", captureMethod);
        String clientSecret = paymentIntent.getClientSecret();
        ret.put("clientSecret", clientSecret);
        String confirmationMethod = paymentIntent.getConfirmationMethod();
        ret.put("confirmationMethod", confirmationMethod);
        long created = paymentIntent.getCreated();
        ret.put("created", created);
        String currency = paymentIntent.getCurrency();
        ret.put("currency", currency);
        String customer = paymentIntent.getCustomer();
        ret.put("customer", customer);
        String description = paymentIntent.getDescription();
        ret.put("description", description);
        String id = paymentIntent.getId();
        ret.put("id", id);
        String invoice = paymentIntent.getInvoice();
        ret.put("invoice", invoice);
        if (paymentIntent.getLastPaymentError() != null) {
            String lastPaymentError = paymentIntent.getLastPaymentError().toString();
            ret.put("lastPaymentError", lastPaymentError);
        }
        Boolean livemode = paymentIntent.getLivemode();
        ret.put("livemode", livemode);
        Map metadata = paymentIntent.getMetadata();
        ret.put("metadata", parseMetadata(metadata));
        JSObject paymentMethod = parsePaymentMethod(paymentIntent.getPaymentMethod());
        ret.put("paymentMethod", paymentMethod);
        String paymentMethodId = paymentIntent.getPaymentMethodId();
        ret.put("paymentMethodId", paymentMethodId);
        String receiptEmail = paymentIntent.getReceiptEmail();
        ret.put("receiptEmail", receiptEmail);
        String review = paymentIntent.getReview();
        ret.put("review", review);
        if (paymentIntent.getStatus() != null) {
            String status = paymentIntent.getStatus().toString();
            ret.put("status", status);
        }
        return ret;
    }

    @Override
    public void onTapToPaySuccess(PaymentIntent paymentIntent) {
        JSObject ret;
        // Gson reflection is tried first so the payload mirrors every PaymentIntent field; if
        // serialisation or parsing throws, parsePaymentIntent builds the smaller payload instead.
        // A null intent makes Gson produce the text null, which JSObject cannot parse as an
        // object, so the fallback runs and an empty object is emitted.
        try {
            Gson gson = new Gson();
            ret = new JSObject(gson.toJson(paymentIntent));
        } catch (Exception e) {
            ret = parsePaymentIntent(paymentIntent);
        }
        emitEvents("onTapToPaySuccess", ret);
    }

    @Override
    public void onTapToPayDiscoverSuccess() {
        emitEvents("onTapToPayDiscoverSuccess", new JSObject());
    }

    @Override
    public void onTapToPayConnectionStatusChange(ConnectionStatus status) {
        JSObject ret = new JSObject();
        // The enum's name string is sent as status.
        ret.put("status", status.toString());
        emitEvents("onTapToPayConnectionStatusChange", ret);
    }

    @Override
    public void onTapToPayUnexpectedReaderDisconnect(Reader reader) {
        // The Reader argument is not forwarded, so this event's payload is always empty.
        emitEvents("onTapToPayUnexpectedReaderDisconnect", new JSObject());
    }

    @Override
    public void onTapToPayPaymentStatusChange(PaymentStatus status) {
        JSObject ret = new JSObject();
        ret.put("status", status.toString());
        emitEvents("onTapToPayPaymentStatusChange", ret);
    }
}
