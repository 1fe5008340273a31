// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging, not served
// here): a plain android.app.Service. No push service reaches it here; onMessageReceived and
// onNewToken are no-ops meant to be overridden, and a test can deliver a push by calling
// onMessageReceived(new RemoteMessage(from, data)) on the app's subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each push received; nothing is received here. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token is issued; none is issued here. */
    public void onNewToken(String token) {
    }
}
