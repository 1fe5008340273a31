// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging, not served here): the
// sender and the data payload of a push. Built with the public (from, data) constructor, so a test
// can hand a push to the app's FirebaseMessagingService subclass.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(data == null ? new HashMap<>() : new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
