// Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessagingService here): it
// carries the push's data map, which is all the app reads.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
