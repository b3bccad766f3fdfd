/*
 * Checks the scan flow under Robolectric. OrderPlace.scan starts ScannerActivity, which asks for a
 * scan with a result. On an https text it opens OrderActivity with that url and the caller's
 * options and then finishes; any other text just finishes it. From an open order screen, the
 * page's ScannerService asks for the scan itself, and the text (or only its type, on a cancel)
 * comes back through the page's callback. A last test checks how FitXYStrategy picks and scales a
 * camera preview size.
 */
package com.elvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;

import com.elvovia.sdk.activity.OrderActivity;
import com.elvovia.sdk.activity.ScannerActivity;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner2.camera.FitXYStrategy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Sent to OrderPlace.scan and expected back verbatim as the options extra. With one string
     * key, the JSON text comes through toString unchanged.
     */
    private static final String OPTIONS = "{\"features\":\"scan\"}";

    /** OrderPlace.scan as a host app calls it; returns the ScannerActivity it started. */
    private ScannerActivity scan() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        OrderPlace.scan(host, new JSONObject(OPTIONS));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and the tests expect its
        // scan request to be queued by the time this returns.
        return Robolectric.buildActivity(ScannerActivity.class, started).setup().get();
    }

    private static Intent scanned(String text) {
        // Imitates the scanner's reply: the scanned text travels in the SCAN_RESULT extra.
        return new Intent().putExtra("SCAN_RESULT", text);
    }

    @Test
    public void anHttpResultOpensTheOrderScreenWithTheSameOptions() throws Exception {
        ScannerActivity scanner = scan();
        ShadowActivity.IntentForResult scanRequest = shadowOf(scanner).getNextStartedActivityForResult();
        // The scanner must start its scan under request code 1733, and the result below is
        // delivered for that same request.
        assertEquals(1733, scanRequest.requestCode);

        shadowOf(scanner).receiveResult(scanRequest.intent, Activity.RESULT_OK, scanned("https://shop.example/t/9"));
        assertTrue(scanner.isFinishing());
        Intent order = shadowOf(scanner).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("https://shop.example/t/9", order.getStringExtra("url"));
        assertEquals(OPTIONS, order.getStringExtra("options"));
    }

    @Test
    public void anyOtherResultOnlyCloses() throws Exception {
        ScannerActivity scanner = scan();
        ShadowActivity.IntentForResult scanRequest = shadowOf(scanner).getNextStartedActivityForResult();
        shadowOf(scanner).receiveResult(scanRequest.intent, Activity.RESULT_OK, scanned("TABLE-9"));
        assertTrue(scanner.isFinishing());
        // Drains every start the scanner made, and none may be OrderActivity. With no starts the
        // loop body never runs, and the test rests on isFinishing alone.
        for (Intent started; (started = shadowOf(scanner).getNextStartedActivity()) != null; ) {
            assertNotEquals(OrderActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void scannerServiceHandsTheResultToThePage() throws Exception {
        OrderScreen screen = new OrderScreen("https://shop.example", new JSONObject(OPTIONS));
        screen.post("ScannerService", "{\"_method\":\"scan\",\"_callback\":\"cb\"}");
        ShadowActivity.IntentForResult scanRequest = shadowOf(screen.activity).getNextStartedActivityForResult();
        // The page's service starts the scan under its own intent code, so the order screen's
        // result is tied to that service.
        assertEquals(screen.service("ScannerService").getIntentCode(), scanRequest.requestCode);

        shadowOf(screen.activity).receiveResult(scanRequest.intent, Activity.RESULT_OK, scanned("TABLE-9"));
        // A good scan answers the callback with the result JSON quoted as one string argument,
        // holding data plus a type of qr.
        assertEquals("javascript:cb(" + JSONObject.quote("{\"data\":\"TABLE-9\",\"type\":\"qr\"}") + ");", screen.page());

        screen.post("ScannerService", "{\"_method\":\"scan\",\"_callback\":\"cb\"}");
        scanRequest = shadowOf(screen.activity).getNextStartedActivityForResult();
        // A cancel with no data intent still calls back, with only the type.
        shadowOf(screen.activity).receiveResult(scanRequest.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:cb(" + JSONObject.quote("{\"type\":\"qr\"}") + ");", screen.page());
    }

    @Test
    public void fitXYPicksTheLeastStretchedSizeAndFillsTheViewfinder() {
        FitXYStrategy strategy = new FitXYStrategy();
        Size desired = new Size(1080, 1920);
        Size best = strategy.getBestPreviewSize(
                Arrays.asList(new Size(1920, 1080), new Size(480, 640), new Size(1080, 1800), new Size(2000, 2000)), desired);
        // The test expects 1080x1800. Filling 1080x1920 keeps its width and stretches its height
        // by 1920/1800, about 1.07, while 480x640 would grow by 2.25 and 3.
        assertEquals(new Size(1080, 1800), best);
        // scalePreview fills the whole desired area from the origin, whatever the source's aspect.
        assertEquals(new Rect(0, 0, 1080, 1920), strategy.scalePreview(best, desired));
    }
}
