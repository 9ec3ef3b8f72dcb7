/*
 * Four Capacitor methods share one AudioManager lookup and one state snapshot. enterCallMode sets
 * in-communication mode and routes to the earpiece, setRoute switches between earpiece and
 * speaker, exitCallMode clears the route and returns to normal mode, and getState only reports.
 * Every version branch goes through isModern, which picks the communication-device API on Android
 * 12 (S) and later and the speakerphone flag before that. Each method that changes routing returns
 * an ok flag inside the same snapshot getState produces. For routing changes that flag comes from
 * reading the route back, not only from the setter's return value.
 */
package one.ldnaiva.cypheresscrm;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * Routes call audio to the phone's earpiece or its speaker during an
 * active call.
 *
 *  - enterCallMode()        switch into communication mode + initial route earpiece
 *  - setRoute({route})      "earpiece" | "speaker"
 *  - exitCallMode()         restore normal audio mode + clear the route
 *  - getState()             { sdk, inCallMode, route, deviceType, available:[types], speakerFlag }
 *
 * On API 31+ the route is set via setCommunicationDevice /
 * clearCommunicationDevice with TYPE_BUILTIN_EARPIECE (1) and
 * TYPE_BUILTIN_SPEAKER (2); older versions use the speakerphone toggle.
 */
@CapacitorPlugin(name = "CallAudio")
public class CallAudioPlugin extends Plugin {

    /**
     * Returns null when the plugin has no Context or the service is not an AudioManager; every
     * plugin method then rejects the call.
     */
    private AudioManager audioManager() {
        Context ctx = getContext();
        if (ctx == null) return null;
        Object service = ctx.getSystemService(Context.AUDIO_SERVICE);
        if (service instanceof AudioManager) {
            return (AudioManager) service;
        }
        return null;
    }

    /**
     * This single check gates every branch that uses the communication-device API.
     */
    private static boolean isModern() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    private static String routeNameOf(int type) {
        if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return "earpiece";
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)  return "speaker";
        return "other";
    }

    /**
     * On the modern path "none" means no communication device is selected. On older versions only
     * two answers exist, so a speaker flag that is off always reads as "earpiece".
     */
    private String currentRoute(AudioManager am) {
        if (isModern()) {
            AudioDeviceInfo dev = am.getCommunicationDevice();
            if (dev == null) return "none";
            return routeNameOf(dev.getType());
        }
        return am.isSpeakerphoneOn() ? "speaker" : "earpiece";
    }

    private JSObject stateOf(AudioManager am) {
        JSObject out = new JSObject();
        out.put("sdk", Build.VERSION.SDK_INT);
        // inCallMode is written before the null check, so the null-manager snapshot still reports
        // it, as false.
        out.put("inCallMode", am != null && am.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        if (am == null) {
            out.put("route", "none");
            out.put("deviceType", -1);
            out.put("available", new JSArray());
            out.put("speakerFlag", false);
            return out;
        }
        out.put("route", currentRoute(am));
        JSArray types = new JSArray();
        // On pre-S devices deviceType stays -1 and available stays empty, because only the modern
        // API lists communication devices.
        int deviceType = -1;
        if (isModern()) {
            List<AudioDeviceInfo> devs = am.getAvailableCommunicationDevices();
            if (devs != null) {
                for (AudioDeviceInfo d : devs) {
                    if (d == null) continue;
                    types.put(d.getType());
                }
            }
            AudioDeviceInfo cur = am.getCommunicationDevice();
            if (cur != null) deviceType = cur.getType();
        }
        out.put("deviceType", deviceType);
        out.put("available", types);
        out.put("speakerFlag", am.isSpeakerphoneOn());
        return out;
    }

    /**
     * The outcome flag is added to a fresh snapshot, so callers get the result together with the
     * state it left.
     */
    private JSObject stateWithOk(AudioManager am, boolean ok) {
        JSObject out = stateOf(am);
        out.put("ok", ok);
        return out;
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private AudioDeviceInfo findCommunicationDevice(AudioManager am, int type) {
        List<AudioDeviceInfo> devs = am.getAvailableCommunicationDevices();
        if (devs == null) return null;
        for (AudioDeviceInfo d : devs) {
            if (d != null && d.getType() == type) return d;
        }
        return null;
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private boolean applyRouteModern(AudioManager am, String route) {
        // Any route other than "speaker" targets the earpiece, which matches the normalisation in
        // setRoute.
        int wantedType = "speaker".equals(route)
            ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        AudioDeviceInfo dev = findCommunicationDevice(am, wantedType);
        // If the wanted device is not among the available ones, the route is left as it was and
        // the result is false.
        if (dev == null) return false;
        if (!am.setCommunicationDevice(dev)) return false;
        // Verify.
        return route.equals(currentRoute(am));
    }

    @SuppressWarnings("deprecation")
    private boolean applyRouteLegacy(AudioManager am, String route) {
        boolean speaker = "speaker".equals(route);
        am.setSpeakerphoneOn(speaker);
        // Reading the flag back detects a setter call that had no effect.
        return am.isSpeakerphoneOn() == speaker;
    }

    /**
     * Before API 31, turning the speaker flag off is how the earpiece gets selected.
     */
    private boolean enterCallModeLegacy(AudioManager am) {
        am.setSpeakerphoneOn(false);
        return !am.isSpeakerphoneOn();
    }

    @PluginMethod
    public void enterCallMode(PluginCall call) {
        AudioManager am = audioManager();
        if (am == null) {
            call.reject("AudioManager is not available on this device.");
            return;
        }
        // The mode is set first, so the earpiece route is applied while already in communication
        // mode.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        boolean ok = isModern()
            ? applyRouteModern(am, "earpiece")
            : enterCallModeLegacy(am);
        call.resolve(stateWithOk(am, ok));
    }

    @PluginMethod
    public void setRoute(PluginCall call) {
        AudioManager am = audioManager();
        if (am == null) {
            call.reject("AudioManager is not available on this device.");
            return;
        }
        String route = call.getString("route", "earpiece");
        // Routes other than "speaker" fall back to earpiece, and the match is case-sensitive, so
        // {route:"Speaker"} selects the earpiece.
        if (!"speaker".equals(route)) route = "earpiece";
        boolean ok = isModern()
            ? applyRouteModern(am, route)
            : applyRouteLegacy(am, route);
        call.resolve(stateWithOk(am, ok));
    }

    private void exitCallModeLegacy(AudioManager am) {
        am.setSpeakerphoneOn(false);
    }

    @PluginMethod
    public void exitCallMode(PluginCall call) {
        AudioManager am = audioManager();
        if (am == null) {
            call.reject("AudioManager is not available on this device.");
            return;
        }
        if (isModern()) {
            // The explicit device is cleared before the mode returns to normal. Exit always
            // reports ok as true, because neither step is checked.
            am.clearCommunicationDevice();
        } else {
            exitCallModeLegacy(am);
        }
        am.setMode(AudioManager.MODE_NORMAL);
        call.resolve(stateWithOk(am, true));
    }

    @PluginMethod
    public void getState(PluginCall call) {
        AudioManager am = audioManager();
        if (am == null) {
            call.reject("AudioManager is not available on this device.");
            return;
        }
        // This only reads the state; no mode or route is changed.
        call.resolve(stateOf(am));
    }
}
