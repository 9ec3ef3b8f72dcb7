/*
 * Registers the native plugins, then turns each launching or new intent into buffered data for the
 * web layer: a dial or SMS number for DialIntentPlugin, a call or thread target for
 * PhoneKeepAlivePlugin, and push fields saved through PushState. The same three capture steps run
 * from onCreate, before the bridge starts, and from onNewIntent, which also signals
 * DialIntentPlugin's listeners. onResume lets the window show over the lock screen and wake the
 * display only while PhoneKeepAlivePlugin reports an incoming call. Microphone and, on Android
 * 13+, notification permissions are requested when missing.
 */
package one.ldnaiva.cypheresscrm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry activity. Registers each native plugin BEFORE super.onCreate() so the
 * bridge picks them up:
 *
 * - [CallAudioPlugin]
 * - [DialIntentPlugin] hands OS-dialed numbers into the bridge
 * - [PhoneKeepAlivePlugin] keeps the phone app alive in the background
 * - [PushPlugin]
 */
public class MainActivity extends BridgeActivity {

    private static final int PERMISSION_REQUEST_CODE = 7001;

    // Intent extras carried by the launching intent when the user taps a
    // notification. captureNotificationIntent and capturePushIntent read them.
    public static final String EXTRA_INCOMING_CALL = "crmIncomingCall";
    public static final String EXTRA_CALL_ID = "crmCallId";
    public static final String EXTRA_NOTIFY_THREAD = "crmNotifyThread";
    public static final String EXTRA_PUSH_TYPE = "crmPushType";
    public static final String EXTRA_PUSH_FROM = "crmPushFrom";
    public static final String EXTRA_PUSH_TO = "crmPushTo";
    public static final String EXTRA_PUSH_CALL_SID = "crmPushCallSid";
    public static final String EXTRA_PUSH_THREAD_KEY = "crmPushThreadKey";
    public static final String EXTRA_PUSH_PREVIEW = "crmPushPreview";
    public static final String EXTRA_PUSH_AT = "crmPushAt";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CallAudioPlugin.class);
        registerPlugin(DialIntentPlugin.class);
        registerPlugin(PhoneKeepAlivePlugin.class);
        registerPlugin(PushPlugin.class);
        // If this cold start was launched by an OS dial intent, capture the number
        // before the bridge is up so the first JS read returns it.
        captureDialIntent(getIntent());
        // Capture an originating incoming-call / notification-tap intent before the
        // bridge is up too.
        captureNotificationIntent(getIntent());
        // Save any push data from a tapped push notification as the pending push.
        capturePushIntent(getIntent());
        // Runs after the captures, so the buffered data is in place before the bridge and web
        // layer start.
        super.onCreate(savedInstanceState);
        // Ask for the runtime permissions a live business line needs up front:
        // microphone (for the call) and notifications (on Android 13+).
        requestCallPermissionsIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show over the lock screen and turn the screen on only while an
        // incoming call is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Re-evaluated on every resume, so both flags are cleared again once no incoming call
            // is active.
            boolean ringing = PhoneKeepAlivePlugin.hasActiveIncomingCall();
            try {
                setShowWhenLocked(ringing);
                setTurnScreenOn(ringing);
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the one that first launched
        // the activity.
        setIntent(intent);
        // A second dial intent (app already running) — buffer it and wake any
        // currently-loaded webapp so it doesn't have to wait for a resume.
        captureDialIntent(intent);
        // Originating-call / notification-tap for an already-running process.
        captureNotificationIntent(intent);
        // Push data delivered to the already-running activity.
        capturePushIntent(intent);
        try {
            if (getBridge() != null) {
                // Looked up by the registered name "DialIntent", and the instanceof check guards
                // the cast.
                PluginHandle handle = getBridge().getPlugin("DialIntent");
                if (handle != null && handle.getInstance() instanceof DialIntentPlugin) {
                    ((DialIntentPlugin) handle.getInstance()).wakeListeners();
                }
            }
        } catch (Exception ignored) {
            // best-effort; the next resume pull covers it
        }
    }

    /**
     * Accepts dial, view or sendto intents carrying a tel, sms or smsto URI and offers the bare
     * number, tagged "text" for the SMS schemes.
     */
    private void captureDialIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Accept BOTH the dialer (tel:) and the SMS app (sms:/smsto:) launch
        // intents, tagging each with the kind so the JS side routes accordingly.
        if (!Intent.ACTION_DIAL.equals(action)
            && !Intent.ACTION_VIEW.equals(action)
            && !Intent.ACTION_SENDTO.equals(action)) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) return;
        String scheme = data.getScheme();
        boolean isTel = "tel".equals(scheme);
        boolean isSms = "sms".equals(scheme) || "smsto".equals(scheme);
        if (!isTel && !isSms) return;
        // Drop any query and take the part before any parameter separator
        // as the dialable number.
        String sspPart = data.getSchemeSpecificPart();
        if (sspPart == null) return;
        // For example, a scheme-specific part of 5550100;ext=12?body=hi becomes 5550100;ext=12
        // here and 5550100 after the split.
        int qIndex = sspPart.indexOf('?');
        if (qIndex >= 0) {
            sspPart = sspPart.substring(0, qIndex);
        }
        String[] parts = sspPart.split("[;,]");
        // split drops trailing empty strings, so a part made only of separators yields no elements
        // and the whole part is kept.
        String number = parts.length > 0 ? parts[0] : sspPart;
        // Uri.decode turns any remaining percent-escapes into characters before trimming. A number
        // that trims to empty is ignored.
        number = Uri.decode(number).trim();
        if (number.isEmpty()) return;
        DialIntentPlugin.offer(number, isSms ? "text" : "call");
    }

    /**
     * Turn an incoming-call / notification-tap intent into a notification
     * target offered to PhoneKeepAlivePlugin. Fails silently; a plain launch
     * has no such extras.
     */
    private void captureNotificationIntent(Intent intent) {
        if (intent == null) return;
        try {
            // Tapped incoming-call notification: surfaces the call.
            if (intent.getBooleanExtra(EXTRA_INCOMING_CALL, false)) {
                JSObject target = new JSObject();
                target.put("kind", "call");
                // A missing call id is sent as an empty string.
                target.put("callId", intent.getStringExtra(EXTRA_CALL_ID) == null
                    ? "" : intent.getStringExtra(EXTRA_CALL_ID));
                PhoneKeepAlivePlugin.offerNotificationTarget(target);
            }
            // Tapped thread notification: surfaces that thread.
            String threadKey = intent.getStringExtra(EXTRA_NOTIFY_THREAD);
            if (threadKey != null && !threadKey.isEmpty()) {
                JSObject target = new JSObject();
                target.put("kind", "thread");
                target.put("threadKey", threadKey);
                PhoneKeepAlivePlugin.offerNotificationTarget(target);
            }
        } catch (Exception ignored) {
            // best-effort; a missed surface is preferable to throwing on launch
        }
    }

    /**
     * Save the push extras of a launching intent as the pending push.
     * Fails silently; a plain launch has no push extras.
     */
    private void capturePushIntent(Intent intent) {
        if (intent == null) return;
        try {
            String type = intent.getStringExtra(EXTRA_PUSH_TYPE);
            // The type extra alone decides whether this is a push launch. The other fields are
            // passed as read and may be null.
            if (type == null || type.isEmpty()) return;
            PushState.savePendingPush(this,
                PushState.pushObject(
                    type,
                    intent.getStringExtra(EXTRA_PUSH_FROM),
                    intent.getStringExtra(EXTRA_PUSH_TO),
                    intent.getStringExtra(EXTRA_PUSH_CALL_SID),
                    intent.getStringExtra(EXTRA_PUSH_THREAD_KEY),
                    intent.getStringExtra(EXTRA_PUSH_PREVIEW),
                    intent.getStringExtra(EXTRA_PUSH_AT)
                )
            );
        } catch (Exception ignored) {
            // best-effort
        }
    }

    private void requestCallPermissionsIfNeeded() {
        List<String> needed = new ArrayList<>();
        // Only permissions not yet granted are requested, all in one request, and nothing is
        // requested when both are already held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.RECORD_AUDIO);
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }
}
