/*
 * Receives Firebase data messages and turns them into app actions. Each message's fields are
 * normalized to strings, stored as the pending push, forwarded live to the plugin if it is loaded,
 * and then dispatched by type to show or cancel notifications. For an incoming call it starts
 * CallKeepAliveService with the push reason and schedules a stop for that reason 120 s later; a
 * cancel message stops it at once. New tokens are stored and forwarded the same way.
 */
package one.ldnaiva.cypheresscrm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RingMessagingService extends FirebaseMessagingService {
    static final String PUSH_REASON = "push";
    /**
     * 120_000 ms is 120 s, measured from the latest incoming-call push.
     */
    private static final long PUSH_REASON_HOLD_MS = 120_000L;

    /**
     * Bound to the main looper, so the delayed release runs on the main thread whichever thread
     * delivers messages. Static, so a recreated service still reaches a release that an earlier
     * instance scheduled.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The handler posts nothing else, so clearing its messages cancels a release that is already
     * scheduled, whichever instance posted it.
     */
    private final Runnable releasePushReason =
        () -> stopKeepAliveReason(getApplicationContext(), PUSH_REASON);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) return;
        Map<String, String> data = remoteMessage.getData();
        // Messages without a data payload are ignored entirely.
        if (data == null || data.isEmpty()) return;

        final String type = nz(data.get("type"));
        final String from = nz(data.get("from"));
        final String to = nz(data.get("to"));
        final String callSid = nz(data.get("callSid"));
        final String threadKey = nz(data.get("threadKey"));
        final String preview = nz(data.get("preview"));
        final String at = nz(data.get("at"));

        Context context = getApplicationContext();
        // Every message type is stored before forwarding, so a web layer that is not running yet
        // can still pick it up through getPendingPush.
        PushState.savePendingPush(context, PushState.pushObject(
            type, from, to, callSid, threadKey, preview, at
        ));
        PushPlugin.forwardPushReceived(type, from, to, callSid, threadKey, preview, at);

        switch (type) {
            case "INCOMING_CALL":
                startKeepAliveReason(context, PUSH_REASON);
                // Example: a second INCOMING_CALL 60 s after the first cancels the first timer, so
                // the release happens 120 s after the second push, which is 180 s after the first.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(releasePushReason, PUSH_REASON_HOLD_MS);
                PushNotifier.showIncomingCall(context, from, to, callSid, at);
                break;
            case "CALL_CANCEL":
                // The pending release is removed first, so no delayed stop fires after this
                // immediate one.
                handler.removeCallbacksAndMessages(null);
                PushNotifier.cancelIncomingCall(context, callSid);
                stopKeepAliveReason(context, PUSH_REASON);
                break;
            case "SMS":
                PushNotifier.showMessage(context, from, to, threadKey, preview, at);
                break;
            case "MISSED_CALL":
                PushNotifier.showMissedCall(context, from, to, callSid, at);
                break;
            // Unknown types are still stored and forwarded but show nothing.
            default:
                break;
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Empty tokens are neither stored nor forwarded.
        if (token == null || token.isEmpty()) return;
        PushState.saveToken(getApplicationContext(), token);
        PushPlugin.forwardTokenRefresh(token);
    }

    static void startKeepAliveReason(Context context, String reason) {
        if (context == null) return;
        Intent intent = new Intent(context, CallKeepAliveService.class);
        intent.setAction(CallKeepAliveService.ACTION_START);
        intent.putExtra(CallKeepAliveService.EXTRA_REASON, reason);
        try {
            // A foreground-service start is needed for a service started from the background on
            // API 26+. Exceptions, such as background start restrictions, are swallowed.
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception ignored) {}
    }

    static void stopKeepAliveReason(Context context, String reason) {
        if (context == null) return;
        Intent intent = new Intent(context, CallKeepAliveService.class);
        intent.setAction(CallKeepAliveService.ACTION_STOP);
        intent.putExtra(CallKeepAliveService.EXTRA_REASON, reason);
        try {
            // Sends a STOP intent carrying the reason, leaving it to the service to handle that
            // reason instead of stopping the service outright. Exceptions are swallowed.
            context.startService(intent);
        } catch (Exception ignored) {}
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
