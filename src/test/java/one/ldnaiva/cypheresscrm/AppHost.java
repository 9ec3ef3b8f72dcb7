/*
 * Drives the app as Android and its web layer do, with Robolectric as the host. launch starts
 * MainActivity as a debug build runs (debuggable, so Capacitor logs as it does there), after giving
 * Robolectric the current WebView package that Bridge.isMinimumWebViewInstalled reads (a stand-in:
 * Robolectric has none). call and addListener post the JSON that Capacitor's JS side
 * sends to the "androidBridge" message handler on the bridge's WebView, run the "CapacitorPlugins"
 * thread and the main looper, and read back what the bridge evaluated: window.Capacitor.fromNative(...).
 */
package one.ldnaiva.cypheresscrm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class AppHost {
    private static int callbackIds;

    private AppHost() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /** Calls a plugin method as the web layer does and returns what it resolved with. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options)
            throws JSONException {
        send(activity, plugin, method, new JSONObject(options));
        return lastMessage(activity).getJSONObject("data");
    }

    static void addListener(MainActivity activity, String plugin, String eventName) throws JSONException {
        send(activity, plugin, "addListener", new JSONObject().put("eventName", eventName));
    }

    /** The last message the bridge sent to JS: a call's result or an event, with its data. */
    static JSONObject lastMessage(MainActivity activity) throws JSONException {
        idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    private static void send(MainActivity activity, String plugin, String method, JSONObject options)
            throws JSONException {
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", String.valueOf(++callbackIds))
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", options);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        idle();
    }

    /** Checks that the activity the app started last is the settings screen ACTION for this package. */
    static void assertSettingsScreenStarted(String action) {
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(action, screen.getAction());
        assertEquals("package:one.ldnaiva.cypheresscrm", screen.getDataString());
    }

    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("CapacitorPlugins".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
