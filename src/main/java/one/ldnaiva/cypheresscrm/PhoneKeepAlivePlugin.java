/*
 * Exposes a Capacitor plugin that lets the web layer start and stop the keep-alive foreground
 * service, read permission and power state, open the related system settings screens, and post or
 * clear call and message notifications. Native code outside the WebView reaches it through static
 * methods. Call actions, notification-tap targets and audio-focus events are forwarded as listener
 * events through the registered instance, and the first two are also parked in static slots that
 * the take methods drain once. A second set of statics tracks the call that is ringing, so this
 * class and PushNotifier agree on which call owns notification 4202. Most methods resolve with a
 * snapshot from state() merged with their own result flags.
 */
package one.ldnaiva.cypheresscrm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge WebView ↔ {@link CallKeepAliveService}: JS starts and stops the keep-alive
 * session through startSession / stopSession.
 *
 * <p>Also the inbound-call seam: {@link #showIncomingCall} posts a heads-up
 * notification; call actions are handed back to JS via the {@code callAction}
 * event (and parked for {@code takeCallAction} if JS isn't listening yet).
 */
@CapacitorPlugin(name = "PhoneKeepAlive")
public class PhoneKeepAlivePlugin extends Plugin {

    /** The live plugin instance, registered in load(); null once destroyed. */
    private static PhoneKeepAlivePlugin instance;

    /** Last call action, kept until JS takes it. */
    private static String pendingCallAction = null;
    /**
     * Paired with pendingCallAction and always written and cleared together with it under the
     * class lock.
     */
    private static String pendingCallId = null;

    /** Last notification tap payload, kept until JS takes it. */
    private static JSObject pendingTarget = null;

    /** Park a call action and forward it to JS if the plugin is loaded. */
    public static synchronized void offerCallAction(String action, String callId) {
        // The slot is filled before the event fires and the event does not clear it, so a later
        // takeCallAction still returns this action even when a listener already got it; a newer
        // action overwrites an untaken older one.
        pendingCallAction = action;
        pendingCallId = callId;
        // The static is copied into a local so the null check and the notifyListeners call see the
        // same instance even if handleOnDestroy clears the field in between.
        PhoneKeepAlivePlugin inst = instance;
        if (inst != null) {
            JSObject data = new JSObject();
            // Nulls go out as empty strings so JS always receives both keys.
            data.put("action", action == null ? "" : action);
            data.put("callId", callId == null ? "" : callId);
            inst.notifyListeners("callAction", data);
        }
    }

    /** Atomically read + clear the pending action so it's delivered exactly once. */
    private static synchronized String[] takeCallActionSlot() {
        // Shares the class lock with offerCallAction, so a concurrently offered action lands
        // either before the read, and is returned, or after the clear, and stays pending.
        String a = pendingCallAction;
        String id = pendingCallId;
        pendingCallAction = null;
        pendingCallId = null;
        return new String[] { a, id };
    }

    /** Park a notification-tap target and forward it to JS if it's listening. */
    public static synchronized void offerNotificationTarget(JSObject target) {
        // A null target clears any pending one and fires no event.
        pendingTarget = target;
        PhoneKeepAlivePlugin inst = instance;
        if (inst != null && target != null) {
            inst.notifyListeners("notificationTarget", target);
        }
    }

    /** Atomically read + clear the pending target so it's delivered exactly once. */
    private static synchronized JSObject takeNotificationTargetSlot() {
        JSObject t = pendingTarget;
        pendingTarget = null;
        return t;
    }

    /**
     * Forwards an audio-focus event to JS if the plugin is loaded; dropped otherwise.
     * Unlike call actions there is no pending slot for these.
     */
    public static void forwardAudioFocusEvent(String type) {
        PhoneKeepAlivePlugin inst = instance;
        if (inst == null) {
            return;
        }
        JSObject data = new JSObject();
        // A null type reaches JS as an empty string, and with no registered instance the event is
        // lost.
        data.put("type", type == null ? "" : type);
        inst.notifyListeners("audioFocusEvent", data);
    }

    /** The already-rung call we're currently showing, as {id, caller}. Cleared when it ends. */
    private static volatile String activeCallId = null;
    /**
     * Volatile so a ring recorded on one thread is seen by a check on another; the id and label
     * are two separate stores, not one atomic update.
     */
    private static volatile String activeCallerLabel = "";

    /** True while an incoming call is marked as ringing. */
    public static boolean hasActiveIncomingCall() {
        // markIncomingCallActive stores "" for a null id, so a call rung without an id still
        // counts as active here.
        return activeCallId != null;
    }

    /** Remember the call we just rang so other ring paths can recognize the same call. */
    public static void markIncomingCallActive(String callId, String caller) {
        // Null inputs become empty strings rather than null.
        activeCallId = callId == null ? "" : callId;
        activeCallerLabel = caller == null ? "" : caller;
    }

    /**
     * Called when the ring notification is torn down. Only clears if it's the call
     * we're tracking (or no id was supplied) so a stray hide of an old call can't
     * drop a new one mid-ring.
     */
    public static void clearIncomingCallActive(String callId) {
        // Example: while "B" is ringing, a hide for "A" leaves the marker alone, while a hide for
        // "B", for "" or for null clears it.
        if (callId == null || callId.isEmpty() || callId.equals(activeCallId)) {
            activeCallId = null;
            activeCallerLabel = "";
        }
    }

    /** Id of the call currently marked as ringing, or null. */
    public static String activeIncomingCallId() {
        return activeCallId;
    }

    @Override
    public void load() {
        // Registering here is what lets the static offer and forward methods reach JS; until then
        // they only fill the pending slots.
        instance = this;
        Context ctx = getContext();
        if (ctx != null) {
            // Creates the notification channels up front so later posts have a channel to land in.
            CallKeepAliveService.ensureChannels(ctx);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Only unregisters if this is still the registered instance, so destroying an older plugin
        // after a newer one has loaded does not cut off the newer one's events.
        if (instance == this) {
            instance = null;
        }
        super.handleOnDestroy();
    }

    private boolean isBatteryExempt() {
        Context ctx = getContext();
        if (ctx == null) return false;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    private boolean notificationsGranted() {
        Context ctx = getContext();
        if (ctx == null) return false;
        // Before API 33 there is no runtime notification permission, so notifications are reported
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean fullScreenIntentAllowed() {
        Context ctx = getContext();
        if (ctx == null) return false;
        // The full-screen intent access check exists only from API 34; earlier versions report it
        // as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.canUseFullScreenIntent();
    }

    /**
     * Snapshot for JS: the service flags read from CallKeepAliveService, the three checks above,
     * and the SDK level so JS can tell which checks mean anything.
     */
    private JSObject state() {
        JSObject out = new JSObject();
        out.put("serviceRunning", CallKeepAliveService.isRunning());
        out.put("wakeLockHeld", CallKeepAliveService.isWakeLockHeld());
        out.put("focusHeld", CallKeepAliveService.isFocusHeld());
        out.put("batteryExempt", isBatteryExempt());
        out.put("notificationsGranted", notificationsGranted());
        out.put("fullScreenIntentAllowed", fullScreenIntentAllowed());
        out.put("sdk", Build.VERSION.SDK_INT);
        return out;
    }

    @PluginMethod
    public void startSession(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("No application context.");
            return;
        }
        // Reason defaults to "phone" and is handed to the service in the START intent.
        String reason = call.getString("reason", "phone");
        Intent intent = new Intent(ctx, CallKeepAliveService.class);
        intent.setAction(CallKeepAliveService.ACTION_START);
        intent.putExtra(CallKeepAliveService.EXTRA_REASON, reason);
        // Boolean.TRUE.equals keeps a null from the bridge from being unboxed; anything but true
        // becomes false.
        boolean lineLive = Boolean.TRUE.equals(call.getBoolean("lineLive", false));
        intent.putExtra(CallKeepAliveService.EXTRA_LINE_LIVE, lineLive);

        boolean started = true;
        // startForegroundService can throw when the OS refuses a foreground start, for example
        // from the background on newer Android; this is reported as ok false in a resolved result
        // rather than as a rejection.
        try {
            ContextCompat.startForegroundService(ctx, intent);
        } catch (Exception e) {
            started = false;
        }
        // startForegroundService returns before the service starts, so the service flags read here
        // may not yet reflect this start.
        JSObject result = state();
        result.put("ok", started);
        if (started) {
            result.put("reason", reason);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void stopSession(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("No application context.");
            return;
        }
        String reason = call.getString("reason", "phone");
        Intent intent = new Intent(ctx, CallKeepAliveService.class);
        // Stopping goes through startService with a STOP action rather than stopService, so the
        // service receives the reason with the request.
        intent.setAction(CallKeepAliveService.ACTION_STOP);
        intent.putExtra(CallKeepAliveService.EXTRA_REASON, reason);
        // A failed delivery is swallowed and ok is still reported as true.
        try {
            ctx.startService(intent);
        } catch (Exception ignored) {
        }
        JSObject result = state();
        result.put("ok", true);
        result.put("reason", reason);
        call.resolve(result);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(state());
    }

    /**
     * Opens the system "ignore battery optimizations" prompt for this app. Returns the
     * current exemption state so JS can re-check after the user flips the toggle.
     */
    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        if (ctx == null) {
            out.put("launched", false);
            call.resolve(out);
            return;
        }
        boolean launched = false;
        // The prompt opens only when the app is not already exempt; otherwise launched stays
        // false.
        if (!isBatteryExempt()) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                // NEW_TASK lets the start work even when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                launched = true;
            } catch (Exception ignored) {
                // Prompt unavailable; report it as not launched.
            }
        }
        out.put("launched", launched);
        // Read again right after launching, before the user has answered, so this usually still
        // shows the old value and JS has to call getState later.
        out.put("batteryExempt", isBatteryExempt());
        call.resolve(out);
    }

    /** Opens the Android 14+ Settings screen that controls full-screen intent access. */
    @PluginMethod
    public void requestFullScreenIntentAccess(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        boolean launched = false;
        // Skipped below API 34 and when access is already granted; in both cases launched is
        // false.
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && !fullScreenIntentAllowed()) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                launched = true;
            } catch (Exception ignored) {
                // Settings page unavailable; report it as not launched.
            }
        }
        out.put("launched", launched);
        out.put("fullScreenIntentAllowed", fullScreenIntentAllowed());
        call.resolve(out);
    }

    /**
     * Post the full-screen ringing notification for {callId, from, name}. Tapping it
     * opens MainActivity with crmIncomingCall; Answer / Decline go through
     * CallActionReceiver.
     */
    @PluginMethod
    public void showIncomingCall(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("No application context.");
            return;
        }
        String callId = call.getString("callId", "");
        String from = call.getString("from", "");
        String name = call.getString("name", "");
        // The caller label falls back from a non-blank name to from, then to "Incoming call"; for
        // example name "  " with from "x" shows "x".
        String caller = (name != null && !name.trim().isEmpty()) ? name : from;
        if (caller == null || caller.trim().isEmpty()) caller = "Incoming call";
        // Record the ringing call before posting so other ring paths see it.
        activeCallId = callId;
        // Written directly rather than through markIncomingCallActive, so a null callId leaves
        // activeCallId null and hasActiveIncomingCall false.
        activeCallerLabel = caller;

        // Called here as well as in load, so posting still finds its channel if it is missing at
        // this point.
        CallKeepAliveService.ensureChannels(ctx);

        // Tapping the card opens the app with the incoming-call extras.
        Intent open = new Intent(ctx, MainActivity.class);
        open.setAction(Intent.ACTION_MAIN);
        // Together with NEW_TASK, CLEAR_TOP plus SINGLE_TOP bring an existing MainActivity to the
        // front and deliver the extras to it instead of stacking a new instance.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra(MainActivity.EXTRA_INCOMING_CALL, true);
        open.putExtra(MainActivity.EXTRA_CALL_ID, callId == null ? "" : callId);
        // Fixed request codes 9101 to 9103 keep the open, answer and decline PendingIntents apart,
        // and UPDATE_CURRENT swaps in the newest callId extras. An explicit mutability flag such
        // as IMMUTABLE is required from Android 12.
        PendingIntent openPi = PendingIntent.getActivity(ctx, 9101, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent answer = new Intent(ctx, CallActionReceiver.class);
        answer.setAction(CallActionReceiver.ACTION_ANSWER);
        answer.putExtra(CallActionReceiver.EXTRA_CALL_ID, callId == null ? "" : callId);
        PendingIntent answerPi = PendingIntent.getBroadcast(ctx, 9102, answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent decline = new Intent(ctx, CallActionReceiver.class);
        decline.setAction(CallActionReceiver.ACTION_DECLINE);
        decline.putExtra(CallActionReceiver.EXTRA_CALL_ID, callId == null ? "" : callId);
        PendingIntent declinePi = PendingIntent.getBroadcast(ctx, 9103, decline,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The card is ongoing and not auto-cancelled, so it stays until it is cancelled or
        // replaced. The same PendingIntent serves as both content and full-screen intent, so on a
        // locked screen the app opens directly.
        NotificationCompat.Builder b = new NotificationCompat.Builder(
                ctx, CallKeepAliveService.CALL_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("Incoming call")
                .setContentText(caller)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(openPi)
                .setFullScreenIntent(openPi, true)
                .addAction(android.R.drawable.sym_call_incoming, "Answer", answerPi)
                .addAction(android.R.drawable.sym_call_missed, "Decline", declinePi);
        Notification n = b.build();

        boolean posted = true;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            try {
                // Id 4202 is the same one PushNotifier uses for its ring card, so a second ring
                // replaces whichever card is up and either class's cancel removes it.
                nm.notify(CallKeepAliveService.CALL_NOTIFICATION_ID, n);
            } catch (Exception e) {
                posted = false;
            }
        } else {
            posted = false;
        }
        // ok and posted carry the same value; both are false when NotificationManager is missing
        // or notify throws.
        JSObject out = state();
        out.put("ok", posted);
        out.put("posted", posted);
        call.resolve(out);
    }

    /** Clear the ringing notification once the call resolves some other way (answered, ended). */
    @PluginMethod
    public void hideIncomingCall(PluginCall call) {
        Context ctx = getContext();
        String hideId = call.getString("callId", "");
        // Same guard as in PushNotifier.cancelIncomingCall — a stale/loser-path hide
        // for an OLD call must not drop activeCallId while a NEW call is mid-ring.
        if (hideId == null || hideId.isEmpty() || hideId.equals(activeCallId)) {
            activeCallId = null;
            activeCallerLabel = "";
        }
        // The notification is cancelled unless another call is still marked as ringing.
        if (ctx != null && !hasActiveIncomingCall()) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                try {
                    nm.cancel(CallKeepAliveService.CALL_NOTIFICATION_ID);
                } catch (Exception ignored) {
                }
            }
        }
        JSObject out = state();
        out.put("ok", true);
        call.resolve(out);
    }

    /**
     * Post a message notification. Tapping it opens the app on that thread
     * (crmNotifyThread extra).
     */
    @PluginMethod
    public void showMessageNotification(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("No application context.");
            return;
        }
        // JS passes the thread as threadKey; a missing key defaults to "", which still produces an
        // id below.
        String threadId = call.getString("threadKey", "");
        String from = call.getString("from", "");
        String preview = call.getString("preview", "");

        CallKeepAliveService.ensureChannels(ctx);

        Intent open = new Intent(ctx, MainActivity.class);
        open.setAction(Intent.ACTION_MAIN);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra(MainActivity.EXTRA_NOTIFY_THREAD, threadId == null ? "" : threadId);
        // The same number serves as request code and notification id, 4300 plus the key's hash
        // modulo 400. An empty key hashes to 0 and gives 4300.
        int reqCode = Math.abs((threadId == null ? "" : threadId).hashCode()) % 400
                + CallKeepAliveService.MESSAGE_NOTIFICATION_ID_BASE;
        PendingIntent openPi = PendingIntent.getActivity(ctx, reqCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = (from != null && !from.trim().isEmpty()) ? from : "New message";
        // A null preview becomes "" and is also fed to BigTextStyle, so long previews expand.
        String text = preview == null ? "" : preview;

        // One notification per thread (id derived from the thread key) so repeats
        // update in place instead of stacking.
        NotificationCompat.Builder b = new NotificationCompat.Builder(
                ctx, CallKeepAliveService.MESSAGE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(openPi);
        Notification n = b.build();

        boolean posted = true;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            try {
                nm.notify(reqCode, n);
            } catch (Exception e) {
                posted = false;
            }
        } else {
            posted = false;
        }
        // Unlike the call methods, this result carries no state() snapshot.
        JSObject out = new JSObject();
        out.put("ok", posted);
        out.put("posted", posted);
        call.resolve(out);
    }

    /** Return and clear a pending call action (Answer / Decline). */
    @PluginMethod
    public void takeCallAction(PluginCall call) {
        String[] slot = takeCallActionSlot();
        if (slot[0] == null) {
            // Nothing in memory: fall back to the action parked in PushState.
            String[] parked = PushState.takePendingCallAction(getContext());
            if (parked != null) slot = parked;
        } else {
            // Drain the parked copy too so it can't be delivered twice later.
            PushState.takePendingCallAction(getContext());
        }
        // With nothing in memory and nothing parked, JS gets empty strings for both action and
        // callId.
        JSObject out = new JSObject();
        out.put("action", slot[0] == null ? "" : slot[0]);
        out.put("callId", slot[1] == null ? "" : slot[1]);
        call.resolve(out);
    }

    /** Return and clear the last notification tap target; {"kind":""} if there is none. */
    @PluginMethod
    public void takeNotificationTarget(PluginCall call) {
        // A present target is resolved as it is, so JS receives exactly the fields that were
        // offered.
        JSObject slot = takeNotificationTargetSlot();
        if (slot == null) {
            JSObject out = new JSObject();
            out.put("kind", "");
            call.resolve(out);
            return;
        }
        call.resolve(slot);
    }
}
