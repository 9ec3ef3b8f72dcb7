/*
 * Bridges the web layer of a Capacitor app to native push handling: it reports the Firebase
 * messaging token, the state of several Android permissions and the last stored push, and it opens
 * system settings screens. A static reference to the loaded plugin lets the messaging service push
 * token refreshes and incoming pushes to JavaScript listeners. When no plugin is loaded, those
 * live events are dropped, and the web side reads what PushState has stored instead. Every plugin
 * method resolves its call and never rejects, so callers always get an object, filled with
 * defaults where data is missing.
 */
package one.ldnaiva.cypheresscrm;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

@CapacitorPlugin(name = "Push")
public class PushPlugin extends Plugin {
    /**
     * Set on load and cleared on destroy. Static callers copy it into a local first, so a clear
     * between the null check and the call cannot cause a null dereference.
     */
    private static PushPlugin instance;

    @Override
    public void load() {
        instance = this;
        Context context = getContext();
        if (context != null) {
            // Channels are created on load so they exist before any notification or foreground
            // service uses them; this is skipped when no context is available.
            CallKeepAliveService.ensureChannels(context);
            PushNotifier.ensureChannels(context);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared only if it still points at this object, so destroying an older plugin cannot
        // wipe a newer one that has already loaded.
        if (instance == this) instance = null;
        super.handleOnDestroy();
    }

    /**
     * Null tokens are ignored, and so is the case where no plugin is loaded; the token then
     * reaches JavaScript only through getPushToken reading the stored copy. The true flag asks
     * Capacitor to retain the event until a listener consumes it.
     */
    public static void forwardTokenRefresh(String token) {
        PushPlugin p = instance;
        if (p == null || token == null) return;
        JSObject data = new JSObject();
        data.put("token", token);
        p.notifyListeners("pushTokenRefresh", data, true);
    }

    /**
     * pushObject turns every field into a string, empty when the value is null, so listeners never
     * see null fields.
     */
    public static void forwardPushReceived(String type, String from, String to, String callSid,
                                           String threadKey, String preview, String at) {
        PushPlugin p = instance;
        if (p == null) return;
        p.notifyListeners("pushReceived", PushState.pushObject(
            type, from, to, callSid, threadKey, preview, at
        ), true);
    }

    @PluginMethod
    public void getPushToken(PluginCall call) {
        // isFirebaseConfigured already returns false for a null context, so both failure cases
        // produce token null and firebaseConfigured false without contacting Firebase.
        Context ctx = getContext();
        boolean firebase = PushState.isFirebaseConfigured(ctx);
        if (ctx == null || !firebase) {
            JSObject data = new JSObject();
            data.put("token", JSONObject.NULL);
            data.put("firebaseConfigured", firebase);
            call.resolve(data);
            return;
        }
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        String token = null;
                        // A fresh non-empty token is saved, so later calls and getPermissionHealth
                        // can see it even when Firebase cannot be reached.
                        if (task.isSuccessful()) {
                            token = task.getResult();
                            if (token != null && !token.isEmpty()) {
                                PushState.saveToken(ctx, token);
                            }
                        }
                        // Covers both a failed task and a successful one with an empty result. For
                        // example, a network failure with a token stored earlier still resolves
                        // that stored token.
                        if (token == null || token.isEmpty()) {
                            token = PushState.token(ctx);
                        }
                        JSObject data = new JSObject();
                        data.put("token", token == null ? JSONObject.NULL : token);
                        data.put("firebaseConfigured", true);
                        call.resolve(data);
                    }
                }
            );
        } catch (Exception e) {
            // Reached if getInstance or getToken throws before a listener is attached; the call
            // still resolves with the cached token, and firebaseConfigured is true because
            // configuration was checked above.
            JSObject data = new JSObject();
            String cached = PushState.token(ctx);
            data.put("token", cached == null ? JSONObject.NULL : cached);
            data.put("firebaseConfigured", true);
            call.resolve(data);
        }
    }

    @PluginMethod
    public void getPermissionHealth(PluginCall call) {
        Context context = getContext();
        JSObject data = new JSObject();
        data.put("notifications", notificationsOk(context));
        data.put("batteryExempt", batteryExempt(context));
        data.put("fullScreenIntent", fullScreenIntentOk(context));
        data.put("overlay", overlayOk(context));
        data.put("pushTokenPresent", PushState.token(context) != null);
        data.put("firebaseConfigured", PushState.isFirebaseConfigured(context));
        call.resolve(data);
    }

    @PluginMethod
    public void openPermissionSettings(PluginCall call) {
        Context context = getContext();
        // A missing kind becomes the empty string, which settingsIntent maps to null, so launched
        // stays false.
        String kind = call.getString("kind", "");
        boolean launched = false;
        if (context != null && kind != null) {
            Intent intent = settingsIntent(context, kind);
            if (intent != null) {
                try {
                    // This flag lets the start succeed even when the context is not an Activity. A
                    // start that throws, for example when nothing on the device handles the
                    // action, is swallowed and reported as launched false.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    launched = true;
                } catch (Exception ignored) {}
            }
        }
        JSObject data = new JSObject();
        data.put("launched", launched);
        data.put("kind", kind == null ? "" : kind);
        call.resolve(data);
    }

    @PluginMethod
    public void setPhoneSessionActive(PluginCall call) {
        // A missing value defaults to false. The response echoes the value read back from
        // preferences, which is false if there is no context to store it in.
        Boolean active = call.getBoolean("active", false);
        PushState.setPhoneSessionActive(getContext(), active != null && active);
        JSObject data = new JSObject();
        data.put("active", PushState.isPhoneSessionActive(getContext()));
        call.resolve(data);
    }

    @PluginMethod
    public void getPendingPush(PluginCall call) {
        // Taking the push removes it, so a second call resolves an object of seven empty strings.
        // The result is rebuilt field by field, so only the seven known keys reach JavaScript.
        JSObject push = PushState.takePendingPush(getContext());
        if (push == null) {
            call.resolve(PushState.pushObject("", "", "", "", "", "", ""));
            return;
        }
        call.resolve(PushState.pushObject(
            push.getString("type", ""),
            push.getString("from", ""),
            push.getString("to", ""),
            push.getString("callSid", ""),
            push.getString("threadKey", ""),
            push.getString("preview", ""),
            push.getString("at", "")
        ));
    }

    private boolean notificationsOk(Context context) {
        if (context == null) return false;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An app-level block makes this false on every version; a null manager skips this check.
        if (nm != null && !nm.areNotificationsEnabled()) return false;
        // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so enabled notifications
        // are enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    private boolean batteryExempt(Context context) {
        if (context == null) return false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    private boolean fullScreenIntentOk(Context context) {
        if (context == null) return false;
        // canUseFullScreenIntent exists only from API 34, so older versions are reported as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.canUseFullScreenIntent();
    }

    private boolean overlayOk(Context context) {
        if (context == null) return false;
        return Settings.canDrawOverlays(context);
    }

    /**
     * Returns null for unknown kinds and for fullScreen below API 34, which makes
     * openPermissionSettings report launched false. Package-scoped actions get a "package:" URI
     * for this app.
     */
    private Intent settingsIntent(Context context, String kind) {
        String pkg = context.getPackageName();
        switch (kind) {
            case "fullScreen":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null;
                Intent full = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                full.setData(Uri.parse("package:" + pkg));
                return full;
            case "battery":
                Intent battery = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                battery.setData(Uri.parse("package:" + pkg));
                return battery;
            case "notifications":
                // The per-app notification settings action requires API 26; older versions fall
                // back to the app details screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                    return intent;
                }
                return appDetailsIntent(pkg);
            case "overlay":
                Intent overlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                overlay.setData(Uri.parse("package:" + pkg));
                return overlay;
            case "appDetails":
                return appDetailsIntent(pkg);
            default:
                return null;
        }
    }

    private Intent appDetailsIntent(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        return intent;
    }
}
