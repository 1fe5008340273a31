// Stand-in for Firebase Instance ID (firebase-iid, not served here). There is no Firebase backend
// here, so no push token is ever issued: getInstanceId() returns a Task that stays pending (it
// neither succeeds nor fails), i.e. "no push token yet".
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // A fresh source that nobody completes, so listeners are never called (nor retained).
        return new TaskCompletionSource<InstanceIdResult>().getTask();
    }
}
