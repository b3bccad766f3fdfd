package com.elvovia.sdk.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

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

/**
 * Capacitor plugin registered as "Core"; its member and environment state is static, so every
 * instance and every WebContainerActivity sees the last value set.
 */
@CapacitorPlugin(name = "Core")
public class CorePlugin extends Plugin {
    public static boolean DEBUG = false;
    private static Map member;
    private static boolean ENVIRONMENT_PRODUCTION = true;

    private void debug(Object msg) {
        if (DEBUG) {
            System.out.println(msg);
        }
    }

    public static void setMember(Map member) {
        CorePlugin.member = member;
    }

    public static void setENVIRONMENT_PRODUCTION(boolean ENVIRONMENT_PRODUCTION) {
        CorePlugin.ENVIRONMENT_PRODUCTION = ENVIRONMENT_PRODUCTION;
    }

    @Override
    protected void handleOnStart() {

    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");
        debug("CorePlugin echo:" + value);

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void getMember(PluginCall call) {
        // The static member map, null until setMember is called, is returned as it stands.
        debug("CorePlugin getMember:" + member);

        JSObject ret = new JSObject();
        ret.put("member", member);
        call.resolve(ret);
    }

    @PluginMethod
    public void getIsProductionEnvironment(PluginCall call) {
        debug("CorePlugin getIsProductionEnvironment:" + ENVIRONMENT_PRODUCTION);

        JSObject ret = new JSObject();
        ret.put("isPrd", ENVIRONMENT_PRODUCTION);
        call.resolve(ret);

    }


    /**
     * finish and dismiss both close the host activity and never resolve the call.
     */
    @PluginMethod
    public void finish(PluginCall call) {
        getActivity().finish();
    }

    @PluginMethod
    public void dismiss(PluginCall call) {
        getActivity().finish();
    }


    @PluginMethod
    public void openBrowser(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            // A missing url returns without resolving or rejecting, so the JS promise never
            // settles.
            return;
        }
        JSObject options = call.getObject("options", null);
        JSObject member = call.getObject("member", null);
        // Absent flag defaults to production; the value is also written to the static field, so
        // later getIsProductionEnvironment calls report what the last openBrowser passed.
        boolean ENVIRONMENT_PRODUCTION = call.getBoolean("ENVIRONMENT_PRODUCTION", true);

        setENVIRONMENT_PRODUCTION(ENVIRONMENT_PRODUCTION);

        Map memMap = new HashMap();
        if (member != null) {
            // Keys are copied one by one into a plain HashMap because the map is passed as a
            // Serializable intent extra; a key that fails to read is skipped and the rest are
            // still copied.
            Iterator iter = member.keys();
            while (iter.hasNext()) {
                String k = (String) iter.next();
                try {
                    Object v = member.get(k);
                    memMap.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Activity act = this.getActivity();
        Intent intent = new Intent(act, WebContainerActivity.class);

        JSArray externalProtocols = call.getArray("externalProtocols");
        // A malformed externalProtocols array is only logged; the browser still opens without that
        // extra.
        try {
            if (externalProtocols != null) {
                List<String> es = externalProtocols.toList();
                intent.putExtra("externalProtocols", (Serializable) es);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("url", url);
        intent.putExtra("member", (Serializable) memMap);
        intent.putExtra("ENVIRONMENT_PRODUCTION", ENVIRONMENT_PRODUCTION);
        act.startActivity(intent);
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("missing the url");
            return;
        }
        Intent intentExternal = new Intent();
        // Implicit VIEW intent, so the system picks the handler for the URL's scheme.
        intentExternal.setAction("android.intent.action.VIEW");
        intentExternal.setData(Uri.parse(url));
        Activity act = this.getActivity();
        act.startActivity(intentExternal);

        JSObject ret = new JSObject();
        ret.put("open", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void isInstalledApp(PluginCall call) {

        String packname = call.getString("key");
        Activity act = this.getActivity();
        if (packname == null) {
            call.reject("key is missing or is invaild key");
            return;
        }

        try {
            JSObject object = new JSObject();
            PackageManager packageManager = act.getPackageManager();
            List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
            object.put("install", false);

            // Matching ignores case on both sides: "Com.Example.App" matches an installed
            // "com.example.app".
            if (pinfo != null && packname != null) {
                // 小文字化
                packname = packname.toLowerCase(Locale.ENGLISH);

                // The loop does not stop on a match; "install" only ever flips from false to true.
                for (int i = 0; i < pinfo.size(); i++) {
                    String pn = pinfo.get(i).packageName.toLowerCase(Locale.ENGLISH);
                    if (pn.equals(packname)) {
                        object.put("install", true);
                    }
                }
            }
            call.resolve(object);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            call.reject("key is missing or is invaild key");
        }

    }
}
