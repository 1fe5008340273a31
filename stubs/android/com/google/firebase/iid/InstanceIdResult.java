// Stand-in for Firebase Instance ID's InstanceIdResult (firebase-iid, not served here): the result
// type of FirebaseInstanceId.getInstanceId(); never produced here (no token is issued).
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
