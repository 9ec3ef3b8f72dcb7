/*
 * Keeps the process in the foreground while a set of named keep-alive reasons is non-empty. Each
 * start intent adds its reason, promotes the service with the session notification, takes or
 * refreshes a partial wake lock, schedules its renewal on the main looper and requests voice-call
 * audio focus. A stop intent removes its reason and tears the service down only when none are
 * left. The reason set and the running, wake-lock, focus and line-live flags are static, so other
 * classes can query them through the static getters without holding an instance. onDestroy
 * releases focus and the lock and empties the set in one place.
 */
package one.ldnaiva.cypheresscrm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Foreground service that keeps the phone app process alive in the background.
 *
 * It holds a low-priority, user-visible session notification, call audio focus
 * and a bounded partial wake lock while at least one keep-alive reason is
 * active, and releases them all when the service is destroyed.
 */
public class CallKeepAliveService extends Service {
    /**
     * Only ACTION_STOP is checked in onStartCommand, so this action, any other action and no
     * action at all all count as a start.
     */
    public static final String ACTION_START = "one.ldnaiva.cypheresscrm.keepalive.START";
    public static final String ACTION_STOP = "one.ldnaiva.cypheresscrm.keepalive.STOP";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_LINE_LIVE = "lineLive";

    public static final int SESSION_NOTIFICATION_ID = 4201;
    public static final int CALL_NOTIFICATION_ID = 4202;
    // Base of the id range used for message notifications.
    public static final int MESSAGE_NOTIFICATION_ID_BASE = 4300;
    /**
     * The system keeps a channel once it is created, and ensureChannels looks each one up by these
     * exact strings.
     */
    public static final String SESSION_CHANNEL_ID = "crm_phone_session";
    public static final String CALL_CHANNEL_ID = "crm_incoming_call";
    public static final String MESSAGE_CHANNEL_ID = "crm_messages";

    // Active keep-alive reasons. Guarded by the class-level lock.
    private static final Set<String> reasons = new HashSet<>();

    /**
     * Holds whether the last promotion to foreground succeeded, not merely that onStartCommand
     * ran. onDestroy resets it.
     */
    private static volatile boolean running = false;
    // Set when each lock/focus is actually acquired, not merely requested.
    private static volatile boolean wakeLockHeld = false;
    private static volatile boolean focusHeld = false;
    // Whether a connected line is currently being kept alive. Drives the
    // notification copy but never adds or removes a keep-alive reason.
    private static volatile boolean lineLive = false;
    // The wake lock times out after 6h and is renewed every 5h.
    private static final long WAKE_LOCK_TIMEOUT_MS = 6 * 60 * 60 * 1000L;
    /**
     * Renewing at 5h (18,000,000 ms) against a 6h timeout (21,600,000 ms) leaves an hour of slack
     * before the lock would lapse between renewals.
     */
    private static final long WAKE_LOCK_RENEW_MS = 5 * 60 * 60 * 1000L;

    /**
     * Created by acquireWakeLock and set to null by releaseWakeLock. renewWakeLock treats null as
     * a reason to acquire afresh.
     */
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * Uses the main looper, so renewals run on the same thread as the lifecycle callbacks that
     * post and cancel them.
     */
    private final Handler wakeHandler = new Handler(Looper.getMainLooper());
    private final Runnable wakeRenewal = new Runnable() {
        @Override
        public void run() {
            // The chain ends itself once the reason set is empty. Returning without reposting
            // means no further renewals until the next start posts one.
            if (!hasReasons()) return;
            renewWakeLock();
            wakeHandler.postDelayed(this, WAKE_LOCK_RENEW_MS);
        }
    };

    /**
     * Any change other than AUDIOFOCUS_GAIN, including transient and duck losses, is treated as a
     * loss.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> {
                // Forward every change to JS; on any loss, request focus again.
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    focusHeld = true;
                    PhoneKeepAlivePlugin.forwardAudioFocusEvent("gain");
                } else {
                    focusHeld = false;
                    PhoneKeepAlivePlugin.forwardAudioFocusEvent("loss");
                    // Re-requesting builds a fresh request with this same listener, so every later
                    // loss triggers another attempt.
                    requestCallAudioFocus();
                }
            };

    /**
     * The set holds each reason once, so starting twice with "phone" and stopping once still
     * empties it. Always returns true.
     */
    public static synchronized boolean addReason(String reason) {
        reasons.add(reason);
        return true;
    }

