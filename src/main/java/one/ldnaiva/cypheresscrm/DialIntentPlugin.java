/*
 * Buffers one number and its kind in static fields, so MainActivity can store it before the plugin
 * instance or bridge exists, and JS takes it once through takeDialNumber. A later offer overwrites
 * an earlier one that was never taken, and taking clears both fields together under the class
 * lock. wakeListeners only signals JS to pull, because the event carries no number.
 */
package one.ldnaiva.cypheresscrm;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Captures a phone number handed to the app by the OS (e.g. a tel: or sms:
 * intent), so the JS side can pick it up.
 *
 * The launching Intent arrives in [MainActivity]; a static holder buffers
 * the number so it survives whether the app is fresh (number present before the
 * bridge exists) or already running (onNewIntent path).
 */
@CapacitorPlugin(name = "DialIntent")
public class DialIntentPlugin extends Plugin {

    private static String pendingNumber = null;
    private static String pendingKind = null;

    /**
     * Stash an incoming number, tagged with what triggered it ("call" or "text").
     * Static so MainActivity can offer before this plugin instance even exists.
     */
    public static synchronized void offer(String number, String kind) {
        if (number == null || number.trim().isEmpty()) return;
        pendingNumber = number;
        // Any kind other than "text", null included, is stored as "call".
        pendingKind = "text".equals(kind) ? "text" : "call";
    }

    private static synchronized String[] take() {
        String[] out = new String[] { pendingNumber, pendingKind };
        pendingNumber = null;
        pendingKind = null;
        return out;
    }

    /** Returns {number, kind} and clears them. */
    @PluginMethod
    public void takeDialNumber(PluginCall call) {
        String[] taken = take();
        JSObject result = new JSObject();
        // Empty strings rather than nulls signal that nothing was pending.
        result.put("number", taken[0] == null ? "" : taken[0]);
        result.put("kind", taken[1] == null ? "" : taken[1]);
        call.resolve(result);
    }

    /** Fire a live event so an already-loaded WebView picks up a new intent immediately. */
    public void wakeListeners() {
        notifyListeners("dialNumber", new JSObject());
    }
}
