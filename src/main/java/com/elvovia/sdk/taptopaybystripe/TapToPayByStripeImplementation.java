/*
 * Wraps the Stripe Terminal SDK so a host screen can take Tap to Pay card payments on the phone
 * itself, reporting every outcome through one listener. A caller gets the shared instance, then
 * calls initialize, which checks its inputs, GPS and permissions, sets up the Terminal with a
 * TokenProvider and starts reader discovery. Discovery connects to the first local-mobile reader
 * it finds, and the shared hasReader flag then opens collectPayment. That method runs create,
 * collect and process for a payment intent in sequence. Terminal events arriving through
 * TerminalListener keep hasReader in step and are forwarded to the listener.
 */
package com.elvovia.sdk.taptopaybystripe;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.DiscoveryListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.DiscoveryMethod;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentIntentParameters;
import com.stripe.stripeterminal.external.models.PaymentStatus;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.log.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single process-wide instance is registered as the Terminal's listener, so connection and
 * payment events from the SDK land here and are relayed onward.
 */
public class TapToPayByStripeImplementation implements TerminalListener {
    /**
     * Created lazily by getInstance; each call hands it the caller's Context and Activity, so a
     * recreated host screen replaces the one before it.
     */
    private static TapToPayByStripeImplementation instance = null;

    /**
     * Callbacks for the host. Failure messages arrive as JSON text, either a map built by
     * genMsgString or a TerminalException serialized with Gson, together with the stage that
     * failed.
     */
    public interface TapToPayByStripeListener {
        void onTapToPaySuccess(PaymentIntent intent);

        void onTapToPayFailure(String msgJson, TapToPayStatus code);

        void onTapToPayLog(String msg);

        void onTapToPayDiscoverSuccess();

        void onTapToPayConnectionStatusChange(ConnectionStatus status);

        void onTapToPayUnexpectedReaderDisconnect(Reader reader);

        void onTapToPayPaymentStatusChange(PaymentStatus status);
    }

    /**
     * May stay null; every relay below checks for null, so events are silently dropped until a
     * listener is set.
     */
    public TapToPayByStripeListener tapToPayByStripeListener;

    /**
     * Tells which stage produced a failure: setup checks, reader discovery or connection, or
     * payment collection.
     */
    public static enum TapToPayStatus {
        Initialize,
        DiscoverError,
        CollectError,
    }

    /**
     * These wrappers keep SDK callbacks from failing when no listener has been set.
     */
    private void callListenerSuccess(PaymentIntent intent) {
        if (tapToPayByStripeListener != null) {
            tapToPayByStripeListener.onTapToPaySuccess(intent);
        }
    }

    private void callListenerFailure(String msgJson, TapToPayStatus code) {
        if (tapToPayByStripeListener != null) {
            tapToPayByStripeListener.onTapToPayFailure(msgJson, code);
        }
    }

    private void callListenerLog(String msg) {
        if (tapToPayByStripeListener != null) {
            tapToPayByStripeListener.onTapToPayLog(msg);
        }
    }

    private void callListenerDiscoverSuccess() {
        if (tapToPayByStripeListener != null) {
            tapToPayByStripeListener.onTapToPayDiscoverSuccess();
        }
    }

    private TapToPayByStripeImplementation() {

    }

