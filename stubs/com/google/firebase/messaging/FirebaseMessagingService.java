// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which cannot be had here (its
// packages are not served, and it needs Google Play services). Only the members this app calls:
// the host (FCM, or a test in its place) delivers a push by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Does nothing until the app overrides it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Does nothing until the app overrides it. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
