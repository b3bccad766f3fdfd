/*
 * Launches a barcode scan as soon as it is created and closes itself when the scan returns. Any
 * result starting with "http" is passed to OrderPlace.openUrl, together with the JSON options from
 * the starting intent's "options" extra.
 */
package com.elvovia.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvovia.sdk.OrderPlace;
import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerActivity extends Activity {
    private static String TAG = "SdkScannerActivity";
    /**
     * Stays null when the "options" extra is absent or is not valid JSON, and is passed on to
     * openUrl in that state.
     */
    private JSONObject options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String optionsStr = intent.getStringExtra("options");
        if (optionsStr != null) {
            try {
                options = new JSONObject(optionsStr);
            } catch (JSONException e) {
                Log.e(TAG, "INVALID JSON OPTIONS");
            }
        }
        // The scan starts on every creation, including a recreation, since savedInstanceState is
        // not checked.
        startScan();
    }
    private void startScan() {
        IntentIntegrator ii = new IntentIntegrator(this);
        ii.setRequestCode(1733);
        ii.setOrientationLocked(true);
        ii.setPrompt("");
        ii.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (data != null) {
                String result = data.getStringExtra("SCAN_RESULT");
                Log.d(TAG, "scan result:" + result);
                // Request and result codes are not checked. Only a non-null result beginning with
                // "http" opens a URL; anything else just closes the activity.
                if (result != null && result.startsWith("http")) {
                    // finish runs before openUrl, so this activity is already closing when the URL
                    // is opened.
                    finish();
                    OrderPlace.openUrl(this, result, options);
                    return;
                }
            }
        } catch (Exception ex) {
            System.err.println(ex);
        }
        finish();
    }
}
