/*
 * Implements a Capacitor plugin named "Core" that lets page scripts open a separate web container
 * screen, close the current screen with result data, and query the device's clipboard,
 * notification setting, installed packages and WebView text zoom. Member, deeplink, environment
 * and debug values live in static fields, so every plugin instance in the process reads the same
 * copy; the static setters and openBrowser write them and the getters read them. Closing data
 * travels in two ways: finish and dismiss set it as the activity result, and they also resolve the
 * call kept by getFinishData, which must run first for the page to receive it.
 */
package com.elvovia.sdk.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebSettings;

import androidx.core.app.NotificationManagerCompat;

import com.elvovia.sdk.WebContainerActivity;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "Core")
public class CorePlugin extends Plugin {

    /**
     * Passed to startActivityForResult in openBrowser so the container's result can be told apart
     * from other activity results.
     */
    public static final int REQUEST_CODE_OPEN_URL = 100001;

    /**
     * Public and static, so it works as one global switch; openBrowser overwrites it with each
     * call's "debug" flag.
     */
    public static boolean DEBUG = false;
    private static Map member;
    private static Map deeplink;
    /**
     * Stays true until setENVIRONMENT_PRODUCTION or openBrowser changes it.
     */
    private static boolean ENVIRONMENT_PRODUCTION = true;

    /**
     * Prints to standard output only while DEBUG is true, so logging costs nothing when it is off.
     */
    private void debug(Object msg) {
        if (DEBUG) {
            System.out.println(msg);
        }
    }

    public static void setMember(Map member) {
        CorePlugin.member = member;
    }

    public static void setDebug(boolean debug){
        CorePlugin.DEBUG = debug;
    }

    public static void setDeeplink(Map deeplink){
        CorePlugin.deeplink = deeplink;
    }

    public static void setENVIRONMENT_PRODUCTION(boolean ENVIRONMENT_PRODUCTION){
        CorePlugin.ENVIRONMENT_PRODUCTION = ENVIRONMENT_PRODUCTION;
    }

