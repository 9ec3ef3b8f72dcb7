/*
 * Keeps push-related state in one private SharedPreferences file, so it survives process death and
 * is shared between the messaging service that receives pushes and the plugin that answers the web
 * layer. The file holds the messaging token, a phone-session flag, at most one pending push stored
 * as JSON text, and at most one pending call action with its call id. The take methods read and
 * then remove an item, so each pending item is handed out once, and a new save overwrites any
 * unread one. Every method tolerates a null context by doing nothing or returning null or false.
 */
package one.ldnaiva.cypheresscrm;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushState {
    private static final String PREFS = "crm_push_state";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_SESSION_ACTIVE = "phone_session_active";
    private static final String KEY_PENDING_PUSH = "pending_push_json";
    private static final String KEY_PENDING_ACTION = "pending_call_action";
    private static final String KEY_PENDING_ACTION_CALL_ID = "pending_call_action_call_id";

    private PushState() {}

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means any Context, including a short-lived one,
        // opens the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveToken(Context context, String token) {
        // Empty tokens are rejected, so callers of token() only need to check for null.
        if (context == null || token == null || token.isEmpty()) return;
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    public static String token(Context context) {
        if (context == null) return null;
        String token = prefs(context).getString(KEY_TOKEN, null);
        // An empty stored value is treated as absent, the same as a missing key.
        return token == null || token.isEmpty() ? null : token;
    }

    public static void setPhoneSessionActive(Context context, boolean active) {
        if (context == null) return;
        prefs(context).edit().putBoolean(KEY_SESSION_ACTIVE, active).apply();
    }

    public static boolean isPhoneSessionActive(Context context) {
        return context != null && prefs(context).getBoolean(KEY_SESSION_ACTIVE, false);
    }

    public static void savePendingPush(Context context, JSObject push) {
        if (context == null || push == null) return;
        // Only the latest push is kept; an unread earlier one is replaced.
        prefs(context).edit().putString(KEY_PENDING_PUSH, push.toString()).apply();
    }

    public static JSObject takePendingPush(Context context) {
        if (context == null) return null;
        SharedPreferences prefs = prefs(context);
        String raw = prefs.getString(KEY_PENDING_PUSH, null);
        if (raw == null || raw.isEmpty()) return null;
        // The entry is removed before parsing, so a corrupt entry is discarded rather than
        // returned again on every call. A parse failure then returns null, like an empty store.
        prefs.edit().remove(KEY_PENDING_PUSH).apply();
        try {
            return JSObject.fromJSONObject(new JSONObject(raw));
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSObject pushObject(
        String type, String from, String to, String callSid, String threadKey, String preview, String at
    ) {
        // Every field goes through nz, so the object always has all seven keys as strings.
        JSObject data = new JSObject();
        data.put("type", nz(type));
        data.put("from", nz(from));
        data.put("to", nz(to));
        data.put("callSid", nz(callSid));
        data.put("threadKey", nz(threadKey));
        data.put("preview", nz(preview));
        data.put("at", nz(at));
        return data;
    }

    public static void savePendingCallAction(Context context, String action, String callId) {
        // An action is required, while a null call id is stored as an empty string. Both keys are
        // written in one edit so they stay together.
        if (context == null || action == null) return;
        prefs(context).edit()
            .putString(KEY_PENDING_ACTION, action)
            .putString(KEY_PENDING_ACTION_CALL_ID, nz(callId))
            .apply();
    }

    /**
     * Returns {action, callId} once and then null. For example, saving action A with a null id
     * yields {A, ""} on the first take and null after that.
     */
    public static String[] takePendingCallAction(Context context) {
        if (context == null) return null;
        SharedPreferences prefs = prefs(context);
        String action = prefs.getString(KEY_PENDING_ACTION, null);
        if (action == null || action.isEmpty()) return null;
        String callId = prefs.getString(KEY_PENDING_ACTION_CALL_ID, "");
        prefs.edit()
            .remove(KEY_PENDING_ACTION)
            .remove(KEY_PENDING_ACTION_CALL_ID)
            .apply();
        return new String[]{ action, nz(callId) };
    }

    public static boolean isFirebaseConfigured(Context context) {
        if (context == null) return false;
        try {
            // The string resource is looked up by name at runtime. An id of 0 means the resource
            // does not exist, and a blank value or any lookup exception also counts as not
            // configured.
            int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
            if (id == 0) return false;
            String appId = context.getString(id);
            return appId != null && !appId.trim().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    static String nz(String value) {
        return value == null ? "" : value;
    }
}
