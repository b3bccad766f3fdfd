/*
 * Checks the WeChat Pay service of an order screen opened with the wechatpay feature. A requestPay
 * message from the page stores the app id in shared preferences and hands a pay request to the
 * WeChat SDK, whose log lines are read back from ShadowLog. Pay results reach the page's callback
 * either as an ACTION_PAY local broadcast or through the static wechatPayCallback, until the
 * screen is destroyed.
 */
package com.elvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvovia.sdk.service.SdkWeChatPayService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WeChatPayServiceTest {
    /**
     * _method routes the message to requestPay and _callback names the page function, paid, that
     * gets the result; the other keys are the request's own fields.
     */
    private static final String PAY = "{\"_method\":\"requestPay\",\"_callback\":\"paid\",\"appid\":\"wx0123\","
            + "\"partnerid\":\"1900\",\"prepayid\":\"wx2016\",\"noncestr\":\"n0nce\",\"timestamp\":\"1700000000\","
            + "\"package\":\"Sign=WXPay\",\"sign\":\"C380BEC2\"}";
    private OrderScreen screen;

    @Before
    public void open() throws Exception {
        screen = new OrderScreen("https://shop.example", new JSONObject().put("features", "wechatpay"));
    }

    private void broadcast(Intent result) {
        // A local broadcast through the activity's context, the way pay results reach the open
        // screen in these tests.
        LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(result);
    }

    /** What the WeChat SDK logged: without the WeChat app it records the call and refuses to send. */
    private static String weChatSdkLog(String text) throws InterruptedException {
        // Polls the log up to 100 times, 50 ms apart, since some lines come later. It gives null
        // if no MicroMsg line holds the text, which makes the caller's contains throw.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.startsWith("MicroMsg") && item.msg.contains(text)) {
                    return item.msg;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private String paid(String json) {
        // The url the page is given for a result: the callback called with the result JSON as one
        // quoted string.
        return "javascript:paid(" + JSONObject.quote(json) + ");";
    }

    @Test
    public void requestPayStoresTheAppIdAndHandsThePayReqToTheWeChatSdk() throws Exception {
        screen.post("WeChatPayService", PAY);
        assertEquals("wx0123", screen.activity.getSharedPreferences("WeChatPayAppId.xml", Context.MODE_PRIVATE)
                .getString("mWeChatAppID", null));
        assertTrue(weChatSdkLog("createWXAPI").contains("appId = wx0123"));
        assertNotNull(weChatSdkLog("register app"));
        // sent from the pool thread; refused here only because no WeChat app is installed
        assertTrue(weChatSdkLog("sendReq").contains("wechat app"));
    }

    @Test
    public void thePayResultReachesThePage() throws Exception {
        screen.post("WeChatPayService", PAY);
        // errCode and errStr from the broadcast extras are passed through as they are.
        broadcast(new Intent(SdkWeChatPayService.ACTION_PAY).putExtra("errCode", -2).putExtra("errStr", "cancel"));
        assertEquals(paid("{\"errCode\":-2,\"errStr\":\"cancel\"}"), screen.page());

        // With no extras the result still arrives, with errCode 100 and no errStr.
        broadcast(new Intent(SdkWeChatPayService.ACTION_PAY));
        assertEquals(paid("{\"errCode\":100}"), screen.page());

        // The static callback reaches the same page callback without a broadcast.
        SdkWeChatPayService.wechatPayCallback(0, "ok");
        assertEquals(paid("{\"errCode\":0,\"errStr\":\"ok\"}"), screen.page());
    }

    @Test
    public void noResultReachesTheCallbackOnceTheScreenIsDestroyed() throws Exception {
        screen.post("WeChatPayService", PAY);
        // stop() alone keeps the receiver: the WeChat app comes to the front to take the payment
        screen.controller.pause().stop();
        broadcast(new Intent(SdkWeChatPayService.ACTION_PAY).putExtra("errCode", 0));
        // After stop, the result still reaches the page.
        assertEquals(paid("{\"errCode\":0}"), screen.page());

        screen.controller.destroy();
        broadcast(new Intent(SdkWeChatPayService.ACTION_PAY).putExtra("errCode", -1));
        // After destroy, the page still shows the earlier result, so this broadcast loaded nothing
        // new.
        assertEquals(paid("{\"errCode\":0}"), screen.page());
    }
}
