/*
 * Drives GooglePayService through OrderScreen.post, whose return is the page after the call, a
 * "javascript:callback(quoted JSON);" URL where the callback is named by _callback.
 * checkNativeGooglePay must come first: before it, isPayable is false and requestPay fails with
 * code 10 and opens no sheet. After it, requestPay opens the payment sheet for a result, with a
 * request shaped as GooglePay.getPaymentDataRequest builds it. Results fed back with receiveResult
 * reach the page through the same callback.
 */
package com.elvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePayServiceTest {
    /**
     * The total 12.5 must reach the sheet as "12.50", and gateway and merchantId become the
     * gateway tokenization parameters.
     */
    private static final String PAY = "{\"_method\":\"requestPay\",\"_callback\":\"paid\",\"total\":12.5,"
            + "\"currency\":\"SGD\",\"gateway\":\"mpgs\",\"merchantId\":\"m-77\"}";
    private OrderScreen screen;

    @Before
    public void open() throws Exception {
        // The "googlepay" feature is what loads the service on this screen.
        screen = new OrderScreen("https://shop.example", new JSONObject().put("features", "googlepay"));
    }

    /**
     * Null when no activity was started for a result since the last read.
     */
    private ShadowActivity.IntentForResult sheet() {
        return shadowOf(screen.activity).getNextStartedActivityForResult();
    }

    /** Checks Google Pay as the page does, then asks to pay; returns the payment sheet that opened. */
    private ShadowActivity.IntentForResult checkThenPay() {
        // The check answers result true, which turns on payability for the later calls.
        assertEquals("javascript:ready(" + JSONObject.quote("{\"result\":true}") + ");",
                screen.post("GooglePayService", "{\"_method\":\"checkNativeGooglePay\",\"_callback\":\"ready\"}"));
        screen.post("GooglePayService", PAY);
        return sheet();
    }

    @Test
    public void checkThenRequestPayOpensTheSheetWithThePagesPayment() throws Exception {
        // Before any check the page is told it cannot pay, and requestPay fails with code 10
        // without opening a sheet.
        assertEquals("javascript:p(" + JSONObject.quote("{\"payable\":false}") + ");",
                screen.post("GooglePayService", "{\"_method\":\"isPayable\",\"_callback\":\"p\"}"));
        String failed = "javascript:paid(" + JSONObject.quote("{\"status\":\"failed\",\"code\":10}") + ");";
        assertEquals(failed, screen.post("GooglePayService", PAY));
        assertNull(sheet());

        ShadowActivity.IntentForResult sheet = checkThenPay();
        assertEquals("javascript:p(" + JSONObject.quote("{\"payable\":true}") + ");",
                screen.post("GooglePayService", "{\"_method\":\"isPayable\",\"_callback\":\"p\"}"));
        // The sheet is started with the service's own request code, so its result is routed back
        // to this service.
        assertEquals(screen.service("GooglePayService").getIntentCode(), sheet.requestCode);
        JSONObject request = new JSONObject(sheet.intent.getStringExtra(PaymentsClient.EXTRA_REQUEST));
        assertEquals(2, request.getInt("apiVersion"));
        JSONObject transaction = request.getJSONObject("transactionInfo");
        // The total is formatted with two decimals and Locale.ROOT, so 12.5 becomes "12.50"
        // whatever the device locale.
        assertEquals("12.50", transaction.getString("totalPrice"));
        assertEquals("FINAL", transaction.getString("totalPriceStatus"));
        assertEquals("SGD", transaction.getString("currencyCode"));
        JSONObject tokenization = request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
                .getJSONObject("tokenizationSpecification");
        assertEquals("PAYMENT_GATEWAY", tokenization.getString("type"));
        assertEquals("{\"gateway\":\"mpgs\",\"gatewayMerchantId\":\"m-77\"}", tokenization.getJSONObject("parameters").toString());

        // A total of 0 is refused with the same failure and no sheet opens.
        assertEquals(failed, screen.post("GooglePayService", PAY.replace("12.5", "0")));
        assertNull(sheet());

        // makePaymentRequest opens the sheet the same way, under the same request code.
        screen.post("GooglePayService", PAY.replace("requestPay", "makePaymentRequest"));
        assertEquals(sheet.requestCode, sheet().requestCode);

        String card = "{\"type\":\"CARD\",\"parameters\":{\"allowedAuthMethods\":[\"PAN_ONLY\"],"
                + "\"allowedCardNetworks\":[\"VISA\",\"JCB\"]}}";
        String own = "{\"type\":\"CARD\",\"parameters\":{},\"tokenizationSpecification\":{\"type\":\"DIRECT\"}}";
        // PAY has only its closing brace, so this appends the page's own allowedPaymentMethods: a
        // card without tokenization and one with its own.
        screen.post("GooglePayService", PAY.replace("}", ",\"allowedPaymentMethods\":[" + card + "," + own + "]}"));
        JSONArray methods = new JSONObject(sheet().intent.getStringExtra(PaymentsClient.EXTRA_REQUEST))
                .getJSONArray("allowedPaymentMethods");
        // The page's card parameters are used as sent, not replaced by the default networks and
        // auth methods.
        assertEquals(new JSONObject(card).getJSONObject("parameters").toString(),
                methods.getJSONObject(0).getJSONObject("parameters").toString());
        // Only the method without tokenization gets the gateway one added; the one with DIRECT is
        // kept exactly as sent.
        assertEquals(tokenization.toString(), methods.getJSONObject(0).getJSONObject("tokenizationSpecification").toString());
        assertEquals(own, methods.getJSONObject(1).toString());
    }

    @Test
    public void theSheetsResultReachesThePage() throws Exception {
        String methodData = "{\"type\":\"CARD\",\"tokenizationData\":{\"type\":\"PAYMENT_GATEWAY\",\"token\":\"tok_1\"}}";
        ShadowActivity.IntentForResult sheet = checkThenPay();
        shadowOf(screen.activity).receiveResult(sheet.intent, Activity.RESULT_OK, new Intent().putExtra(
                PaymentData.EXTRA_PAYMENT_DATA, "{\"apiVersion\":2,\"paymentMethodData\":" + methodData + "}"));
        // On RESULT_OK the page gets only paymentMethodData, not the whole payment data.
        assertEquals("javascript:paid(" + JSONObject.quote(methodData) + ");", screen.page());

        String cancelled = "javascript:paid(" + JSONObject.quote("{\"status\":\"cancelled\",\"code\":0}") + ");";
        sheet = checkThenPay();
        shadowOf(screen.activity).receiveResult(sheet.intent, Activity.RESULT_CANCELED, new Intent());
        // A cancelled sheet answers status cancelled with code 0.
        assertEquals(cancelled, screen.page());

        sheet = checkThenPay();
        shadowOf(screen.activity).receiveResult(sheet.intent, AutoResolveHelper.RESULT_ERROR, new Intent()
                .putExtra(AutoResolveHelper.EXTRA_STATUS, new Status(CommonStatusCodes.INTERNAL_ERROR)));
        // On RESULT_ERROR the code is the status code carried in the intent, here INTERNAL_ERROR's
        // 8.
        assertEquals("javascript:paid(" + JSONObject.quote("{\"status\":\"failed\",\"code\":8}") + ");", screen.page());

        sheet = checkThenPay();
        // A cancel with no data intent gives the same cancelled answer.
        shadowOf(screen.activity).receiveResult(sheet.intent, Activity.RESULT_CANCELED, null);
        assertEquals(cancelled, screen.page());
    }
}
