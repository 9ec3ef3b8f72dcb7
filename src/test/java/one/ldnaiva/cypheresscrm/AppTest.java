/*
 * Checks what MainActivity keeps from the intents that start it or reach it later through
 * newIntent, reading it back as the web layer would, with AppHost.call on the DialIntent,
 * PhoneKeepAlive and Push plugins. Each take-style method is expected to hand its value over once
 * and then return empty strings, so most tests call it twice. Other tests cover startup itself
 * (the plugins registered and the runtime permissions requested) and the lock-screen flags that
 * follow a ringing call.
 */
package one.ldnaiva.cypheresscrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 to 5: what MainActivity does with the intent that starts it or reaches it later. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Builds an intent with the given action and a data URI parsed from the string, e.g.
     * ACTION_DIAL with tel:5550100.
     */
    private static Intent dial(String action, String uri) {
        return new Intent(action, Uri.parse(uri));
    }

    /**
     * Joins the taken number and kind with a bar, so a dial link reads "5550100|call" and an empty
     * take reads "|"; getString throws on a missing key, so an empty take must still carry both
     * keys.
     */
    private static String take(MainActivity activity) throws Exception {
        JSONObject taken = AppHost.call(activity, "DialIntent", "takeDialNumber", "{}");
        return taken.getString("number") + "|" + taken.getString("kind");
    }

    @Test
    public void launch() {
        MainActivity activity = AppHost.start();
        for (String plugin : new String[] {"CallAudio", "DialIntent", "PhoneKeepAlive", "Push"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        // assertArrayEquals is order-sensitive: audio must be requested before notifications.
        assertArrayEquals(
            new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void launchAsksOnlyForPermissionsNotYetGranted() {
        // Grants are made on the application, so they still hold for the next AppHost.start; once
        // both are granted the new activity makes no request at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(AppHost.start()).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(AppHost.start()).getLastRequestedPermission());
    }

    @Test
    public void dialIntentIsTakenOnceAndANewOneWakesListeners() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch(dial(Intent.ACTION_DIAL, "tel:5550100"));
        MainActivity activity = controller.get();
        assertEquals("5550100|call", take(activity));
        // The first take handed the number over, so the second finds both fields empty.
        assertEquals("|", take(activity));

        // Registered before the new intent arrives so that the event it triggers can be read back.
        AppHost.addListener(activity, "DialIntent", "dialNumber");
        controller.newIntent(dial(Intent.ACTION_SENDTO, "smsto:5550111"));
        // The event comes back on the addListener call's callback and carries no data, so the
        // number itself is only reached through takeDialNumber.
        JSONObject event = AppHost.lastMessage(activity);
        assertEquals("addListener", event.getString("methodName"));
        assertEquals(0, event.getJSONObject("data").length());
        // smsto gives the kind "text".
        assertEquals("5550111|text", take(activity));
    }

    @Test
    public void dialNumberIsCutAtItsParametersAndDecoded() throws Exception {
        // The ;ext=12 parameter is cut off, leaving just the number.
        ActivityController<MainActivity> controller = AppHost.launch(dial(Intent.ACTION_VIEW, "tel:5550100;ext=12"));
        assertEquals("5550100|call", take(controller.get()));
        // The query is dropped and the %2B and %20 escapes are decoded, giving "+1 555 0100".
        controller.newIntent(dial(Intent.ACTION_VIEW, "sms:%2B1%20555%200100?body=hi"));
        assertEquals("+1 555 0100|text", take(controller.get()));
    }

    @Test
    public void otherSchemesActionsAndBlankNumbersAreIgnored() throws Exception {
        // mailto is not a dial scheme, ACTION_CALL is not a handled action and "tel:%20" decodes
        // to a blank number, so none of the three leaves anything to take.
        ActivityController<MainActivity> controller = AppHost.launch(dial(Intent.ACTION_VIEW, "mailto:a@b.c"));
        controller.newIntent(dial(Intent.ACTION_CALL, "tel:5550100"));
        controller.newIntent(dial(Intent.ACTION_DIAL, "tel:%20"));
        assertEquals("|", take(controller.get()));
    }

    @Test
    public void notificationTapTargetsAreTakenOnce() throws Exception {
        // The extras a tapped incoming-call notification carries.
        Intent call = new Intent(Intent.ACTION_MAIN)
            .putExtra(MainActivity.EXTRA_INCOMING_CALL, true)
            .putExtra(MainActivity.EXTRA_CALL_ID, "CA1");
        ActivityController<MainActivity> controller = AppHost.launch(call);
        MainActivity activity = controller.get();
        JSONObject target = AppHost.call(activity, "PhoneKeepAlive", "takeNotificationTarget", "{}");
        assertEquals("call", target.getString("kind"));
        assertEquals("CA1", target.getString("callId"));
        // After the first take the target is emptied and kind reads as an empty string.
        assertEquals("", AppHost.call(activity, "PhoneKeepAlive", "takeNotificationTarget", "{}").getString("kind"));

        // A thread tap arriving later through newIntent becomes the new target.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_NOTIFY_THREAD, "t-9"));
        target = AppHost.call(activity, "PhoneKeepAlive", "takeNotificationTarget", "{}");
        assertEquals("thread", target.getString("kind"));
        assertEquals("t-9", target.getString("threadKey"));
    }

    @Test
    public void pushTapIsTakenOnce() throws Exception {
        Intent push = new Intent(Intent.ACTION_MAIN)
            .putExtra(MainActivity.EXTRA_PUSH_TYPE, "SMS")
            .putExtra(MainActivity.EXTRA_PUSH_FROM, "+15550100")
            .putExtra(MainActivity.EXTRA_PUSH_TO, "+15550199")
            .putExtra(MainActivity.EXTRA_PUSH_CALL_SID, "CA1")
            .putExtra(MainActivity.EXTRA_PUSH_THREAD_KEY, "t-9")
            .putExtra(MainActivity.EXTRA_PUSH_PREVIEW, "hi")
            .putExtra(MainActivity.EXTRA_PUSH_AT, "2026-12-16T10:00:00Z");
        MainActivity activity = AppHost.launch(push).get();
        // Compared as strings, so the seven keys must also come back in this order.
        assertEquals(new JSONObject("{type:SMS, from:'+15550100', to:'+15550199', callSid:CA1, threadKey:'t-9',"
                + " preview:hi, at:'2026-12-16T10:00:00Z'}").toString(),
            AppHost.call(activity, "Push", "getPendingPush", "{}").toString());
        // Once taken, every key is still present but empty.
        assertEquals("{\"type\":\"\",\"from\":\"\",\"to\":\"\",\"callSid\":\"\",\"threadKey\":\"\",\"preview\":\"\",\"at\":\"\"}",
            AppHost.call(activity, "Push", "getPendingPush", "{}").toString());
    }

    @Test
    public void lockScreenFlagsFollowTheRingingCall() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        assertFalse(shadowOf(activity).getShowWhenLocked());

        // The flags are read only after a pause and resume, the point at which the test expects
        // the activity to apply whether a call is ringing.
        AppHost.call(activity, "PhoneKeepAlive", "showIncomingCall", "{callId: 'CA1', from: '+15550100'}");
        controller.pause().resume();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());

        AppHost.call(activity, "PhoneKeepAlive", "hideIncomingCall", "{callId: 'CA1'}");
        controller.pause().resume();
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
    }
}
