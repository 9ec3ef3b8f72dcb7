/*
 * Turns an answer or decline broadcast for an incoming call into an action string. The string is
 * offered to the live plugin and stored for later pickup, the incoming-call flag for that id is
 * cleared, and the call notification is cancelled. Only the answer path then starts MainActivity
 * with the call extras.
 */
package one.ldnaiva.cypheresscrm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallActionReceiver extends BroadcastReceiver {
    public static final String ACTION_ANSWER  = "one.ldnaiva.cypheresscrm.call.ANSWER";
    public static final String ACTION_DECLINE = "one.ldnaiva.cypheresscrm.call.DECLINE";
    public static final String EXTRA_CALL_ID  = "callId";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String action = intent.getAction();
        boolean isAnswer  = ACTION_ANSWER.equals(action);
        boolean isDecline = ACTION_DECLINE.equals(action);
        // Any other action, including a null one, is dropped before anything is stored or
        // cancelled.
        if (!isAnswer && !isDecline) return;

        String callId = intent.getStringExtra(EXTRA_CALL_ID);
        // A missing id becomes an empty string, so the calls and extras below never receive null.
        if (callId == null) callId = "";

        String callAction = isAnswer ? "answer" : "decline";

        // Hand the action to whatever webview instance is alive.
        PhoneKeepAlivePlugin.offerCallAction(callAction, callId);

        // Persist the action so it can be picked up later.
        PushState.savePendingCallAction(context, callAction, callId);

        PhoneKeepAlivePlugin.clearIncomingCallActive(callId);

        // Dismiss the notification.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Only the notification with the fixed id 4202 is removed; a failure here is swallowed
            // so the answer launch still runs.
            try { nm.cancel(CallKeepAliveService.CALL_NOTIFICATION_ID); } catch (Exception ignored) {}
        }

        if (isAnswer) {
            // Bring MainActivity to the front with the incoming-call extras.
            try {
                Intent launch = new Intent(context, MainActivity.class);
                launch.setAction(Intent.ACTION_MAIN);
                // NEW_TASK is required to start an activity from a receiver Context; CLEAR_TOP
                // with SINGLE_TOP hands the extras to an existing MainActivity instead of stacking
                // a second one.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launch.putExtra(MainActivity.EXTRA_INCOMING_CALL, true);
                launch.putExtra(MainActivity.EXTRA_CALL_ID, callId);
                launch.putExtra(MainActivity.EXTRA_PUSH_TYPE, "INCOMING_CALL");
                launch.putExtra(MainActivity.EXTRA_PUSH_CALL_SID, callId);
                context.startActivity(launch);
            } catch (Exception ignored) {}
        }
    }
}
