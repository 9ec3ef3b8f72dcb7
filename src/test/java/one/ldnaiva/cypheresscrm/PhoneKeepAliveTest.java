/*
 * Checks PhoneKeepAlive over the bridge and the effects it has outside the WebView: the
 * CallKeepAliveService foreground session with its wake lock and audio focus, the settings screens
 * it opens, and the incoming-call and message notifications with their actions. The plugin only
 * asks for the service to be started, so deliverStartedService takes each such intent in turn and
 * hands it to one shared ServiceController; a test must deliver after every startSession or
 * stopSession before checking the service. tearDown destroys that service and clears the static
 * incoming-call marker, so a ringing call from one test is not seen by the next.
 */
package one.ldnaiva.cypheresscrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

/** Jobs 7 to 11: the keep-alive session, its settings prompts, and the call and message cards. */
@RunWith(RobolectricTestRunner.class)
public class PhoneKeepAliveTest {
    private Application app;
    private NotificationManager notifications;
    private MainActivity activity;
    /**
     * Null until the first delivery, then reused so every later start command reaches the same
     * instance; destroyed in tearDown.
     */
    private ServiceController<CallKeepAliveService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        activity = AppHost.start();
        // Cleared after startup so later reads of started activities see only what the test's own
        // calls start.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        PhoneKeepAlivePlugin.clearIncomingCallActive(null);
    }

    private JSONObject call(String method, String options) throws Exception {
        return AppHost.call(activity, "PhoneKeepAlive", method, options);
    }

    /** Hands the intent the plugin started to CallKeepAliveService, as Android does. */
    private ShadowService deliverStartedService() {
        // Removes the oldest started-service intent not yet read; the test fails if the plugin
        // started no service or a different one.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CallKeepAliveService.class.getName(), intent.getComponent().getClassName());
        if (service == null) service = Robolectric.buildService(CallKeepAliveService.class).create();
        // Each delivery is a start command with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
        return shadowOf(service.get());
    }

    @Test
    public void keepAliveSessionHoldsTheServiceUntilTheLastReasonGoes() throws Exception {
        // lineLive: true gives the title that says the phone line is active.
        assertTrue(call("startSession", "{reason: 'phone', lineLive: true}").getBoolean("ok"));
        ShadowService shadow = deliverStartedService();
        Notification session = shadow.getLastForegroundNotification();
        assertEquals(CallKeepAliveService.SESSION_NOTIFICATION_ID, shadow.getLastForegroundNotificationId());
        assertEquals(CallKeepAliveService.SESSION_CHANNEL_ID, session.getChannelId());
        assertEquals("Acme Desk — phone line active", session.extras.getString(Notification.EXTRA_TITLE));
        // Holding the session means a held wake lock and audio focus requested for voice
        // communication, and getState reports all three.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        ShadowAudioManager.AudioFocusRequest focus =
            shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
            focus.audioFocusRequest.getAudioAttributes().getUsage());
        JSONObject state = call("getState", "{}");
        assertTrue(state.getBoolean("serviceRunning"));
        assertTrue(state.getBoolean("wakeLockHeld"));
        assertTrue(state.getBoolean("focusHeld"));

        AppHost.addListener(activity, "PhoneKeepAlive", "audioFocusEvent");
        // A transient focus loss reaches JS as an audioFocusEvent of type "loss".
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("loss", AppHost.lastMessage(activity).getJSONObject("data").getString("type"));

        // Reasons are counted separately: with "call" added, dropping "phone" leaves the service
        // running, and only dropping "call" makes it stop itself and leave the foreground.
        call("startSession", "{reason: 'call'}");
        deliverStartedService();
        call("stopSession", "{reason: 'phone'}");
        deliverStartedService();
        assertFalse(shadow.isStoppedBySelf());
        call("stopSession", "{reason: 'call'}");
        deliverStartedService();
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());

        // Destroying the service releases the wake lock, and getState then reports the service
        // stopped and focus given up; service is nulled so tearDown does not destroy it twice.
        service.destroy();
        service = null;
        assertFalse(wakeLock.isHeld());
        state = call("getState", "{}");
        assertFalse(state.getBoolean("serviceRunning"));
        assertFalse(state.getBoolean("focusHeld"));
    }

    @Test
    public void aReasonIsHeldOnceHoweverOftenItStarts() throws Exception {
        // Without lineLive the title is the one that says the app is staying signed in.
        call("startSession", "{}");
        ShadowService shadow = deliverStartedService();
        assertEquals("Acme Desk — staying signed in",
            shadow.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        call("startSession", "{reason: 'phone'}");
        deliverStartedService();
        // After two starts, the first without a reason and the second naming "phone", one
        // stopSession without a reason is enough for the service to stop itself.
        call("stopSession", "{}");
        deliverStartedService();
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void eachStartRestartsTheWakeLockTimeout() throws Exception {
        call("startSession", "{}");
        deliverStartedService();
        // Eight hours after the first start but only four after the second, the lock is still
        // held, so the second start pushed back any release the first had set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        call("startSession", "{}");
        deliverStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void settingsPromptsOpenOnlyWhenNeeded() throws Exception {
        // While the app is not exempt, the plugin opens the battery-optimisation screen for this
        // package and reports launched.
        JSONObject result = call("requestBatteryExemption", "{}");
        assertTrue(result.getBoolean("launched"));
        AppHost.assertSettingsScreenStarted(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        result = call("requestBatteryExemption", "{}");
        assertFalse(result.getBoolean("launched"));
        assertTrue(result.getBoolean("batteryExempt"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Robolectric's device does not allow full-screen intents.
        assertTrue(call("requestFullScreenIntentAccess", "{}").getBoolean("launched"));
        AppHost.assertSettingsScreenStarted(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
    }

    @Test
    public void incomingCallCardRingsUntilItsCallIsHidden() throws Exception {
        // The card is read under id 4202 and shows the caller's name as its text, Answer and
        // Decline as its two actions, and a full-screen intent; the ringing call id is recorded as
        // the active one.
        assertTrue(call("showIncomingCall", "{callId: 'CA1', from: '+15550100', name: 'Dana'}").getBoolean("posted"));
        Notification card = shadowOf(notifications).getNotification(4202);
        assertEquals(CallKeepAliveService.CALL_CHANNEL_ID, card.getChannelId());
        assertEquals("Dana", card.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Answer", card.actions[0].title);
        assertEquals("Decline", card.actions[1].title);
        assertNotNull(card.fullScreenIntent);
        assertEquals("CA1", PhoneKeepAlivePlugin.activeIncomingCallId());

        // Hiding another call id leaves both the card and the marker alone; only the ringing id
        // removes them.
        call("hideIncomingCall", "{callId: 'CA0'}");
        assertNotNull(shadowOf(notifications).getNotification(4202));
        assertEquals("CA1", PhoneKeepAlivePlugin.activeIncomingCallId());
        call("hideIncomingCall", "{callId: 'CA1'}");
        assertNull(shadowOf(notifications).getNotification(4202));
        assertFalse(PhoneKeepAlivePlugin.hasActiveIncomingCall());
    }

    @Test
    public void callerLabelFallsBackFromNameToNumberToIncomingCall() throws Exception {
        // A name of only spaces counts as missing, so the text falls back to the number, and with
        // neither the text is "Incoming call"; the second card replaces the first under the same
        // id.
        call("showIncomingCall", "{callId: 'CA1', from: '+15550100', name: '  '}");
        assertEquals("+15550100", shadowOf(notifications).getNotification(4202).extras.getString(Notification.EXTRA_TEXT));
        call("showIncomingCall", "{callId: 'CA2'}");
        assertEquals("Incoming call", shadowOf(notifications).getNotification(4202).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void answerReachesJsOnceOpensTheCallAndClearsTheCard() throws Exception {
        call("showIncomingCall", "{callId: 'CA1', from: '+15550100'}");
        AppHost.addListener(activity, "PhoneKeepAlive", "callAction");
        // Sends the Answer action's PendingIntent as a tap on the button would.
        shadowOf(notifications).getNotification(4202).actions[0].actionIntent.send();

        // The answer reaches the callAction listener, clears card and marker, and opens
        // MainActivity with the incoming-call extras.
        JSONObject event = AppHost.lastMessage(activity).getJSONObject("data");
        assertEquals("answer", event.getString("action"));
        assertEquals("CA1", event.getString("callId"));
        assertNull(shadowOf(notifications).getNotification(4202));
        assertFalse(PhoneKeepAlivePlugin.hasActiveIncomingCall());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_INCOMING_CALL, false));
        assertEquals("CA1", open.getStringExtra(MainActivity.EXTRA_CALL_ID));

        // The same action is also kept, to be taken once.
        JSONObject taken = call("takeCallAction", "{}");
        assertEquals("answer", taken.getString("action"));
        assertEquals("CA1", taken.getString("callId"));
        assertEquals("", call("takeCallAction", "{}").getString("action"));
    }

    @Test
    public void declineOpensNothingAndAParkedActionIsTakenWhenMemoryIsEmpty() throws Exception {
        call("showIncomingCall", "{callId: 'CA1'}");
        shadowOf(notifications).getNotification(4202).actions[1].actionIntent.send();
        // No bridge call follows the tap, so the loopers are run here for the decline to be
        // handled before checking that nothing was opened.
        AppHost.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("decline", call("takeCallAction", "{}").getString("action"));

        // A copy parked before the process restarted, with nothing left in memory.
        PushState.savePendingCallAction(app, "answer", "CA7");
        // With nothing in memory, the copy saved through PushState is returned, once.
        JSONObject taken = call("takeCallAction", "{}");
        assertEquals("answer", taken.getString("action"));
        assertEquals("CA7", taken.getString("callId"));
        assertEquals("", call("takeCallAction", "{}").getString("action"));
    }

    @Test
    public void messageCardIsOnePerThreadAndItsTapOpensTheThread() throws Exception {
        assertTrue(call("showMessageNotification", "{threadKey: 't-9', from: 'Dana', preview: 'On my way'}")
            .getBoolean("posted"));
        // A second message for the same thread updates the one card instead of adding another.
        call("showMessageNotification", "{threadKey: 't-9', from: 'Dana', preview: 'Here'}");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Message card ids are 4300 plus the absolute thread-key hash modulo 400; "t-9" hashes to
        // 112928, so its card is 4300 + 128 = 4428.
        Notification card = shadowOf(notifications).getNotification(4300 + Math.abs("t-9".hashCode()) % 400);
        assertEquals(CallKeepAliveService.MESSAGE_CHANNEL_ID, card.getChannelId());
        assertEquals("Dana", card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Here", card.extras.getString(Notification.EXTRA_TEXT));

        // Launching from the card's content intent makes the thread the notification target of the
        // new activity.
        MainActivity opened = AppHost.launch(shadowOf(card.contentIntent).getSavedIntent()).get();
        JSONObject target = AppHost.call(opened, "PhoneKeepAlive", "takeNotificationTarget", "{}");
        assertEquals("thread", target.getString("kind"));
        assertEquals("t-9", target.getString("threadKey"));
    }
}
