// Stand-in for Nearby Connections' DiscoveredEndpointInfo (play-services-nearby, not served here):
// the endpoint's service id and advertised name; the app reads getEndpointName().
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
    private final String serviceId;
    private final String endpointName;

    public DiscoveredEndpointInfo(String serviceId, String endpointName) {
        this.serviceId = serviceId;
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
