// Stand-in for Nearby Connections' EndpointDiscoveryCallback (play-services-nearby, not served
// here): the two callbacks the app implements. Never called here (no Nearby service).
package com.google.android.gms.nearby.connection;

public abstract class EndpointDiscoveryCallback {

    public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);

    public abstract void onEndpointLost(String endpointId);
}
