/*
 * Posts the notifications for inbound pushes, each on its own channel: a full-screen ringing card
 * with Answer and Decline, one message card per thread, and one missed-call card per call. Every
 * show method first ensures the channels exist. It then builds a MainActivity tap intent carrying
 * the push fields as extras and posts through post(), which turns a missing manager or a thrown
 * notify into false. The ring card shares id 4202 and the ringing marker with
 * PhoneKeepAlivePlugin, so either side can replace or tear down the other's card, and
 * cancelIncomingCall applies the same id guard to the marker and the card.
 */
package one.ldnaiva.cypheresscrm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Builds + posts the inbound push notifications (calls / messages / missed calls).
 * Channels are created idempotently — only missing ones are created.
 */
public final class PushNotifier {

    /** Android notification channel ids. */
    public static final String CHANNEL_CALLS = "calls";
    public static final String CHANNEL_MESSAGES = "messages";
    public static final String CHANNEL_MISSED_CALLS = "missed_calls";

    /**
     * Bases for per-thread and per-call notification ids; each adds an offset taken from the key's
     * hash modulo 400, so the bands stay clear of each other and of the plugin's 4300-4699.
     */
    public static final int SMS_NOTIFICATION_ID_BASE = 4700;
    public static final int MISSED_NOTIFICATION_ID_BASE = 5100;
    /** How long the ringing notification stays up before it times out. */
    private static final long CALL_RING_TIMEOUT_MS = 60000L;

    private PushNotifier() {}

