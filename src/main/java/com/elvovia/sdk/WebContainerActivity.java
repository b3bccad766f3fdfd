/*
 * Takes the extras that CorePlugin.openBrowser puts in its intent and copies member, deeplink and
 * the environment flag into CorePlugin's static state. It then sets up the WebView, decides which
 * links leave the app, registers Core on a Bridge and loads the url. Because that state is static,
 * opening this screen changes what every Core instance returns afterwards.
 */
package com.elvovia.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.sdk.core.R;
import com.elvovia.sdk.plugins.CorePlugin;
import com.getcapacitor.Bridge;

import java.util.List;
import java.util.Map;

/**
 * The web container that CorePlugin.openBrowser starts for a result: shows the url with the Core
 * plug-in loaded, so the page's finish and dismiss close this screen and hand back closedData.
 */
public class WebContainerActivity extends AppCompatActivity {
    /**
     * Null when the launcher sent no externalProtocols extra; then only the host check decides.
     */
    private List<String> externalProtocols;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Intent launcher = getIntent();
        // Runs before the Bridge is built, so Core calls from this page see this launch's values.
        // A missing extra stores null.
        CorePlugin.setMember((Map) launcher.getSerializableExtra("member"));
        CorePlugin.setDeeplink((Map) launcher.getSerializableExtra("deeplink"));
        // Defaults to production when the extra is absent.
        CorePlugin.setENVIRONMENT_PRODUCTION(launcher.getBooleanExtra("ENVIRONMENT_PRODUCTION", true));
        externalProtocols = (List<String>) launcher.getSerializableExtra("externalProtocols");

        WebView webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (launcher.getBooleanExtra("clearCache", false)) {
            webView.clearCache(true);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // a link whose scheme is one of externalProtocols, or to another site, opens outside
                Uri uri = Uri.parse(url);
                if (externalProtocols != null && externalProtocols.contains(uri.getScheme())
                        || URLUtil.isNetworkUrl(url) && !TextUtils.equals(uri.getHost(), Uri.parse(launcher.getStringExtra("url")).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                }
                return false;
            }
        });

        // Registered before loadUrl so that scripts on the first page can already reach Core.
        new Bridge(this, webView).registerPlugin(CorePlugin.class);
        webView.loadUrl(launcher.getStringExtra("url"));
    }
}
