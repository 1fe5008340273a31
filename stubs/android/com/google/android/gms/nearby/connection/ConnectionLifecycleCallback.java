// Stand-in for Nearby Connections' ConnectionLifecycleCallback (play-services-nearby, not served
// here): the three callbacks the app implements. Never called here (no Nearby service).
package com.google.android.gms.nearby.connection;

public abstract class ConnectionLifecycleCallback {

    public abstract void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo);

    public abstract void onConnectionResult(String endpointId, ConnectionResolution resolution);

    public abstract void onDisconnected(String endpointId);
}