    /** Create the three inbound-notification channels if they don't exist yet. */
    public static void ensureChannels(Context ctx) {
        // Channels exist only from API 26; on earlier versions nothing is created and the
        // builders' priorities govern instead.
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // The app cannot change a channel's sound, vibration or importance once it exists, so
        // edits here only reach installs that do not have the channel yet.
        if (nm.getNotificationChannel(CHANNEL_CALLS) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_CALLS,
                    "Incoming calls",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Rings when a call comes in, even when the app is closed.");
            Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Without a default ringtone the channel keeps the platform's default sound.
            if (ring != null) ch.setSound(ring, attrs);
            ch.enableVibration(true);
            // The pattern alternates off and on in milliseconds: start at once, buzz 600, pause
            // 400, three buzzes over 2.6 s in all.
            ch.setVibrationPattern(new long[]{0, 600, 400, 600, 400, 600});
            ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }

        if (nm.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_MESSAGES,
                    "Messages",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("New texts to your business line, even when the app is closed.");
            ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }

        // Default importance still makes sound but does not peek on screen the way the two
        // high-importance channels do.
        if (nm.getNotificationChannel(CHANNEL_MISSED_CALLS) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_MISSED_CALLS,
                    "Missed calls",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Calls that rang through to voicemail or the AI assistant.");
            ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
    }

    /** Build the tap-through intent: opens MainActivity carrying the push payload. */
    private static Intent openIntent(Context ctx, String type, String from, String to,
                                     String callSid, String threadKey, String preview, String at) {
        Intent open = new Intent(ctx, MainActivity.class);
        open.setAction(Intent.ACTION_MAIN);
        // CLEAR_TOP with SINGLE_TOP hands the extras to an existing MainActivity instead of
        // starting another one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every crmPush key is set for every push type, so MainActivity reads the same keys
        // whatever the type.
        open.putExtra(MainActivity.EXTRA_PUSH_TYPE, PushState.nz(type));
        open.putExtra(MainActivity.EXTRA_PUSH_FROM, PushState.nz(from));
        open.putExtra(MainActivity.EXTRA_PUSH_TO, PushState.nz(to));
        open.putExtra(MainActivity.EXTRA_PUSH_CALL_SID, PushState.nz(callSid));
        open.putExtra(MainActivity.EXTRA_PUSH_THREAD_KEY, PushState.nz(threadKey));
        open.putExtra(MainActivity.EXTRA_PUSH_PREVIEW, PushState.nz(preview));
        open.putExtra(MainActivity.EXTRA_PUSH_AT, PushState.nz(at));
        return open;
    }

    private static NotificationManager manager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns whether notify succeeded: false when the manager is missing or notify throws.
     */
    private static boolean post(Context ctx, int id, Notification n) {
        NotificationManager nm = manager(ctx);
        if (nm == null) return false;
        try {
            nm.notify(id, n);
            return true;
        } catch (Exception e) {
            // Posting failed (e.g. no notification permission); report it instead of crashing.
            return false;
        }
    }

    /**
     * Post the ringing call notification with Answer + Decline actions, routed
     * through CallActionReceiver.
     */
    public static boolean showIncomingCall(Context ctx, String from, String to,
                                           String callSid, String at) {
        ensureChannels(ctx);

        // Falls back to "Incoming call" when from is null or blank.
        String caller = (from != null && !from.trim().isEmpty()) ? from : "Incoming call";
        // Remember the ringing call (same marker the plugin sets) so a later, different
        // trigger for this call yields instead of duplicating the notification.
        PhoneKeepAlivePlugin.markIncomingCallActive(callSid, caller);
        Intent open = openIntent(ctx, "INCOMING_CALL", from, to, callSid, "", "", at);
        open.putExtra(MainActivity.EXTRA_INCOMING_CALL, true);
        open.putExtra(MainActivity.EXTRA_CALL_ID, PushState.nz(callSid));

        // Request codes 9201 to 9203 differ from the plugin's 9101 to 9103, so the two ring paths
        // hold separate PendingIntents; UPDATE_CURRENT gives each one the newest callId.
        PendingIntent openPi = PendingIntent.getActivity(ctx, 9201, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent answer = new Intent(ctx, CallActionReceiver.class);
        answer.setAction(CallActionReceiver.ACTION_ANSWER);
        answer.putExtra(CallActionReceiver.EXTRA_CALL_ID, PushState.nz(callSid));
        PendingIntent answerPi = PendingIntent.getBroadcast(ctx, 9202, answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent decline = new Intent(ctx, CallActionReceiver.class);
        decline.setAction(CallActionReceiver.ACTION_DECLINE);
        decline.putExtra(CallActionReceiver.EXTRA_CALL_ID, PushState.nz(callSid));
        PendingIntent declinePi = PendingIntent.getBroadcast(ctx, 9203, decline,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setTimeoutAfter removes the card after CALL_RING_TIMEOUT_MS, 60 s, on API 26 and up, if
        // nothing cancels it first.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_CALLS)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("Incoming call")
                .setContentText(caller)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(CALL_RING_TIMEOUT_MS)
                .setContentIntent(openPi)
                .setFullScreenIntent(openPi, true)
                .addAction(android.R.drawable.sym_call_incoming, "Answer", answerPi)
                .addAction(android.R.drawable.sym_call_missed, "Decline", declinePi);

        // The dialled number shows as subtext only when it is not blank.
        if (to != null && !to.trim().isEmpty()) {
            b.setSubText(to);
        }

        // Id 4202 matches the plugin's ring card, so a new ring replaces the previous card instead
        // of adding one.
        return post(ctx, CallKeepAliveService.CALL_NOTIFICATION_ID, b.build());
    }

    /** Tear down the ringing notification (answered / declined / over). */
    public static void cancelIncomingCall(Context ctx, String callSid) {
        // The marker is cleared first, under the id guard; the ring card is cancelled unless
        // another call is still marked as ringing.
        PhoneKeepAlivePlugin.clearIncomingCallActive(callSid);
        NotificationManager nm = manager(ctx);
        if (nm == null || PhoneKeepAlivePlugin.hasActiveIncomingCall()) return;
        try {
            nm.cancel(CallKeepAliveService.CALL_NOTIFICATION_ID);
        } catch (Exception ignored) {
        }
    }

    /** A new message on the business line. One card per thread. */
    public static boolean showMessage(Context ctx, String from, String to,
                                      String threadKey, String preview, String at) {
        ensureChannels(ctx);

        Intent open = openIntent(ctx, "SMS", from, to, "", threadKey, preview, at);
        // crmNotifyThread is added only for a non-empty key, unlike the crmPush extras, which are
        // always set.
        if (threadKey != null && !threadKey.isEmpty()) {
            open.putExtra(MainActivity.EXTRA_NOTIFY_THREAD, threadKey);
        }

        // Example: an empty thread key hashes to 0 and gives id 4700. The id is also the
        // PendingIntent request code, so each thread keeps its own tap target.
        int id = SMS_NOTIFICATION_ID_BASE
                + (Math.abs(PushState.nz(threadKey).hashCode()) % 400); // 4700-5099 band
        PendingIntent openPi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = (from != null && !from.trim().isEmpty()) ? from : "New message";
        String text = PushState.nz(preview);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(openPi);

        // Posting under the thread's id replaces that thread's earlier card, and auto-cancel
        // removes the card on tap.
        return post(ctx, id, b.build());
    }

    /** A missed call. Default priority. */
    public static boolean showMissedCall(Context ctx, String from, String to,
                                         String callSid, String at) {
        ensureChannels(ctx);

        // The missed-call tap intent carries no crmIncomingCall extra, so it opens the app with
        // only the crmPush fields.
        Intent open = openIntent(ctx, "MISSED_CALL", from, to, callSid, "", "", at);
        // Keyed on callSid, so each call gets its own card and a repeat for the same call replaces
        // it; an empty callSid gives 5100.
        int id = MISSED_NOTIFICATION_ID_BASE
                + (Math.abs(PushState.nz(callSid).hashCode()) % 400); // 5100-5499 band
        PendingIntent openPi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String who = (from != null && !from.trim().isEmpty()) ? from : "Unknown number";
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_MISSED_CALLS)
                .setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle("Missed call")
                .setContentText(who)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(openPi);

        // Returns the result of post(), which is false when nothing was shown.
        return post(ctx, id, b.build());
    }
}