    /**
     * Only getInstance calls this, which is how the context and activity used for permissions, the
     * UI thread and system services get set.
     */
    private TapToPayByStripeImplementation(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized TapToPayByStripeImplementation getInstance(Context context, Activity activity) {
        if (instance == null) {
            instance = new TapToPayByStripeImplementation(context, activity);
        } else {
            instance.context = context;
            instance.activity = activity;
        }
        return instance;
    }

    /**
     * Every log line goes both to logcat and to the listener, so the host can display the same
     * trace.
     */
    private void log(String msg) {
        Log.i("TapToPay", msg);
        callListenerLog(msg);
    }

    private boolean stringIsEmpty(String string) {
        if (null == string || string.isEmpty() == true) {
            return true;
        }
        return false;
    }


    /**
     * Request codes handed to ActivityCompat.requestPermissions; the host's permission-result
     * handler can tell the Bluetooth request from the location request by them.
     */
    public static int REQUEST_CODE_LOCATION = 1023;
    public static int REQUEST_CODE_BLUETOOTH = 1024;
    private Context context;
    private Activity activity;
    /**
     * Handle for an active discovery, kept so stopReader can cancel it; it is null when no
     * discovery has been started or after a cancel finishes.
     */
    private Cancelable discoveryCancelable = null;
    /**
     * Built in initTerminal; discovery and connection read its terminalLocation, so discovery must
     * not run before initTerminal has succeeded.
     */
    private TokenProvider tokenProvider;

    /**
     * True only while a reader is believed connected. Connect success and CONNECTED status set it;
     * connect failure, any other status and unexpected disconnects clear it. collectPayment
     * refuses to start while it is false.
     */
    public boolean hasReader = false;

    /**
     * True while a connection to a discovered reader is under way; further discovery updates are
     * ignored until it succeeds or fails.
     */
    private boolean connecting = false;

    private Boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 31 the Bluetooth runtime permissions do not exist, so only fine location is
     * requested.
     */
    private void requestPermissionsIfNecessarySdkBelow31() {
        if (!isGranted(ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    /**
     * Collects the missing permissions into two groups and sends up to two separate requests,
     * Bluetooth first with REQUEST_CODE_BLUETOOTH, then location with REQUEST_CODE_LOCATION. When
     * nothing is missing, no request is made.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private void requestPermissionsIfNecessarySdk31() {

        List<String> locationDeniedPermissions = new ArrayList<String>();
        List<String> bluetoothDeniedPermissions = new ArrayList<String>();

        if (!isGranted(ACCESS_FINE_LOCATION)) {
            locationDeniedPermissions.add(ACCESS_FINE_LOCATION);
        }

        if (!isGranted(BLUETOOTH_CONNECT)) {
            bluetoothDeniedPermissions.add(BLUETOOTH_CONNECT);
        }
        if (!isGranted(BLUETOOTH_SCAN)) {
            bluetoothDeniedPermissions.add(BLUETOOTH_SCAN);
        }

        if (bluetoothDeniedPermissions.isEmpty() && locationDeniedPermissions.isEmpty()) {
        } else {
            if (!bluetoothDeniedPermissions.isEmpty()) {
                ActivityCompat.requestPermissions(
                        activity,
                        bluetoothDeniedPermissions.toArray(new String[bluetoothDeniedPermissions.size()]),
                        REQUEST_CODE_BLUETOOTH
                );
            }
            if (!locationDeniedPermissions.isEmpty()) {
                ActivityCompat.requestPermissions(
                        activity,
                        locationDeniedPermissions.toArray(new String[locationDeniedPermissions.size()]),
                        REQUEST_CODE_LOCATION
                );
            }
        }
    }

    /**
     * Returns true without touching tokenProvider if the Terminal was already set up, so later
     * calls with different url, storeId, sid or stationId keep the first TokenProvider. The same
     * object registers itself as the TerminalListener.
     */
    private boolean initTerminal(String url, String storeId, String sid, String stationId) {
        if (Terminal.isInitialized()) {
            return true;
        }
        try {
            tokenProvider = new TokenProvider(url, storeId, sid, stationId);
            Terminal.initTerminal(context, LogLevel.VERBOSE, tokenProvider, this);
            return true;
        } catch (TerminalException e) {
            log("Location services are required in order to initialize the Terminal." + e.toString());
            return false;
        }
    }

    /**
     * Builds the JSON sent for locally detected failures. errorMessage and detailMessage both hold
     * the text, and errorCode is the same fixed value every time. For example, "url missing"
     * produces a three-key map with that text twice.
     */
    private String genMsgString(String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("errorMessage", msg);
        map.put("detailMessage", msg);
        map.put("errorCode", "LOCAL_MOBILE_UNSUPPORTED_DEVICE");
        Gson gson = new Gson();
        return gson.toJson(map);
    }


    /**
     * Fine location is always required, and on API 31 and above BLUETOOTH_CONNECT and
     * BLUETOOTH_SCAN are required too; the loop returns false at the first permission that is
     * missing.
     */
    public boolean isAllPermissionsGranted() {
        String[] permissionList = new String[]{ACCESS_FINE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList = new String[]{BLUETOOTH_CONNECT, BLUETOOTH_SCAN, ACCESS_FINE_LOCATION};
        }
        for (int i = 0; i < permissionList.length; i++) {
            String permission = permissionList[i];
            if (!isGranted(permission)) {
                return false;
            }

        }
        return true;
    }

    public boolean isInitializedTerminal() {
        return Terminal.isInitialized();
    }

    /**
     * Chooses the request path by SDK level so it matches the set isAllPermissionsGranted checks.
     */
    public void requestAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionsIfNecessarySdk31();
        } else {
            requestPermissionsIfNecessarySdkBelow31();
        }
    }

    /**
     * Checks run in a fixed order and stop at the first problem, each reporting
     * TapToPayStatus.Initialize and returning false. Only url, storeId and sid are tested for null
     * or empty; stationId is passed on as it is. A true result means discovery has been queued,
     * not that a reader is connected; the connection is reported later through
     * onTapToPayDiscoverSuccess or a DiscoverError failure.
     */
    public boolean initialize(String url, String storeId, String sid, String stationId) {

        if (stringIsEmpty(url)) {
            this.callListenerFailure(genMsgString("url missing"), TapToPayStatus.Initialize);
            return false;
        }

        if (stringIsEmpty(storeId)) {
            this.callListenerFailure(genMsgString("storeId missing"), TapToPayStatus.Initialize);
            return false;
        }

        if (stringIsEmpty(sid)) {
            this.callListenerFailure(genMsgString("sid missing"), TapToPayStatus.Initialize);
            return false;
        }

        if (!verifyGpsEnabled()) {
            log("verifyGpsEnabled false");
            this.callListenerFailure(genMsgString("Please turn on your GPS function"), TapToPayStatus.Initialize);
            return false;
        }

        // The permission dialog is started and this call still fails, so the caller must call
        // initialize again once the user has granted access.
        if (!isAllPermissionsGranted()) {
            log("Please enable Bluetooth permission and location permission");
            requestAllPermissions();
            this.callListenerFailure(genMsgString("Please enable Bluetooth permission and location permission"), TapToPayStatus.Initialize);
            return false;
        }


        if (!initTerminal(url, storeId, sid, stationId)) {
            log("initTerminal fail");
            this.callListenerFailure(genMsgString("InitTerminal fail"), TapToPayStatus.Initialize);
            return false;
        }

        this.discoverReader();

        return true;
    }

    /**
     * Posts the work to the activity's UI thread, so it can be called from any thread. The result
     * always arrives through the listener rather than a return value.
     */
    public void discoverReader() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                discoverReader_();
            }
        });

    }

    /**
     * Fails with DiscoverError if the Terminal is not set up. When the Terminal already reports
     * CONNECTED, it reports success without a new discovery, so calling again after a connection
     * is harmless.
     */
    private void discoverReader_() {
        if (!Terminal.isInitialized()) {
            log("Terminal.isInitialized = false");
            this.callListenerFailure(this.genMsgString("Please initialize terminal first"), TapToPayStatus.DiscoverError);
            return;
        }

        final ConnectionStatus connectionStatus = Terminal.getInstance().getConnectionStatus();
        Terminal.getInstance().getPaymentStatus();
        if (connectionStatus.equals(ConnectionStatus.CONNECTED)) {
            this.hasReader = true;
            this.log("Reader connected...");
            this.callListenerDiscoverSuccess();
            return;
        }

        // Discovery uses the phone's own NFC reader as a local mobile reader, not simulated, and
        // is scoped to the location id held by the TokenProvider.
        final DiscoveryConfiguration discoveryConfig = new DiscoveryConfiguration(
                0, // timeout
                DiscoveryMethod.LOCAL_MOBILE, // discoveryMethod
                false, // simulated
                this.tokenProvider.terminalLocation // locationId
        );

        this.discoveryCancelable = Terminal.getInstance().discoverReaders(
                discoveryConfig,
                new DiscoveryListener() {

                    // The SDK may call this more than once during a discovery. Each update with a
                    // non-null first entry starts a connection attempt to that first reader, unless
                    // one is already under way; an empty list is reported as a DiscoverError.
                    @Override
                    public void onUpdateDiscoveredReaders(@NonNull List<Reader> list) {
                        if (connecting) {
                            return;
                        }

                        if (null == list || list.isEmpty()) {
                            log(genMsgString("onUpdateDiscoveredReaders list empty"));
                            callListenerFailure(genMsgString("onUpdateDiscoveredReaders list empty"), TapToPayStatus.DiscoverError);
                            return;
                        }

                        final Reader firstReader = list.get(0);
                        if (null == firstReader) {
                            log(genMsgString("onUpdateDiscoveredReaders firstReader empty"));
                            callListenerFailure(genMsgString("onUpdateDiscoveredReaders firstReader empty"), TapToPayStatus.DiscoverError);
                            return;
                        }

                        // The connection uses the same location id as the discovery.
                        final ConnectionConfiguration.LocalMobileConnectionConfiguration config = new ConnectionConfiguration.LocalMobileConnectionConfiguration(tokenProvider.terminalLocation);

                        connecting = true;
                        Terminal.getInstance().connectLocalMobileReader(firstReader, config, new ReaderCallback() {

                            // Sets hasReader before notifying, so a listener that calls
                            // collectPayment from onTapToPayDiscoverSuccess passes the reader
                            // check.
                            @Override
                            public void onSuccess(@NonNull Reader reader) {
                                connecting = false;
                                hasReader = true;

                                log("Reader connected.");
                                callListenerDiscoverSuccess();
                            }

                            @Override
                            public void onFailure(@NonNull TerminalException e) {
                                e.printStackTrace();
                                Gson gson = new Gson();
                                log(gson.toJson(e));

                                connecting = false;
                                hasReader = false;
                                callListenerFailure(gson.toJson(e), TapToPayStatus.DiscoverError);
                            }
                        });
                    }
                },
                new Callback() {
                    // This callback ends the discovery call itself. A reader connection is
                    // reported separately by the ReaderCallback above.
                    @Override
                    public void onSuccess() {
                        log("Finished discovering readers");
                    }

                    @Override
                    public void onFailure(@NonNull TerminalException e) {
                        e.printStackTrace();
                        Gson gson = new Gson();
                        log(gson.toJson(e));

                        callListenerFailure(gson.toJson(e), TapToPayStatus.DiscoverError);
                    }
                }
        );
    }

    /**
     * Returns true once the checks pass and the work is posted to the UI thread; the real outcome
     * comes later as onTapToPaySuccess or a CollectError failure. A null description is passed to
     * the builder unchanged.
     */
    public boolean collectPayment(
            Double amount,
            String currency,
            String description
    ) {

        // Depends on hasReader, so a connected reader from initialize or discoverReader is
        // required first.
        if (false == this.hasReader) {
            log(genMsgString("Can't find reader"));
            this.callListenerFailure(genMsgString("Can't find reader"), TapToPayStatus.CollectError);
            return false;
        }

        if (null == amount || null == currency) {
            log(genMsgString("Amount or Currency is empty"));
            this.callListenerFailure(genMsgString("Amount or Currency is empty"), TapToPayStatus.CollectError);
            return false;
        }


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Double is truncated toward zero, so 1250.0 becomes 1250 and 12.99 becomes
                // 12. Callers must pass the amount already in the currency's smallest unit, as the
                // Stripe API expects.
                final PaymentIntentParameters params = new PaymentIntentParameters.Builder()
                        .setAmount(amount.longValue())
                        .setCurrency(currency)
                        .setDescription(description)
                        .build();

                // The three SDK steps are nested so each starts only after the previous one
                // succeeds: create the intent, collect the card, then process it. A failure at any
                // step reports CollectError with the serialized exception and ends the chain.
                Terminal.getInstance().createPaymentIntent(params, new PaymentIntentCallback() {
                    @Override
                    public void onSuccess(@NonNull final PaymentIntent paymentIntent) {
                        log("Payment intent created");
                        Terminal.getInstance().collectPaymentMethod(paymentIntent, new PaymentIntentCallback() {
                            @Override
                            public void onSuccess(@NonNull PaymentIntent paymentIntent) {

                                log("Payment method collected.");
                                Terminal.getInstance().processPayment(paymentIntent, new PaymentIntentCallback() {
                                    @Override
                                    public void onSuccess(@NonNull PaymentIntent paymentIntent) {
                                        log("Payment process succeeded.");
                                        callListenerSuccess(paymentIntent);
                                    }

                                    @Override
                                    public void onFailure(@NonNull TerminalException e) {
                                        Gson gson = new Gson();
                                        log(gson.toJson(e));
                                        callListenerFailure(gson.toJson(e), TapToPayStatus.CollectError);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(@NonNull TerminalException e) {
                                Gson gson = new Gson();
                                log(gson.toJson(e));
                                callListenerFailure(gson.toJson(e), TapToPayStatus.CollectError);
                            }
                        });
                    }

                    @Override
                    public void onFailure(@NonNull TerminalException e) {
                        Gson gson = new Gson();
                        log(gson.toJson(e));
                        callListenerFailure(gson.toJson(e), TapToPayStatus.CollectError);
                    }
                });
            }
        });
        return true;
    }

    /**
     * When the Terminal was never set up, there is nothing to disconnect, so the caller's callback
     * succeeds at once. Otherwise the SDK result is logged and passed on. The callback must not be
     * null.
     */
    public void disconnectReader(Callback callback) {

        if (this.isInitializedTerminal() == false) {
            log("disconnectReader isInitializedTerminal = false");
            callback.onSuccess();
            return;
        }

        Terminal.getInstance().disconnectReader(new Callback() {
            @Override
            public void onSuccess() {
                log("disconnectReader success");
                callback.onSuccess();
            }

            @Override
            public void onFailure(@NonNull TerminalException e) {
                log("disconnectReader failed: " + e.toString());
                callback.onFailure(e);
            }
        });
    }

    /**
     * Cancels a running discovery if there is one, and succeeds at once otherwise. The handle is
     * cleared after the caller's callback runs, on both success and failure, so a later call
     * succeeds straight away.
     */
    public void stopReader(Callback callback) {
        if (null == this.discoveryCancelable) {
            callback.onSuccess();
            return;
        }

        this.discoveryCancelable.cancel(new Callback() {
            @Override
            public void onSuccess() {
                log("stopReader success");
                callback.onSuccess();
                discoveryCancelable = null;
            }

            @Override
            public void onFailure(@NonNull TerminalException e) {
                log("stopReader failed: " + e.toString());
                callback.onFailure(e);
                discoveryCancelable = null;
            }
        });
    }


    /**
     * Checks only the GPS provider, not network location. A missing LocationManager or any
     * exception thrown by the check gives false, which makes initialize fail with the GPS message.
     */
    public boolean verifyGpsEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean result = false;
        try {
            if (locationManager != null) {
                result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * The listener is told first and hasReader is updated after it, so code inside the callback
     * still sees the previous hasReader value. Every status other than CONNECTED, including
     * CONNECTING, clears the flag.
     */
    @Override
    public void onConnectionStatusChange(@NonNull ConnectionStatus status) {
        TerminalListener.super.onConnectionStatusChange(status);

        if (tapToPayByStripeListener != null) {
            tapToPayByStripeListener.onTapToPayConnectionStatusChange(status);
        }

        log("onConnectionStatusChange:" + status.toString());
        switch (status) {
            case CONNECTED:
                this.hasReader = true;
                break;
            default:
                this.hasReader = false;
        }
    }

    @Override
    public void onPaymentStatusChange(@NonNull PaymentStatus status) {
        TerminalListener.super.onPaymentStatusChange(status);
        log("onPaymentStatusChange: " + status.toString());
        if (tapToPayByStripeListener != null) {
            tapToPayByStripeListener.onTapToPayPaymentStatusChange(status);
        }
    }

    /**
     * Clears hasReader so collectPayment fails until a new discovery connects. Reconnecting is
     * left to the host through the listener callback.
     */
    @Override
    public void onUnexpectedReaderDisconnect(@NonNull Reader reader) {
        this.hasReader = false;
        log("onUnexpectedReaderDisconnect");
        if (tapToPayByStripeListener != null) {
            tapToPayByStripeListener.onTapToPayUnexpectedReaderDisconnect(reader);
        }

    }

    /**
     * Answers NOT_CONNECTED instead of calling Terminal.getInstance before initialization, so this
     * is usable before initialize.
     */
    public ConnectionStatus getConnectionStatus() {
        if (this.isInitializedTerminal() == false) {
            return ConnectionStatus.NOT_CONNECTED;
        }
        return Terminal.getInstance().getConnectionStatus();
    }

    /**
     * Likewise returns NOT_READY until the Terminal has been set up.
     */
    public PaymentStatus getPaymentStatus() {
        if (this.isInitializedTerminal() == false) {
            return PaymentStatus.NOT_READY;
        }
        return Terminal.getInstance().getPaymentStatus();
    }


}
