package com.obnevia.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver for the "Απόρριψη" button on the incoming call notification.
 *
 * Cancels the call notification, stops the ringer and closes any visible
 * IncomingCallActivity (which also rejects its Telecom connection). Opens no screen.
 */
public class CallDismissReceiver extends BroadcastReceiver {

    private static final String TAG = "ObneviaCallDismiss";

    @Override
    public void onReceive(Context context, Intent intent) {
        String conversationId = intent.getStringExtra("conversation_id");
        Log.e(TAG, "onReceive: convId=" + conversationId);

        // Remove the call notification.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(CallRingerService.NOTIF_ID);

        // Stop the ringer's foreground notification, vibration and ringtone.
        CallRingerService.stopIfRunning();

        // Close the full-screen call UI if it is showing.
        IncomingCallActivity.dismissIfActive(false);
    }
}
