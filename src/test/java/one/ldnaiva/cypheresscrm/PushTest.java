/*
 * Checks the Push plugin together with RingMessagingService, whose onNewToken and
 * onMessageReceived are called directly with hand-built messages. Results are read from several
 * places: the plugin's own answers over the bridge, events on JS listeners, PushState, the
 * notifications posted, and the start and stop intents sent to CallKeepAliveService.
 * keepAliveRequest takes those intents one at a time, oldest first, so each check uses one up, and
 * main-looper time is advanced to test how long a ring keeps the push reason held.
 */
package one.ldnaiva.cypheresscrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Jobs 8 (Push's settings screens) and 12 to 15: the push token, permission health, the session flag and pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private NotificationManager notifications;
    private MainActivity activity;
    private RingMessagingService messaging;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        activity = AppHost.start();
        shadowOf(app).clearNextStartedActivities();
        // Created directly rather than by a push arriving, so tests can call its callbacks
        // themselves.
        messaging = Robolectric.buildService(RingMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        PhoneKeepAlivePlugin.clearIncomingCallActive(null);
    }

    private JSONObject call(String method, String options) throws Exception {
        return AppHost.call(activity, "Push", method, options);
    }

    /**
     * Every push goes to the same number and carries a fixed preview and time but no sender, so
     * only type, callSid and threadKey vary.
     */
    private void push(String type, String callSid, String threadKey) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("to", "+15550199");
        data.put("callSid", callSid);
        data.put("threadKey", threadKey);
        data.put("preview", "On my way");
        data.put("at", "2026-12-16T10:00:00Z");
        messaging.onMessageReceived(new RemoteMessage.Builder("sender@example").setData(data).build());
    }

    /** The keep-alive reason a push asked CallKeepAliveService to start or stop, as "ACTION reason". */
    private String keepAliveRequest() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) return null;
        String action = intent.getAction();
        // An action ending in ".START" with reason "push" reads "START push"; null means no start
        // request is left to read.
        return action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(CallKeepAliveService.EXTRA_REASON);
    }

    @Test
    public void settingsScreensOpenForKnownKinds() throws Exception {
        // Overlay access opens the overlay permission screen for this package's URI.
        JSONObject result = call("openPermissionSettings", "{kind: 'overlay'}");
        assertTrue(result.getBoolean("launched"));
        AppHost.assertSettingsScreenStarted(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

        // Notification settings name the package in an extra rather than in a URI.
        call("openPermissionSettings", "{kind: 'notifications'}");
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, screen.getAction());
        assertEquals("one.ldnaiva.cypheresscrm", screen.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Unknown or missing kinds open nothing; launched is false and the kind asked for is
        // echoed back.
        result = call("openPermissionSettings", "{kind: 'camera'}");
        assertFalse(result.getBoolean("launched"));
        assertEquals("camera", result.getString("kind"));
        assertFalse(call("openPermissionSettings", "{}").getBoolean("launched"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newTokenIsStoredAndSentButNoFirebaseMeansNoToken() throws Exception {
        AppHost.addListener(activity, "Push", "pushTokenRefresh");
        // A new token is stored in PushState and announced to the pushTokenRefresh listener.
        messaging.onNewToken("tok-1");
        assertEquals("tok-1", AppHost.lastMessage(activity).getJSONObject("data").getString("token"));
        assertEquals("tok-1", PushState.token(app));

        // getPushToken still answers null, because Firebase is not configured in this environment.
        JSONObject token = call("getPushToken", "{}");
        assertTrue(token.isNull("token"));
        assertFalse(token.getBoolean("firebaseConfigured"));
    }

    @Test
    public void permissionHealthReportsTheDevice() throws Exception {
        JSONObject health = call("getPermissionHealth", "{}");
        assertEquals("{\"notifications\":false,\"batteryExempt\":false,\"fullScreenIntent\":false,\"overlay\":false,"
            + "\"pushTokenPresent\":false,\"firebaseConfigured\":false}", health.toString());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        messaging.onNewToken("tok-1");
        // The stored token counts for pushTokenPresent even though getPushToken would return none;
        // fullScreenIntent stays false on this device.
        health = call("getPermissionHealth", "{}");
        assertEquals("{\"notifications\":true,\"batteryExempt\":true,\"fullScreenIntent\":false,\"overlay\":true,"
            + "\"pushTokenPresent\":true,\"firebaseConfigured\":false}", health.toString());

        // Notifications also have to be enabled on the NotificationManager; the granted permission
        // alone does not make them count.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(call("getPermissionHealth", "{}").getBoolean("notifications"));
    }

    @Test
    public void phoneSessionFlagIsStored() throws Exception {
        assertTrue(call("setPhoneSessionActive", "{active: true}").getBoolean("active"));
        assertTrue(PushState.isPhoneSessionActive(app));
        // A missing active counts as false.
        assertFalse(call("setPhoneSessionActive", "{}").getBoolean("active"));
        assertFalse(PushState.isPhoneSessionActive(app));
    }

    @Test
    public void incomingCallPushRingsAndHoldsTheKeepAliveUntilCancelled() throws Exception {
        AppHost.addListener(activity, "Push", "pushReceived");
        // A ringing call is sent to JS, shown on the call card with the dialled number as sub
        // text, marked active, and asks the service to start for the push reason.
        push("INCOMING_CALL", "CA1", "");
        JSONObject received = AppHost.lastMessage(activity).getJSONObject("data");
        assertEquals("INCOMING_CALL", received.getString("type"));
        assertEquals("CA1", received.getString("callSid"));
        Notification card = shadowOf(notifications).getNotification(4202);
        assertEquals(PushNotifier.CHANNEL_CALLS, card.getChannelId());
        assertEquals("+15550199", card.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("Answer", card.actions[0].title);
        assertEquals("CA1", PhoneKeepAlivePlugin.activeIncomingCallId());
        assertEquals("START push", keepAliveRequest());
        // The same push is kept for getPendingPush, including its to and at fields.
        JSONObject pending = call("getPendingPush", "{}");
        assertEquals("+15550199", pending.getString("to"));
        assertEquals("2026-12-16T10:00:00Z", pending.getString("at"));

        // A cancel for the ringing call removes card and marker and asks the service to stop at
        // once.
        push("CALL_CANCEL", "CA1", "");
        assertNull(shadowOf(notifications).getNotification(4202));
        assertFalse(PhoneKeepAlivePlugin.hasActiveIncomingCall());
        assertEquals("STOP push", keepAliveRequest());
        // Three minutes on, no second stop arrives, so the cancel also dropped the timed stop the
        // ring had set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(keepAliveRequest());
    }

    @Test
    public void ringHoldsThePushReasonFor120sFromTheLatestRing() {
        push("INCOMING_CALL", "CA1", "");
        // Timeline: ring at 0 s, a new service instance rings again at 60 s, and at 179 s no stop
        // has come although the first ring is 179 s old; one second later, 120 s after the latest
        // ring, the single stop is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Android may destroy the messaging service between pushes and create a new one.
        messaging.onDestroy();
        messaging = Robolectric.buildService(RingMessagingService.class).create().get();
        push("INCOMING_CALL", "CA1", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        // Each ring sent its own start request, so two are queued.
        assertEquals("START push", keepAliveRequest());
        assertEquals("START push", keepAliveRequest());
        assertNull(keepAliveRequest());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("STOP push", keepAliveRequest());
    }

    @Test
    public void cancelOfAnotherCallLeavesTheRingingMarker() {
        // Cancelling a different call id touches neither the marker nor the card of the one
        // ringing.
        push("INCOMING_CALL", "CA2", "");
        push("CALL_CANCEL", "CA1", "");
        assertEquals("CA2", PhoneKeepAlivePlugin.activeIncomingCallId());
        assertNotNull(shadowOf(notifications).getNotification(4202));
    }

    @Test
    public void messageAndMissedCallPushesPostTheirCardsAndUnknownTypesNone() throws Exception {
        // Keys whose hashes put all three cards on one id when the id bands overlap.
        AppHost.call(activity, "PhoneKeepAlive", "showMessageNotification", "{threadKey: 't-382', from: 'Lee'}");
        // The SMS push posts a message card under SMS_NOTIFICATION_ID_BASE plus the thread key's
        // absolute hash modulo 400, and its tap carries the thread key.
        push("SMS", "", "t-9");
        push("MISSED_CALL", "CA192", "");
        Notification message = shadowOf(notifications)
            .getNotification(PushNotifier.SMS_NOTIFICATION_ID_BASE + Math.abs("t-9".hashCode()) % 400);
        assertEquals(PushNotifier.CHANNEL_MESSAGES, message.getChannelId());
        assertEquals("On my way", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("t-9", shadowOf(message.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_NOTIFY_THREAD));

        // The missed-call card uses MISSED_NOTIFICATION_ID_BASE and the call SID in the same way.
        Notification missed = shadowOf(notifications)
            .getNotification(PushNotifier.MISSED_NOTIFICATION_ID_BASE + Math.abs("CA192".hashCode()) % 400);
        assertEquals(PushNotifier.CHANNEL_MISSED_CALLS, missed.getChannelId());
        assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TITLE));

        // An unknown type posts nothing, so three cards remain, yet it still becomes the pending
        // push.
        push("PING", "", "");
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
        assertEquals("PING", call("getPendingPush", "{}").getString("type"));
    }
}
