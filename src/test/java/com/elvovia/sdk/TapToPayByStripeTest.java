/*
 * Drives the TapToPayByStripe plug-in through a CapacitorPage as its page would. Robolectric
 * shadows set the host's GPS and permissions, and a local HttpServer plays the connection token
 * endpoint. Each test starts with the plug-in's singleton and Stripe's static Terminal cleared by
 * reflection, so tests share no connected reader. The tests cover initialize's checks, the
 * permission request, a full connect and payment with the status calls around it, and discovery
 * failing when the token answer holds no token. Failures arrive both as a rejected call with one
 * fixed message and as an onTapToPayFailure event that carries the detail.
 */
package com.elvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.elvovia.sdk.taptopaybystripe.TapToPayByStripeImplementation;
import com.elvovia.sdk.taptopaybystripe.TapToPayByStripePlugin;
import com.stripe.stripeterminal.Terminal;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapToPayByStripeTest {
    /**
     * Every rejected call carries this same message; the reason is only in the failure event,
     * which lastFailure reads.
     */
    private static final String REJECTED = "Something missing, Please check onTapToPayFailure";
    private HttpServer tokenServer;
    /**
     * Both fields are volatile because the server reads tokenResponse and writes tokenRequest on
     * its own thread, while the test thread sets and reads them.
     */
    private volatile String tokenResponse = "{\"data\":{\"connectionToken\":\"pst_test_1\",\"terminalLocation\":\"tml_1\"}}";
    private volatile String tokenRequest;
    private Activity host;
    private CapacitorPage page;
    private String failures;

    @Before
    public void load() throws Exception {
        // one implementation per process and a static Terminal: start each test from none
        clearStatic(TapToPayByStripeImplementation.class, "instance");
        clearStatic(Terminal.class, "instance");
        // Port 0 lets the system pick a free port, and initialize() reads the real one back from
        // getAddress.
        tokenServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tokenServer.createContext("/token", exchange -> {
            // Records the sid header and the raw body as one string (sid-9 storeId=S1&stationId=T1
            // in the connect test), then answers 200 with whatever tokenResponse holds.
            tokenRequest = exchange.getRequestHeaders().getFirst("sid") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = tokenResponse.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        tokenServer.start();
        host = Robolectric.setupActivity(Activity.class);
        page = new CapacitorPage(host, TapToPayByStripePlugin.class);
        // Listening from setup lets every test read failure events, including those from its very
        // first call.
        failures = page.listen("TapToPayByStripe", "onTapToPayFailure");
    }

    @After
    public void stopServer() {
        tokenServer.stop(0);
    }

    /**
     * Sets a static field to null by reflection; if the class has no field of that name,
     * getDeclaredField throws and setup fails.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private void gps(boolean on) {
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private void grantAll() {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Builds options with url, storeId and sid all present plus stationId; the url points at this
     * test's token server so discovery can fetch a token.
     */
    private String initialize() throws Exception {
        return "{\"url\":\"http://127.0.0.1:" + tokenServer.getAddress().getPort() + "/token\","
                + "\"storeId\":\"S1\",\"sid\":\"sid-9\",\"stationId\":\"T1\"}";
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call("TapToPayByStripe", method, options);
    }

    private String status(String method) throws Exception {
        return call(method, "{}").getJSONObject("data").getString("status");
    }

    /** Waits for the token server's answer to come through; returns the events the listener got. */
    private List<JSONObject> await(String listener) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s in all), and stops at the first event. On
        // timeout it returns the empty list, so a caller's get(0) fails.
        for (int i = 0; i < 100 && page.events(listener).isEmpty(); i++) {
            Thread.sleep(50);
        }
        return page.events(listener);
    }

    /** The last failure event: its type and its errorMessage. */
    private String lastFailure() throws Exception {
        List<JSONObject> events = page.events(failures);
        JSONObject event = events.get(events.size() - 1);
        // The event's message is itself JSON text, so it is parsed again for errorMessage. With no
        // failure events yet, get(-1) throws.
        return event.getString("type") + ": " + new JSONObject(event.getString("message")).getString("errorMessage");
    }

    private void assertRejected(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        assertEquals(REJECTED, answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void initializeRejectsEachMissingPiece() throws Exception {
        // Each of these three calls drops one of url, storeId and sid, and the failure names the
        // one that is missing.
        assertRejected(call("initialize", "{\"storeId\":\"S1\",\"sid\":\"x\"}"));
        assertEquals("Initialize: url missing", lastFailure());
        assertRejected(call("initialize", "{\"url\":\"http://127.0.0.1/\",\"sid\":\"x\"}"));
        assertEquals("Initialize: storeId missing", lastFailure());
        assertRejected(call("initialize", "{\"url\":\"http://127.0.0.1/\",\"storeId\":\"S1\"}"));
        assertEquals("Initialize: sid missing", lastFailure());

        gps(false);
        grantAll();
        // With every field present and permissions granted, GPS being off is what rejects the
        // call.
        assertRejected(call("initialize", initialize()));
        assertEquals("Initialize: Please turn on your GPS function", lastFailure());
        // verifyGpsEnabled reports the same off state as a plain result flag.
        assertEquals("{\"result\":false}", call("verifyGpsEnabled", "{}").getJSONObject("data").toString());
    }

    @Test
    public void initializeAsksForMissingPermissions() throws Exception {
        gps(true);
        // No permission is granted in this test, so the check reports false and initialize asks
        // for them.
        assertEquals("{\"result\":false}", call("isAllPermissionsGranted", "{}").getJSONObject("data").toString());
        assertRejected(call("initialize", initialize()));
        assertEquals("Initialize: Please enable Bluetooth permission and location permission", lastFailure());
        // The request is made from the host activity under the implementation's location request
        // code.
        assertEquals(TapToPayByStripeImplementation.REQUEST_CODE_LOCATION, shadowOf(host).getLastRequestedPermission().requestCode);
        // A rejected initialize leaves no terminal set up.
        assertEquals("{\"result\":false}", call("isInitializedTerminal", "{}").getJSONObject("data").toString());

        // the host screen is made again, as after a rotation: the plug-in asks from the new one
        Activity recreated = Robolectric.setupActivity(Activity.class);
        new CapacitorPage(recreated, TapToPayByStripePlugin.class).call("TapToPayByStripe", "requestAllPermissions", "{}");
        // The request code is read from the new activity, so the plug-in asks from the activity of
        // the page that calls it.
        assertEquals(TapToPayByStripeImplementation.REQUEST_CODE_LOCATION, shadowOf(recreated).getLastRequestedPermission().requestCode);
    }

    @Test
    public void initializeConnectsThePhonesReaderThenCollectsAPayment() throws Exception {
        gps(true);
        grantAll();
        // Before initialize nothing is connected or ready, and collectPayment is refused because
        // no reader is found.
        assertEquals("NOT_CONNECTED", status("getConnectionStatus"));
        assertEquals("NOT_READY", status("getPaymentStatus"));
        assertRejected(call("collectPayment", "{\"amount\":1250,\"currency\":\"hkd\"}"));
        assertEquals("CollectError: Can't find reader", lastFailure());

        String discovered = page.listen("TapToPayByStripe", "onTapToPayDiscoverSuccess");
        assertTrue(call("initialize", initialize()).getBoolean("success"));
        // Exactly one discovery event is expected once the token is fetched; the header and body
        // the server saw are checked next.
        assertEquals(1, await(discovered).size());
        assertEquals("sid-9 storeId=S1&stationId=T1", tokenRequest);
        assertEquals("CONNECTED", status("getConnectionStatus"));
        assertEquals("READY", status("getPaymentStatus"));
        assertEquals("{\"result\":true}", call("isInitializedTerminal", "{}").getJSONObject("data").toString());

        String paid = page.listen("TapToPayByStripe", "onTapToPaySuccess");
        assertTrue(call("collectPayment", "{\"amount\":1250,\"currency\":\"hkd\"}").getBoolean("success"));
        // The success event echoes the amount and currency given to collectPayment, with status
        // SUCCEEDED.
        JSONObject payment = await(paid).get(0);
        assertEquals(1250, payment.getLong("amountReceived"));
        assertEquals("hkd", payment.getString("currency"));
        assertEquals("SUCCEEDED", payment.getString("status"));

        assertTrue(call("stopReader", "{}").getBoolean("success"));
        // Listening only after stopReader means the events read here come from disconnectReader.
        // The last one must be NOT_CONNECTED, and it is read without waiting.
        String connection = page.listen("TapToPayByStripe", "onTapToPayConnectionStatusChange");
        assertTrue(call("disconnectReader", "{}").getBoolean("success"));
        List<JSONObject> changes = page.events(connection);
        assertEquals("NOT_CONNECTED", changes.get(changes.size() - 1).getString("status"));
    }

    @Test
    public void aTokenResponseWithoutATokenFailsDiscovery() throws Exception {
        // An answer with data but no connectionToken: initialize still succeeds, and the failure
        // comes later as a DiscoverError event.
        tokenResponse = "{\"data\":{}}";
        gps(true);
        grantAll();
        assertTrue(call("initialize", initialize()).getBoolean("success"));
        await(failures);
        assertEquals("DiscoverError: Failed to fetch connection token, missing token", lastFailure());
    }
}
