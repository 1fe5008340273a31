// Stand-in for the Nearby Connections client interface (play-services-nearby, not served here):
// only the calls the app makes. Nearby.getConnectionsClient returns an implementation that acts
// like a device without the Nearby service (see Nearby).
package com.google.android.gms.nearby.connection;

import com.google.android.gms.tasks.Task;

public interface ConnectionsClient {

    Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback connectionLifecycleCallback,
                                AdvertisingOptions options);

    Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback endpointDiscoveryCallback,
                              DiscoveryOptions options);

    void stopAdvertising();

    void stopDiscovery();

    void stopAllEndpoints();
}