    /**
     * Returns whether the set is empty after removal, even when the reason was absent. For
     * example, with reasons {phone, call}, removing call returns false and then removing phone
     * returns true, which lets onStartCommand stop.
     */
    public static synchronized boolean removeReason(String reason) {
        reasons.remove(reason);
        return reasons.isEmpty();
    }

    /**
     * Static synchronized methods lock CallKeepAliveService.class, the same monitor onDestroy
     * takes when it clears the set.
     */
    public static synchronized boolean hasReasons() {
        return !reasons.isEmpty();
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isWakeLockHeld() {
        return wakeLockHeld;
    }

    public static boolean isFocusHeld() {
        return focusHeld;
    }

    /**
     * Idempotent: a channel is created only when none exists with its id, so an existing channel
     * keeps its earlier settings even if the values here change. Channels don't exist before
     * Android O, so nothing is done there.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        if (manager.getNotificationChannel(SESSION_CHANNEL_ID) == null) {
            NotificationChannel session = new NotificationChannel(
                SESSION_CHANNEL_ID,
                "Phone line",
                NotificationManager.IMPORTANCE_LOW
            );
            session.setDescription("Shown while you stay signed in to your business line.");
            session.setShowBadge(false);
            manager.createNotificationChannel(session);
        }

        if (manager.getNotificationChannel(CALL_CHANNEL_ID) == null) {
            NotificationChannel call = new NotificationChannel(
                CALL_CHANNEL_ID,
                "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH
            );
            call.setDescription("Rings over the lock screen when a call comes in.");
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // If the device has no default ringtone, the channel keeps the system's default sound.
            if (ringtone != null) {
                call.setSound(ringtone, attrs);
            }
            call.enableVibration(true);
            // Durations alternate off and on in milliseconds: start at once, buzz 600, pause 400,
            // buzz 600.
            call.setVibrationPattern(new long[] {0, 600, 400, 600});
            call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(call);
        }

        if (manager.getNotificationChannel(MESSAGE_CHANNEL_ID) == null) {
            NotificationChannel messages = new NotificationChannel(
                MESSAGE_CHANNEL_ID,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH
            );
            messages.setDescription("New texts to your business line.");
            // Public so message content shows on the lock screen.
            messages.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(messages);
        }
    }

    // Build the persistent line notification.
    private Notification buildSessionNotification() {
        // SINGLE_TOP sends a tap to an existing top MainActivity through onNewIntent instead of
        // stacking a new one.
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12+. With request code 0 and
        // FLAG_UPDATE_CURRENT, every rebuild updates the same PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, flags);

        // Title and text depend on lineLive as read at build time, so a change shows only on the
        // next start that re-promotes.
        return new NotificationCompat.Builder(this, SESSION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(lineLive ? "Acme Desk — phone line active" : "Acme Desk — staying signed in")
            .setContentText(
                lineLive
                    ? "Your business line stays connected."
                    : "Reconnecting your business line — calls and texts will alert you here."
            )
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before startForeground posts to SESSION_CHANNEL_ID.
        ensureChannels(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service, and it then counts
        // as a start with the default reason.
        String action = intent != null ? intent.getAction() : null;
        String reason =
            intent != null ? intent.getStringExtra(EXTRA_REASON) : null;
        // Absent and empty reasons both map to "phone", so unlabelled start and stop intents pair
        // up.
        if (reason == null || reason.isEmpty()) reason = "phone";

        if (ACTION_STOP.equals(action)) {
            boolean empty = removeReason(reason);
            if (empty) {
                // Removes the session notification as the service leaves the foreground. onDestroy
                // then releases the lock and focus.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
            // Not sticky once a STOP request removes the last reason.
            return empty ? START_NOT_STICKY : START_STICKY;
        }

        addReason(reason);
        // Carry the live line state before promoting, so the notification we
        // promote with already reads correctly.
        if (intent != null && intent.hasExtra(EXTRA_LINE_LIVE)) {
            // Overwritten only when the extra is present; otherwise the previous line state
            // carries over.
            lineLive = intent.getBooleanExtra(EXTRA_LINE_LIVE, false);
        }
        // Promote to foreground on every start, whether or not this is the
        // first reason.
        running = startForegroundSafely();
        // Wake lock, its renewal and audio focus are (re)requested on every start.
        acquireWakeLock();
        // Cancelling before posting keeps exactly one renewal pending, however many starts arrive.
        wakeHandler.removeCallbacks(wakeRenewal);
        wakeHandler.postDelayed(wakeRenewal, WAKE_LOCK_RENEW_MS);
        requestCallAudioFocus();
        // Sticky, so the system may restart the service after killing it, which leads to the
        // null-intent case above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Reset so that a later start without EXTRA_LINE_LIVE shows the not-yet-live text.
        lineLive = false;
        // Renewal is cancelled before release so it cannot re-acquire the lock afterwards.
        wakeHandler.removeCallbacks(wakeRenewal);
        abandonCallAudioFocus();
        releaseWakeLock();
        synchronized (CallKeepAliveService.class) {
            // Clearing here means a restart begins with only the reason it is started with.
            reasons.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound.
        return null;
    }

    @SuppressWarnings("deprecation")
    private boolean startForegroundSafely() {
        // Built once and reused across every attempt, so all of them post the same content.
        Notification notification = buildSessionNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // A typed start can throw when a declared type isn't allowed at that moment, so
                // narrower forms are tried in turn: microphone plus media playback, then media
                // playback alone, then the untyped call. Returns false only if all three fail,
                // which leaves running false.
                startForeground(
                    SESSION_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                );
                return true;
            } catch (Exception typed) {
                try {
                    startForeground(
                        SESSION_NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    );
                    return true;
                } catch (Exception fallback) {
                    // Fall through to compatibility startForeground below.
                }
            }
        }
        try {
            startForeground(SESSION_NOTIFICATION_ID, notification);
            return true;
        } catch (Exception compatible) {
            return false;
        }
    }

    // Bounded, non-reference-counted partial wake lock.
    private void acquireWakeLock() {
        try {
            // The lock is not reference-counted, so a lock already held is re-acquired rather than
            // stacked, which restarts its 6h countdown, and a single release frees it.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
                wakeLockHeld = true;
                return;
            }
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power == null) return;
            wakeLock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "cypheresscrm:phone-session"
            );
            wakeLock.setReferenceCounted(false);
            // This is a timed acquire: if renewals stop, the system drops the lock after 6h.
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
            wakeLockHeld = wakeLock.isHeld();
        } catch (Exception lock) {
            wakeLockHeld = false;
        }
    }

    private void renewWakeLock() {
        try {
            // After releaseWakeLock the field is null, so renewal falls back to a full acquire.
            if (wakeLock == null) {
                acquireWakeLock();
                return;
            }
            // Re-acquiring a held non-counted lock with a timeout restarts its 6h countdown.
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
            wakeLockHeld = wakeLock.isHeld();
        } catch (Exception ignored) {
            // After a failed renewal, reports the lock's actual state rather than assuming it was
            // lost.
            wakeLockHeld = wakeLock != null && wakeLock.isHeld();
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
            // already released or never held — both fine
        }
        // Setting the field to null forces the next acquire to create a new lock.
        wakeLock = null;
        wakeLockHeld = false;
    }

    // Request AUDIOFOCUS_GAIN for voice communication, without pausing when ducked.
    @SuppressWarnings("deprecation")
    private void requestCallAudioFocus() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
                // Rebuilt on every call. The newest request replaces the old one and is the one
                // abandonCallAudioFocus later releases.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(focusListener)
                    .setWillPauseWhenDucked(false)
                    .build();
                // Only an immediate grant counts. Any other result leaves focusHeld false until
                // the listener reports GAIN.
                focusHeld = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                // Before Android O, focus is tied to the voice-call stream and the listener
                // instead of a request object.
                focusHeld =
                    audioManager.requestAudioFocus(
                        focusListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN
                    ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Exception focus) {
            focusHeld = false;
        }
    }

    @SuppressWarnings("deprecation")
    private void abandonCallAudioFocus() {
        if (audioManager == null) return;
        try {
            // Abandons through the request object when one was built, otherwise through the
            // listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception ignored) {
            // best-effort release
        }
        focusRequest = null;
        focusHeld = false;
    }
}
