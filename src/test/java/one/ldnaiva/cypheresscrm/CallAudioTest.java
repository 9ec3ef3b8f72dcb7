/*
 * Checks CallAudio against the shadow AudioManager: each test lists the communication devices on
 * offer, calls the plugin through AppHost, and compares the state object each method returns
 * (inCallMode, route, deviceType, available, ok) with the mode and device the AudioManager really
 * holds.
 */
package one.ldnaiva.cypheresscrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

/** Job 6: CallAudio changes the device's audio mode and route and reports them back. */
@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    private AudioManager audio;
    private MainActivity activity;

    @Before
    public void setUp() {
        audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        activity = AppHost.start();
    }

    /**
     * Adds one available communication device per type, in the given order, and returns the shadow
     * for further setup such as locking the device.
     */
    private ShadowAudioManager devices(int... types) {
        ShadowAudioManager shadow = shadowOf(audio);
        for (int type : types) {
            shadow.addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);
        }
        return shadow;
    }

    private JSONObject call(String method, String options) throws Exception {
        return AppHost.call(activity, "CallAudio", method, options);
    }

    @Test
    public void callModeRoutesBetweenEarpieceAndSpeaker() throws Exception {
        devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);

        // Entering call mode switches to MODE_IN_COMMUNICATION and picks the earpiece by default;
        // available lists the offered types in order, here earpiece (1) and speaker (2).
        JSONObject state = call("enterCallMode", "{}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(state.getBoolean("inCallMode"));
        assertEquals("earpiece", state.getString("route"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, state.getInt("deviceType"));
        assertEquals("[1,2]", state.getJSONArray("available").toString());
        assertTrue(state.getBoolean("ok"));

        // setRoute moves the real communication device, and getState reports the same route
        // afterwards.
        state = call("setRoute", "{route: 'speaker'}");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertEquals("speaker", state.getString("route"));
        assertTrue(state.getBoolean("ok"));
        assertEquals("speaker", call("getState", "{}").getString("route"));

        // Leaving call mode restores MODE_NORMAL and reports no route.
        state = call("exitCallMode", "{}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals("none", state.getString("route"));
        assertFalse(state.getBoolean("inCallMode"));
        assertTrue(state.getBoolean("ok"));
    }

    @Test
    public void unknownRouteNamesMeanTheEarpiece() throws Exception {
        devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        call("setRoute", "{route: 'speaker'}");
        // Route names match case-sensitively: 'Speaker' is not recognised, so the route goes back
        // to the earpiece, and ok is true because the route did change.
        JSONObject state = call("setRoute", "{route: 'Speaker'}");
        assertEquals("earpiece", state.getString("route"));
        assertTrue(state.getBoolean("ok"));
    }

    @Test
    public void routeIsNotOkWhenItsDeviceIsMissingOrTheRouteDoesNotChange() throws Exception {
        ShadowAudioManager shadow = devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        // No speaker is offered, so the request fails and no device is set.
        JSONObject state = call("setRoute", "{route: 'speaker'}");
        assertFalse(state.getBoolean("ok"));
        assertEquals("none", state.getString("route"));

        // With the shadow's communication device locked, entering call mode cannot set the
        // earpiece and reports not ok.
        shadow.lockCommunicationDevice(true);
        state = call("enterCallMode", "{}");
        assertFalse(state.getBoolean("ok"));
        assertEquals("none", state.getString("route"));
    }
}
