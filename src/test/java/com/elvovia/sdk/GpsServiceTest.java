/*
 * Drives the GPS service on an OrderScreen whose features name "gps", with fixes supplied by
 * Robolectric's location manager. Location permissions are granted before the screen opens, except
 * where one test denies them. getLastLocation answers with the newer of the last known fixes, and
 * listenUpdate pushes each new fix to the named page function until stopUpdate or the screen
 * stops. Page calls answer through post's returned URL, while the direct Java calls return JSON
 * text; without permission both give nothing and permissions are requested.
 */
package com.elvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.elvovia.sdk.service.SdkGpsService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {
    private OrderScreen screen;
    private LocationManager locationManager;

    @Before
    public void open() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen = new OrderScreen("https://shop.example", new JSONObject().put("features", "gps"));
        locationManager = (LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private ShadowLocationManager locations() {
        return shadowOf(locationManager);
    }

    /**
     * Longitude is the same for every fix, so fixes are told apart by latitude and time.
     */
    private static Location fix(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(114.1);
        location.setTime(time);
        return location;
    }

    private Location update(double latitude) {
        // Time 5000 is newer than every last known fix set here, and getBestProvider with false
        // may pick a provider that is not enabled.
        Location location = fix(locationManager.getBestProvider(new Criteria(), false), latitude, 5000);
        locations().simulateLocation(location);
        return location;
    }

    /**
     * Builds the same five fields the service sends; altitude and accuracy stay 0 since fix()
     * never sets them.
     */
    private static String json(Location location) throws Exception {
        return new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                .put("altitude", location.getAltitude()).put("accuracy", location.getAccuracy())
                .put("time", location.getTime()).toString();
    }

    private SdkGpsService gps() {
        return (SdkGpsService) screen.service("GpsService");
    }

    @Test
    public void getLastLocationAnswersWithTheNewerFix() throws Exception {
        // With no fix at all the callback gets the text "null", quoted like any other answer.
        assertEquals("javascript:cb(" + JSONObject.quote("null") + ");",
                screen.post("GpsService", "{\"_method\":\"getLastLocation\",\"_callback\":\"cb\"}"));
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 22.1, 1000));
        Location network = fix(LocationManager.NETWORK_PROVIDER, 22.2, 2000);
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // The GPS fix has time 1000 and the network fix 2000, so the network fix wins as the newer
        // one.
        assertEquals("javascript:cb(" + JSONObject.quote(json(network)) + ");",
                screen.post("GpsService", "{\"_method\":\"getLastLocation\",\"_callback\":\"cb\"}"));
    }

    @Test
    public void listenUpdateSendsEachFixUntilStopUpdate() throws Exception {
        screen.post("GpsService", "{\"_method\":\"listenUpdate\",\"_callback\":\"onFix\"}");
        Location location = update(22.3);
        assertEquals("javascript:onFix(" + JSONObject.quote(json(location)) + ");", screen.page());

        screen.post("GpsService", "{\"_method\":\"stopUpdate\"}");
        update(22.4);
        // After stopUpdate the page still shows the fix at 22.3, so the fix at 22.4 was not sent.
        assertEquals("javascript:onFix(" + JSONObject.quote(json(location)) + ");", screen.page());
    }

    @Test
    public void directCallsReturnTheLocationAndPushUpdatesToTheNamedFunction() throws Exception {
        // The direct call returns null, not the text "null", when there is no fix.
        assertNull(gps().getLastLocation());
        Location last = fix(LocationManager.GPS_PROVIDER, 22.5, 3000);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        assertEquals(json(last), gps().getLastLocation());

        // listenUpdate returns the current last fix as JSON and also starts sending updates to
        // onGps.
        assertEquals(json(last), gps().listenUpdate("onGps"));
        Location location = update(22.6);
        assertEquals("javascript:onGps(" + JSONObject.quote(json(location)) + ");", screen.page());

        gps().stopUpdate();
        update(22.7);
        assertEquals("javascript:onGps(" + JSONObject.quote(json(location)) + ");", screen.page());
    }

    @Test
    public void withoutPermissionItAsksAndAnswersNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 22.9, 3000));
        // Without permission nothing is sent, so the page stays on its loaded URL.
        assertEquals("https://shop.example",
                screen.post("GpsService", "{\"_method\":\"getLastLocation\",\"_callback\":\"cb\"}"));
        // Fine location is requested first, then coarse.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions));
        // The direct call returns null and registers no listener, so the update below never
        // reaches the page.
        assertNull(gps().listenUpdate("onGps"));
        update(23.0);
        assertEquals("https://shop.example", screen.page());
    }

    @Test
    public void leavingTheScreenStopsUpdates() {
        gps().listenUpdate("onGps");
        // Pausing and stopping the screen removes the listener, so the page never turns into a
        // javascript: URL.
        screen.controller.pause().stop();
        update(22.8);
        assertTrue(screen.page().startsWith("https:"));
    }
}
