/*
 * Finds nearby users through Nearby Connections with the P2P_CLUSTER strategy. Each device
 * advertises its encoded ProximityObject as the endpoint name and discovers endpoints of the
 * opposite role, so the data arrives with discovery itself. Found endpoints are parsed, kept by
 * endpoint id and reported through INearbyHelper; a lost endpoint is looked up by that id so the
 * user can be reported lost. The listener must be set before startNearby to receive start
 * failures.
 */
package com.dralevia.faxi.pocs.proximityHelpers;

import android.content.Context;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Strategy;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.pocs.ProximityObject;

import java.util.HashMap;

public class NearbyHelper {

    private static final String TAG = "NearbyHelper";

    /**
     * Maps each endpoint id to its parsed user, so onEndpointLost can hand back the same object
     * that was reported on discovery.
     */
    private static HashMap<String, ProximityObject> foundUsersMap;

    private static INearbyHelper iNearbyHelper;

    static {
        foundUsersMap = new HashMap<>();
    }

    public NearbyHelper() {

    }

    public static void setNearbyHelper(INearbyHelper iNearbyHelper) {
        NearbyHelper.iNearbyHelper = iNearbyHelper;
    }

    /**
     * Advertising and discovery start independently, and each reports its own failure to the
     * listener.
     */
    public static void startNearby(Context context, ProximityObject proximityObject) {
        startAdvertising(context, proximityObject);
        startDiscovery(context, proximityObject);
    }

    private static void startAdvertising(Context context, ProximityObject proximityObject) {
        AdvertisingOptions.Builder advertisingOptionsBuilder =
                new AdvertisingOptions.Builder();
        AdvertisingOptions advertisingOptions = advertisingOptionsBuilder.setStrategy(Strategy.P2P_CLUSTER).build();

        // A driver advertises under nearby-driver and discovers nearby-passenger, and a passenger
        // does the reverse, so each side only finds the other role.
        String ServiceId = proximityObject.isDriver() ? "nearby-driver" : "nearby-passenger";

        Nearby.getConnectionsClient(context)
                .startAdvertising(ProximityObject.generateAdvertisementData(proximityObject), ServiceId, new ConnectionLifecycleCallback() {
                    @Override
                    public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {

                    }

                    @Override
                    public void onConnectionResult(String endpointId, ConnectionResolution result) {
                    }

                    @Override
                    public void onDisconnected(String endpointId) {

                    }

                }, advertisingOptions)
                .addOnSuccessListener(
                        (Void unused) -> {
                            Logger.debug(TAG, "We're advertising");
                        })
                .addOnFailureListener(
                        (e) -> {
                            // The failure's localized message becomes the error text given to
                            // onNearbyInitError.
                            Logger.error(TAG, "We're unable to start advertising! " + e.getLocalizedMessage());
                            if (iNearbyHelper != null) {
                                iNearbyHelper.onNearbyInitError(e.getLocalizedMessage());
                            }
                        });
    }

    private static void startDiscovery(Context context, ProximityObject proximityObject) {
        DiscoveryOptions.Builder discoveryOptionsBuilder = new DiscoveryOptions.Builder();
        DiscoveryOptions discoveryOptions = discoveryOptionsBuilder.setStrategy(Strategy.P2P_CLUSTER).build();

        // The opposite of the advertised id, so a driver looks for nearby-passenger and a
        // passenger looks for nearby-driver.
        String ServiceId = proximityObject.isDriver() ? "nearby-passenger" : "nearby-driver";

        Nearby.getConnectionsClient(context)
                .startDiscovery(
                        ServiceId, new EndpointDiscoveryCallback() {
                            @Override
                            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                                // An endpoint was found.
                                Logger.debug(TAG, "DiscoveredEndpointInfo getEndpointName " + info.getEndpointName());

                                // The endpoint name is parsed as advertisement data; if the same
                                // id is found again, its entry is overwritten and discovery is
                                // reported again.
                                ProximityObject proximityObject = ProximityObject.parseAdvertisementData(info.getEndpointName());
                                foundUsersMap.put(endpointId, proximityObject);
                                if (iNearbyHelper != null) {
                                    iNearbyHelper.onUserDiscovered(proximityObject);
                                }
                            }

                            @Override
                            public void onEndpointLost(String endpointId) {
                                // A previously discovered endpoint has gone away.
                                Logger.debug(TAG, "onEndpointLost String " + endpointId);
                                // Only ids found earlier produce onUserLost; unknown ids are
                                // logged and otherwise ignored.
                                ProximityObject object = foundUsersMap.get(endpointId);
                                foundUsersMap.remove(endpointId);
                                if (iNearbyHelper != null && object != null) {
                                    iNearbyHelper.onUserLost(object);
                                }
                            }
                        },
                        discoveryOptions)
                .addOnSuccessListener(
                        (Void unused) -> {
                            Logger.debug(TAG, "We're discovering!");
                        })
                .addOnFailureListener(
                        (e) -> {
                            // Discovery failures reach the same onNearbyInitError callback as
                            // advertising failures, so the listener cannot tell them apart by
                            // method.
                            Logger.error(TAG, "We're unable to start discovering! " + e.getLocalizedMessage());
                            if (iNearbyHelper != null) {
                                iNearbyHelper.onNearbyInitError(e.getLocalizedMessage());
                            }
                        });
    }

    public static void disableNearby(Context context) {
        // Stops endpoints, advertising and discovery on the connections client obtained for the
        // given context.
        Nearby.getConnectionsClient(context).stopAllEndpoints();
        Nearby.getConnectionsClient(context).stopAdvertising();
        Nearby.getConnectionsClient(context).stopDiscovery();
        Logger.debug(TAG, "Nearby disabled");

    }

    /**
     * Set through setNearbyHelper; errors carry the localized message from the failed start call.
     */
    public interface INearbyHelper {

        void onUserDiscovered(ProximityObject object);
        void onUserLost(ProximityObject object);

        void onNearbyInitError(String error);
    }

}
