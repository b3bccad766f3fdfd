/*
 * Hosts a WebView that loads the URL from the launching intent and exposes native services to that
 * page's JavaScript. onCreate parses the optional options JSON and registers a SdkConfigService.
 * It then adds services named in the comma-separated "features" and "plugins" values, binding each
 * into the page under its getJsName name with its own request code. Every service is added before
 * the final loadUrl, because WebView exposes objects given to addJavascriptInterface only to pages
 * loaded afterwards. Lifecycle calls fan out to every registered service, and onActivityResult
 * passes each result to the first service that claims it.
 */
package com.elvovia.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.sdk.core.R;
import com.elvovia.sdk.service.AbstractSdkService;
import com.elvovia.sdk.service.SdkConfigService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity {

    private static String TAG = "SdkOrderActivity";
    protected String url = "";
    protected WebView myWebView;
    public ProgressDialog progDialog;
    private JSONObject options;
    private String features;
    private String plugins;
    private Activity activity;



    /**
     * Registration order is config first, then features, then plugins; onActivityResult walks the
     * services in this order.
     */
    private List<AbstractSdkService> services = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Log.d(TAG, "OrderActivity onCreate");
        Intent launcher = getIntent();
        url = launcher.getStringExtra("url");
        String optionsStr = launcher.getStringExtra("options");
        Log.d(TAG, "url" + url);
        Log.d(TAG, "optionsStr" + optionsStr);

        // When the extra is absent or is not valid JSON, options, features and plugins all stay
        // null, so only the config service is registered.
        if(optionsStr != null) {
            try {
                options = new JSONObject(optionsStr);
                features = options.optString("features", null);
                plugins = options.optString("plugins", null);

                Log.d(TAG, "features"+features);
                Log.d(TAG, "plugins"+plugins);
            } catch (JSONException e) {
                Log.e(TAG, "INVALID JSON OPTIONS");
            }
        }

        activity = this;
        // The indeterminate dialog stays up until onPageFinished dismisses it, and it is shown
        // again for each navigation kept in the WebView.
        progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);

        myWebView = findViewById(R.id.webview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The config service is added first, so it takes request code 10045; the first feature
        // service then gets 10046, and so on.
        SdkConfigService config = new SdkConfigService();
        config.setActivity(this);
        config.setAppCompatActivity(this);
        config.setWebView(myWebView);
        config.setParams(options);
        config.init(launcher);
        addService(config);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // disable SafeBrowsing
            webSettings.setSafeBrowsingEnabled(false);
        }

        // Events - chrome
        myWebView.setWebChromeClient(new WebChromeClient());

        // Events - webview
        myWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // a link to another site opens outside, so only the page's own site gets the services
                Uri uri = Uri.parse(url);
                // The check compares against the launch URL held in the field, not the page now
                // shown; the parameter shadows that field, hence the qualified name. Non-network
                // URLs and same-host links fall through and stay in the WebView.
                if (URLUtil.isNetworkUrl(url) && !TextUtils.equals(uri.getHost(), Uri.parse(OrderActivity.this.url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                }
                progDialog.show();
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progDialog.dismiss();
            }
        });

        // Both lists go through the same name mapping. For example, "gps,scan" adds two services.
        // Entries are not trimmed, so in "gps, scan" the second entry is " scan", which matches no
        // short name.
        if(features!=null){
            String[] splits = TextUtils.split(features, ",");
            addFeatures(splits);
        }
        if(plugins!=null){
            String[] splits = TextUtils.split(plugins, ",");
            addFeatures(splits);
        }

        myWebView.loadUrl(url);
    }

    /**
     * Each name is resolved and instantiated through its no-argument constructor, then wired to
     * this activity and WebView, initialised with the launch intent and registered. Any failure
     * (class not found, not an AbstractSdkService, constructor throwing) is printed, that name is
     * skipped, and the remaining names are still processed.
     */
    private void addFeatures(String[] features) {
        for (String f: features){
            String cls = feature2Class(f);
            Log.d(TAG,"adding service:"+cls);
            if (cls != null){
                try {
                    Class serviceClass = Class.forName(cls);
                    AbstractSdkService service = (AbstractSdkService) serviceClass.newInstance();
                    service.setActivity(this);
                    service.setAppCompatActivity(this);
                    service.setWebView(myWebView);
                    service.init(getIntent());
                    addService(service);
                } catch (Exception e) {
                    System.err.println(e);
                }
            }

        }
    }

    /**
     * A name with a dot after its first character is taken as a full class name and returned
     * unchanged, so "com.example.MyService" passes through; ".x" has its dot at index 0 and goes
     * to the switch. A short name maps into com.elvovia.sdk.service, e.g. "gps" becomes
     * "com.elvovia.sdk.service.SdkGpsService". An unmatched name leaves cls null, so the result
     * ends in "null", which Class.forName cannot load, and addFeatures skips it.
     */
    private String feature2Class(String feature) {
        String cls = null;
        Log.d(TAG,"adding feature1:"+feature);
        if(feature.indexOf('.') > 0){
            return feature;
        }
        Log.d(TAG,"feature***feature"+feature);
        switch (feature){
            case "gps":
                cls = "SdkGpsService";
                break;
            case "scan":
                cls = "SdkScannerService";
                break;
            case "googlepay":
                cls = "SdkGooglePayService";
                break;
            case "facebook":
                cls = "SdkFacebookLoginService";
                break;
            case "google":
                cls = "SdkGoogleLoginService";
                break;
            case "alipay":
                cls = "SdkAlipayService";
                break;
            case "alipayhk":
                cls = "SdkAlipayHKService";
                break;
            case "wechatpay":
                cls = "SdkWeChatPayService";
                break;
            case "wechatpayhk":
                cls = "SdkWeChatPayHKService";
                break;
            case "netspayuat":
                cls = "SdkNetsPayUatService";
                break;
            case "netspay":
                cls = "SdkNetsPayService";
                break;
            default:
                break;
        }
        return "com.elvovia.sdk.service." + cls;
    }

    /**
     * Per-activity counter: each addService takes the current value and then increments it, so
     * services get distinct codes in order of addition.
     */
    private int REQUEST_CODE = 10045;

    @SuppressLint("JavascriptInterface")
    private void addService(AbstractSdkService service) {
        service.setIntentCode(REQUEST_CODE++);
        services.add(service);
        String name = service.getJsName();
        // The page reaches the service as a global object with this name, e.g.
        // ConfigService.postMessage(...).
        myWebView.addJavascriptInterface(service, name);
        Log.d(TAG, "added Service:" + name);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            // Back walks the WebView history first, and only leaves the activity when there is no
            // earlier page.
            myWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Each service is stopped in its own try block, so an exception from one does not keep the
        // later ones from stopping.
        for (AbstractSdkService service : services) {
            try {
                service.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        progDialog.dismiss();
        for (AbstractSdkService service : services) {
            try {
                service.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * A service whose code is 0 is offered every result and claims it by returning true. A service
     * with a nonzero code receives only results whose requestCode equals that code, and its return
     * value is ignored. For example, requestCode 10046 reaches the second registered service. If
     * no service claims the result, it is only logged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean success = false;
        for (AbstractSdkService service : services) {
            Log.d(TAG, "onActivityResult***service"+service);
            int code = service.getIntentCode();
            Log.d(TAG,"onActivityResult***code"+code);
            if (code == 0) {
                boolean ok = service.onActivityResult(requestCode, resultCode, data);
                if (ok) {
                    success = true;
                    break;
                }
            } else {
                if (requestCode == code) {
                    service.onActivityResult(requestCode, resultCode, data);
                    success = true;
                    break;
                }
            }
        }
        if(!success){
            Log.d(TAG, "Unknown response:" +requestCode);
        }
        Log.d(TAG, "********"+requestCode);

    }

}
