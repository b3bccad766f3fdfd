/*
 * Drives CorePlugin from a Robolectric host activity through a CapacitorPage and checks each
 * answer the page would get. openBrowser starts WebContainerActivity for a result, and container()
 * builds that activity from the started intent. A second CapacitorPage wraps the container's own
 * webview, so calls made inside the container go to the bridge that screen built. The host page
 * keeps every answer, so a call that got none yet, such as getFinishData, can be read later by its
 * id once the container finishes.
 */
package com.elvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.elvovia.sdk.core.R;
import com.elvovia.sdk.plugins.CorePlugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CorePluginTest {
    /**
     * Each field is checked later: the url is loaded, member and deeplink come back from inside
     * the container, clearCache clears the cache, the false flag comes back as isPrd false, and
     * the tel and whatsapp schemes are sent outside.
     */
    private static final String OPEN = "{\"url\":\"https://member.example/home\",\"member\":{\"id\":\"M1\"},"
            + "\"deeplink\":{\"path\":\"/offers\"},\"clearCache\":true,\"ENVIRONMENT_PRODUCTION\":false,"
            + "\"externalProtocols\":[\"tel\",\"whatsapp\"]}";
    private Activity host;
    private CapacitorPage page;

    @Before
    public void load() {
        host = Robolectric.setupActivity(Activity.class);
        // One page per test, so its call ids restart at c1; the finish test relies on
        // getFinishData being c1.
        page = new CapacitorPage(host, CorePlugin.class);
    }

    /**
     * Replacing an escaped slash with a plain one lets the expected strings write paths and URLs
     * as they are, such as "/offers".
     */
    private static String data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data").toString().replace("\\/", "/");
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** openBrowser from the host page; returns the container it started, with its request. */
    private ShadowActivity.IntentForResult openBrowser() throws Exception {
        // openBrowser answers at once with success, before the container has done anything.
        assertEquals("{\"success\":true}", data(page.call("Core", "openBrowser", OPEN)));
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /**
     * setup() runs the container through create, start and resume, so its webview has loaded and
     * its bridge exists.
     */
    private static WebContainerActivity container(Intent started) {
        return Robolectric.buildActivity(WebContainerActivity.class, started).setup().get();
    }

    @Test
    public void echo() throws Exception {
        assertEquals("{\"value\":\"hi\"}", data(page.call("Core", "echo", "{\"value\":\"hi\"}")));
    }

    @Test
    public void openBrowserOpensTheContainerWhichAppliesWhatItWasSent() throws Exception {
        ShadowActivity.IntentForResult opened = openBrowser();
        assertEquals(CorePlugin.REQUEST_CODE_OPEN_URL, opened.requestCode);
        assertEquals(WebContainerActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(Arrays.asList("tel", "whatsapp"), opened.intent.getSerializableExtra("externalProtocols"));
        // The member object reaches the intent as a serializable map, so it is compared as a
        // HashMap.
        assertEquals(new HashMap<>(java.util.Map.of("id", "M1")), opened.intent.getSerializableExtra("member"));

        // The statics are changed after the intent was sent; since getMember still gives M1 and
        // isPrd stays false below, the container must take these from its intent.
        CorePlugin.setMember(null);
        CorePlugin.setENVIRONMENT_PRODUCTION(true);
        WebContainerActivity container = container(opened.intent);
        WebView webView = container.findViewById(R.id.webview);
        assertEquals("https://member.example/home", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        // This page reads only the newest evaluated script, so each call here is checked right
        // after it is made.
        CapacitorPage inside = new CapacitorPage(webView);
        assertEquals("{\"member\":{\"id\":\"M1\"}}", data(inside.call("Core", "getMember", "{}")));
        assertEquals("{\"deeplink\":{\"path\":\"/offers\"}}", data(inside.call("Core", "getDeeplink", "{}")));
        assertEquals("{\"isPrd\":false}", data(inside.call("Core", "getIsProductionEnvironment", "{}")));

        // tel is in externalProtocols, so the load is taken over and sent out as an ACTION_VIEW
        // intent with the same URI.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+85212345678"));
        Intent outside = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("tel:+85212345678"), outside.getData());
        // A link on the opened URL's host stays in the webview (false), while another host is
        // taken over (true) and opened outside.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://member.example/a"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/a"));
        assertEquals("https://other.example/a", shadowOf(container).getNextStartedActivity().getDataString());
    }

    @Test
    public void finishHandsClosedDataToTheOpenerAndTheWaitingCall() throws Exception {
        // No closed data exists yet, so this call gets no answer and stays waiting as c1.
        assertNull(page.call("Core", "getFinishData", "{}"));
        WebContainerActivity container = container(openBrowser().intent);
        CapacitorPage inside = new CapacitorPage((WebView) container.findViewById(R.id.webview));

        inside.call("Core", "finish", "{\"closedData\":{\"orderId\":\"A9\"}}");
        assertTrue(container.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(container).getResultCode());
        // closedData is handed back to the opener as JSON text in a string extra.
        assertEquals("{\"orderId\":\"A9\"}", shadowOf(container).getResultIntent().getStringExtra("closedData"));
        // Finishing also resolves the waiting c1 call on the host page with the same data.
        assertEquals("{\"closedData\":{\"orderId\":\"A9\"}}", data(page.answers("c1").get(0)));

        WebContainerActivity second = container(openBrowser().intent);
        // dismiss closes without data, so the result is RESULT_CANCELED instead of RESULT_OK.
        new CapacitorPage((WebView) second.findViewById(R.id.webview)).call("Core", "dismiss", "{}");
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }

    @Test
    public void openExternalUrlAndIsInstalledApp() throws Exception {
        assertEquals("{\"open\":true}", data(page.call("Core", "openExternalUrl", "{\"url\":\"https://maps.example/x\"}")));
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example/x", view.getDataString());
        // Without a url the call fails with this exact message and nothing is started.
        assertEquals("missing the url", error(page.call("Core", "openExternalUrl", "{}")));

        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.example.wallet";
        shadowOf(host.getPackageManager()).installPackage(wallet);
        // The key is matched without regard to case: "Com.Example.WALLET" finds the installed
        // com.example.wallet.
        assertEquals("{\"install\":true}", data(page.call("Core", "isInstalledApp", "{\"key\":\"Com.Example.WALLET\"}")));
        assertEquals("{\"install\":false}", data(page.call("Core", "isInstalledApp", "{\"key\":\"com.example.none\"}")));
        // A missing key fails with this message, spelled as the plugin sends it.
        assertEquals("key is missing or is invaild key", error(page.call("Core", "isInstalledApp", "{}")));
    }

    @Test
    public void notificationPermissionsAndTextZoom() throws Exception {
        // Robolectric reports notifications as enabled until told otherwise, hence granted.
        assertEquals("{\"display\":\"granted\"}", data(page.call("Core", "checkNotificationPermissions", "{}")));
        shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals("{\"display\":\"denied\"}", data(page.call("Core", "checkNotificationPermissions", "{}")));

        // A value of 1.25 becomes a text zoom of 125, that is, 1.25 times 100.
        page.call("Core", "setTextZoom", "{\"value\":1.25}");
        // Idles again so that work posted to the main thread has run before the zoom is read.
        ShadowLooper.idleMainLooper();
        assertEquals(125, page.webView.getSettings().getTextZoom());
        // A missing value fails and leaves the earlier zoom of 125 in place.
        assertEquals("missing the value", error(page.call("Core", "setTextZoom", "{}")));
        assertEquals(125, page.webView.getSettings().getTextZoom());
    }

    @Test
    public void readClipboard() throws Exception {
        // An empty clipboard still answers, with an empty value and text/plain.
        assertEquals("{\"value\":\"\",\"type\":\"text/plain\"}", data(page.call("Core", "readClipboard", "{}")));
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "PROMO-1"));
        assertEquals("{\"value\":\"PROMO-1\",\"type\":\"text/plain\"}", data(page.call("Core", "readClipboard", "{}")));
        // For a data URI the type is taken from its prefix, here image/png, while the value is the
        // whole text.
        clipboard.setPrimaryClip(ClipData.newPlainText("img", "data:image/png;base64,iVBOR"));
        assertEquals("{\"value\":\"data:image/png;base64,iVBOR\",\"type\":\"image/png\"}",
                data(page.call("Core", "readClipboard", "{}")));
    }
}
