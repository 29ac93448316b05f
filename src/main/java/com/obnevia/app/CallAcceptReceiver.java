package com.obnevia.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver for the "Απάντηση" button on the incoming call notification.
 *
 * Cancels the call notification, dismisses any visible IncomingCallActivity
 * and launches MainActivity with the URL that auto-answers the call.
 */
public class CallAcceptReceiver extends BroadcastReceiver {

    private static final String TAG = "ObneviaCallAccept";

    @Override
    public void onReceive(Context context, Intent intent) {
        String conversationId = intent.getStringExtra("conversation_id");
        String callerName = intent.getStringExtra("caller_name");
        Log.e(TAG, "onReceive: convId=" + conversationId + " caller=" + callerName);

        // Remove the call notification.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(CallRingerService.NOTIF_ID);
        CallRingerService.stopIfRunning();

        // Close the full-screen call UI if it is showing, answering its Telecom connection.
        IncomingCallActivity.dismissIfActive(true);

        // Build the URL: open the messages page and auto-start the call.
        String url = "/messages/";
        // A null or empty conversation id opens the plain messages page, without auto-answer.
        if (conversationId != null && !conversationId.isEmpty()) {
            url = "/messages/?conv=" + conversationId + "&auto_answer=1";
        }

        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("navigate_to_url", url);
        i.putExtra("is_call", true);
        // NEW_TASK is required when starting an activity from a receiver context. CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Log.e(TAG, "starting MainActivity with navigate_to_url=" + url);
        context.startActivity(i);
    }
}
