package com.obnevia.polis4u;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Polis4u FCM Messaging Service
 *
 * Handles incoming FCM messages and displays them as system notifications.
 * On tap, opens the app and navigates to the URL from the notification payload.
 *
 * Data keys read from the message (with defaults):
 *   title      - "polis4u"
 *   body       - ""
 *   url        - ""
 *   channel_id - "polis4u_default"
 *   tag        - "polis4u"
 */
public class Polis4uMessagingService extends FirebaseMessagingService {

    private static final String TAG = "Polis4uFCM";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        Log.d(TAG, "FCM received: " + data.toString());

        // A missing key falls back to its default. On Android 8.0+ the channel_id must name a
        // channel created in MainActivity, or the system does not show the notification.
        String title = data.containsKey("title") ? data.get("title") : "polis4u";
        String body = data.containsKey("body") ? data.get("body") : "";
        String url = data.containsKey("url") ? data.get("url") : "";
        String channelId = data.containsKey("channel_id") ? data.get("channel_id") : "polis4u_default";
        String tag = data.containsKey("tag") ? data.get("tag") : "polis4u";

        showNotification(title, body, url, channelId, tag);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "FCM token refreshed");
    }

    /**
     * Display a system notification with deep link on tap.
     */
    private void showNotification(String title, String body, String url, String channelId, String tag) {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Pass URL to MainActivity for deep linking
        if (url != null && !url.isEmpty()) {
            intent.putExtra("navigate_to_url", url);
        }

        // Using tag.hashCode() as the request code gives one PendingIntent per tag, and
        // FLAG_UPDATE_CURRENT puts the newest URL in it. FLAG_IMMUTABLE is required from Android
        // 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            tag.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // For longer body text, use BigTextStyle
        if (body.length() > 40) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            // The same tag and id replace the earlier notification, so messages without a tag
            // replace each other under "polis4u".
            nm.notify(tag, tag.hashCode(), builder.build());
        }
    }
}
