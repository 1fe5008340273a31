// Stand-in for Google Play services Nearby (play-services-nearby, not served here). It behaves like
// a device without the Nearby service: starting advertising or discovery gives a Task that fails
// with ApiException(API_NOT_CONNECTED, "... not available on this device"), so no endpoint is ever
// found; the stop calls do nothing.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Nearby {

    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return new UnavailableConnectionsClient();
    }

    private static final class UnavailableConnectionsClient implements ConnectionsClient {
        private static Task<Void> unavailable() {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                    "Nearby.CONNECTIONS_API is not available on this device.")));
        }

        @Override
        public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                           AdvertisingOptions options) {
            return unavailable();
        }

        @Override
        public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
            return unavailable();
        }

        @Override
        public void stopAdvertising() {
        }

        @Override
        public void stopDiscovery() {
        }

        @Override
        public void stopAllEndpoints() {
        }
    }
}
