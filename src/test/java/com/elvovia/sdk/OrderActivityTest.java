/*
 * Opens an OrderScreen with options that name features and plugins, and checks which services it
 * loads. PingService is loaded by its full class name from options.plugins, while ConfigService is
 * present even though no feature names it. The other tests check ConfigService's answers through
 * post, the back key against the webview history, and how its WebViewClient handles links on the
 * same site and on others.
 */
package com.elvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.elvovia.sdk.service.AbstractSdkService;
import com.elvovia.sdk.service.CallbackHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    /** A service named by its full class name in options.plugins. */
    public static class PingService extends AbstractSdkService {
        @Override public void stop() { }
        @Override public String getJsName() { return "PingService"; }
        @Override public void init(Intent intent) { }
        @Override public void handleMessage(String method, JSONObject params, CallbackHandler handler) { }
    }

    private OrderScreen open() throws Exception {
        // "facebook" and the plugin class name are also what getParams is expected to echo back
        // later.
        JSONObject options = new JSONObject()
                .put("features", "facebook")
                .put("plugins", PingService.class.getName());
        return new OrderScreen("https://shop.example/order", options);
    }

    @Test
    public void openUrlLoadsThePageWithJavaScriptAndTheNamedServices() throws Exception {
        OrderScreen screen = open();
        assertEquals("https://shop.example/order", screen.page());
        assertTrue(screen.webView.getSettings().getJavaScriptEnabled());
        // ConfigService is loaded although the features name only "facebook".
        assertNotNull(screen.service("ConfigService"));
        assertTrue(screen.service("PingService") instanceof PingService);
        // "facebook" names a service that is not in this library: it is skipped
        assertNull(screen.service("FacebookLoginService"));

        // With no features at all, the plugins option alone still loads the named service.
        OrderScreen pluginsOnly = new OrderScreen("https://shop.example/order",
                new JSONObject().put("plugins", PingService.class.getName()));
        assertTrue(pluginsOnly.service("PingService") instanceof PingService);
    }

    @Test
    public void configServiceAnswersThePage() throws Exception {
        OrderScreen screen = open();
        // getParams answers with the options exactly as given, in the same key order.
        assertEquals("javascript:cb(" + JSONObject.quote(new JSONObject()
                        .put("features", "facebook").put("plugins", PingService.class.getName()).toString()) + ");",
                screen.post("ConfigService", "{\"_method\":\"getParams\",\"_callback\":\"cb\"}"));

        // The value is JSON text; getPreference gives the same text back under the same pref and
        // name.
        screen.post("ConfigService", "{\"_method\":\"putPreference\",\"pref\":\"p\",\"name\":\"n\",\"value\":\"{\\\"a\\\":1}\"}");
        assertEquals("javascript:got(" + JSONObject.quote("{\"a\":1}") + ");",
                screen.post("ConfigService", "{\"_method\":\"getPreference\",\"pref\":\"p\",\"name\":\"n\",\"_callback\":\"got\"}"));

        // back closes the screen.
        screen.post("ConfigService", "{\"_method\":\"back\"}");
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackInThePageHistory() throws Exception {
        OrderScreen screen = open();
        screen.web().setCanGoBack(true);
        // When the history can go back, the back key is consumed (true) and goBack is called
        // exactly once instead of the screen closing.
        assertTrue(screen.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, screen.web().getGoBackInvocations());
    }

    @Test
    public void aLinkToAnotherSiteOpensOutsideTheScreen() throws Exception {
        OrderScreen screen = open();
        WebViewClient client = screen.web().getWebViewClient();
        // A link under the same site is taken over (true) yet still loaded in this screen, so the
        // page becomes that URL.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "https://shop.example/order/2"));
        assertEquals("https://shop.example/order/2", screen.page());

        // A link to another host is taken over and sent out as an ACTION_VIEW intent, and the page
        // stays where it was.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "https://other.example/x"));
        assertEquals("https://shop.example/order/2", screen.page());
        Intent outside = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/x", outside.getDataString());
    }
}