    @PluginMethod
    public void echo(PluginCall call) {
        // A missing "value" key yields null, which is returned as is.
        String value = call.getString("value");
        debug("CorePlugin echo:" + value);

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void getMember(PluginCall call){
        // Returns whatever map setMember or openBrowser last stored, as a JSON object. The value is
        // null until one of them runs.
        debug("CorePlugin getMember:" + member);
        JSObject ret = new JSObject();
        ret.put("member", JSONObject.wrap(member));
        call.resolve(ret);
    }

    @PluginMethod
    public void getDeeplink(PluginCall call){
        debug("CorePlugin getDeeplink:" + deeplink);
        JSObject ret = new JSObject();
        // JSONObject.wrap turns the map into a JSON object; a null map becomes JSON null.
        ret.put("deeplink", JSONObject.wrap(deeplink));
        call.resolve(ret);
    }

    @PluginMethod
    public void getIsProductionEnvironment(PluginCall call){
        debug("CorePlugin getIsProductionEnvironment:" + ENVIRONMENT_PRODUCTION);
        JSObject ret = new JSObject();
        ret.put("isPrd", ENVIRONMENT_PRODUCTION);
        call.resolve(ret);
    }

    @PluginMethod
    public void finish(PluginCall call){
        // Without "closedData" no result is set, so the activity closes with Android's default
        // result, RESULT_CANCELED.
        JSObject options = call.getObject("closedData");
        if (options != null){
            // do finish activity
            // 將收到的資料回傳給用戶
            Intent data = new Intent();
            // The data goes into the Intent as a JSON string, and the caller reads it back as a
            // String extra.
            data.putExtra("closedData", options.toString());
            getActivity().setResult(Activity.RESULT_OK, data);

            try{
                // dismissCall is null until getFinishData runs; any failure here is only printed,
                // so the finish below still happens.
                if(dismissCall != null){
                    JSObject result = new JSObject();
                    result.put("closedData", options);
                    dismissCall.resolve(result);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        getActivity().finish();

    }

    @PluginMethod
    public void dismiss(PluginCall call){
        // Performs the same result handling and finish as the finish method.
        JSObject options = call.getObject("closedData");
        if (options != null){
            // do finish activity
            // 將收到的資料回傳給用戶
            Intent data = new Intent();
            data.putExtra("closedData", options.toString());
            getActivity().setResult(Activity.RESULT_OK, data);

            try{
                if(dismissCall != null){
                    JSObject result = new JSObject();
                    result.put("closedData", options);
                    dismissCall.resolve(result);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        getActivity().finish();
    }

    /**
     * Shared by all instances; each getFinishData call replaces the stored call.
     */
    private static PluginCall dismissCall;
    @PluginMethod
    public void getFinishData(PluginCall call){

        dismissCall = call;
        // Kept alive so the call is not released after its first resolve and finish or dismiss can
        // resolve it later.
        dismissCall.setKeepAlive(true);
    }

    @Override
    protected void handleOnStart() {
    }

    private void emitEvents(String eventName, JSObject callDataInfo)
    {
        // Passing true asks Capacitor to keep the event until a listener is registered, so events
        // fired before the page subscribes are not lost.
        notifyListeners(eventName, callDataInfo, true);
    }

    @PluginMethod
    public void openBrowser(PluginCall call){
        String url = call.getString("url");
        if(url == null){
            call.reject("missing the url");
            return;
        }

        call.getObject("options", null);
        JSObject member = call.getObject("member", null);
        JSObject deeplink = call.getObject("deeplink", null);
        boolean clearCache = call.getBoolean("clearCache", false);
        // When the keys are missing, production defaults to true and debug to false, and both
        // static values are overwritten, so later getter calls report this call's settings.
        boolean ENVIRONMENT_PRODUCTION = call.getBoolean("ENVIRONMENT_PRODUCTION", true);
        CorePlugin.setENVIRONMENT_PRODUCTION(ENVIRONMENT_PRODUCTION);

        boolean debug = call.getBoolean("debug", false);
        CorePlugin.DEBUG = debug;

        // JSON entries are copied into HashMaps because an Intent extra must be Serializable; for
        // example {"id":7} becomes a map with key id and value 7.
        Map memMap = new HashMap();
        Map deeplinkMap = new HashMap();

        if(member != null){
            Iterator<String> iter = member.keys();
            while(iter.hasNext()){
                String k = iter.next();
                try{
                    Object v = member.get(k);
                    memMap.put(k, v);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }

        if(deeplink != null){
            Iterator<String> iter = deeplink.keys();
            while(iter.hasNext()){
                String k = iter.next();
                try{
                    Object v = deeplink.get(k);
                    deeplinkMap.put(k, v);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }

        Activity act = getActivity();
        Intent intent = new Intent(act, WebContainerActivity.class);

        // An absent array leaves the extra unset, and a conversion error is only printed, so the
        // container still opens.
        JSArray externalProtocols = call.getArray("externalProtocols");
        try{
            if(externalProtocols != null){
                List<String> es = externalProtocols.toList();
                intent.putExtra("externalProtocols", (Serializable)es);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        intent.putExtra("url", url);
        intent.putExtra("clearCache", clearCache);
        intent.putExtra("member", (Serializable)memMap);
        intent.putExtra("deeplink", (Serializable)deeplinkMap);
        intent.putExtra("ENVIRONMENT_PRODUCTION", ENVIRONMENT_PRODUCTION);

        // Resolves right after launching, not when the container closes; closing data arrives
        // later through the activity result or getFinishData.
        act.startActivityForResult(intent, REQUEST_CODE_OPEN_URL);

        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call){
        String url = call.getString("url");
        if(url == null){
            call.reject("missing the url");
            return;
        }

        Intent intentExternal = new Intent();
        intentExternal.setAction(Intent.ACTION_VIEW);
        // Uri.parse does not validate the string; the call is rejected only when no installed app
        // accepts the view intent.
        intentExternal.setData(Uri.parse(url));

        Activity act = getActivity();
        try{
            act.startActivity(intentExternal);
        }catch (ActivityNotFoundException e){
            call.reject("no app can open the url");
            return;
        }

        JSObject ret = new JSObject();
        ret.put("open", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void isInstalledApp(PluginCall call){
        String packname = call.getString("key");
        Activity act = getActivity();

        if(packname == null) {
            call.reject("key is missing or is invaild key");
            return;
        }

        try{
            JSObject object = new JSObject();
            PackageManager packageManager = act.getPackageManager();
            // Flags of 0 request basic package info, which is all the packageName comparison
            // needs.
            List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);

            object.put("install", false);

            if (pinfo != null && packname != null) {
                // Both sides are lowercased with the English locale so that matching is
                // case-insensitive and does not depend on the device language; "Com.Example.App"
                // matches "com.example.app".
                packname = packname.toLowerCase(Locale.ENGLISH);
                for(int i=0; i < pinfo.size(); i++){
                    String pn = pinfo.get(i).packageName;
                    pn = pn.toLowerCase(Locale.ENGLISH);
                    // The loop does not stop at a match, but later entries can only set the same
                    // true value again.
                    if (pn.equals(packname)){
                        object.put("install", true);
                    }
                }
            }

            call.resolve(object);
        }catch (Exception e){
            e.printStackTrace();
            // Any failure during the lookup is rejected with the same message as a missing key.
            call.reject("key is missing or is invaild key");
        }
    }

    @PluginMethod
    public void checkNotificationPermissions(PluginCall call){
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        // Reports the app-wide notification switch as either "granted" or "denied"; no other value
        // is produced.
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();

        JSObject object = new JSObject();
        try{
            if(areNotificationsEnabled){
                object.put("display", "granted");
            }else {
                object.put("display", "denied");
            }
        }catch (Exception e){
            object.put("display", "denied");
            e.printStackTrace();
        }

        call.resolve(object);
    }

    @PluginMethod
    public void setTextZoom(PluginCall call){
        Float value = call.getFloat("value");
        if(value == null){
            call.reject("missing the value");
            return;
        }

        // Without a bridge the zoom is skipped and the call still resolves successfully.
        if(this.getBridge() != null){
            try{
                Handler mainHandler = new Handler(getContext().getMainLooper()); // 在 UI 執行緒中執行

                // WebView settings must be touched on the UI thread, and plugin methods may run
                // elsewhere. The call resolves before the posted zoom is applied. A value of 1.25
                // becomes a text zoom of 125 percent.
                mainHandler.post(() -> {
                    WebSettings settings = getBridge().getWebView().getSettings();
                    // The float is multiplied by 100 and rounded to an int, so 0.9 becomes a zoom
                    // of 90.
                    int rounded = Math.round(value * 100);
                    settings.setTextZoom(rounded);
                });

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        call.resolve();
    }

    @PluginMethod
    public void readClipboard(PluginCall call){
        JSObject object = new JSObject();

        try{
            CharSequence value = null;
            ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            // Only the first item of the primary clip is read; other items are ignored.
            if(clipboard.hasPrimaryClip()){
                // check types
                if(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
                    // only text
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    // getText can return null for an item without text, which leads to an empty
                    // "value" below.
                    value = item.getText();
                }else{
                    // some type ex: html, text, uri,....
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    // coerceToText converts HTML, URI or intent items into plain text.
                    value = item.coerceToText(getContext()).toString();
                }
            }

            // The default type when the text is not a data URI.
            String type = "text/plain";

            if(value != null){
                object.put("value", value.toString());
            }else{
                object.put("value", "");
            }

            // data URI: take its mime type
            if(value != null && value.toString().startsWith("data:")){
                // For "data:image/png;base64,..." the split on ";" gives "data:image/png" and the
                // split on ":" then gives "image/png".
                type = value.toString().split(";")[0].split(":")[1];
            }
            object.put("type", type);

        }catch (Exception e){
            // On any failure both fields are empty strings, and the call still resolves instead of
            // being rejected.
            object.put("value", "");
            object.put("type", "");
            e.printStackTrace();
        }

        call.resolve(object);
    }
}
