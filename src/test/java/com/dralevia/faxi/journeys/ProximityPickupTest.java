/*
 * Runs a Bluetooth LE pickup. The driver account starts a journey, after which its local journeys
 * are ended. The passenger starts searching with Bluetooth on and advertisement supported, and the
 * tracking service is created so it sets up BLEHelperV2's static GATT server. The driver's side is
 * reproduced by sending a write request carrying his advertisement data to that server. The driver
 * then has to appear in the passenger's circle, and joining must land on the driver's server
 * journey.
 */
package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.pocs.proximityHelpers.BLEHelperV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import backendstub.BackendServer;

/** The passenger's tracking service finds the driver over Bluetooth LE, and the passenger joins. */
@RunWith(RobolectricTestRunner.class)
public class ProximityPickupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final JourneyScreen.TrackingService tracking = new JourneyScreen.TrackingService();

    @Test
    public void aPassengerJoinsTheDriverHerPhoneFoundOverBluetooth() throws Exception {
        JourneyScreen driver = JourneyScreen.open(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        ActiveJourney drive = driver.startJourney(0);
        driver.activity.finish();

        // Alice's phone, Bluetooth on: she searches as a passenger; her tracking service starts BLE.
        UserHelper.endAllJourneys();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Multiple-advertisement support is on here; with it off, MissingServicesTest sees this
        // BLE stage fail.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        JourneyScreen passenger = JourneyScreen.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        passenger.startJourney(1);
        tracking.create(null);
        // Three seconds on the main looper give the service time to open its GATT server before
        // the field is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // Bob's phone connects to her GATT server and writes what his BLEHelperV2 writes: his own
        // ProximityObject (type "f") on the nearby write characteristic.
        Field field = BLEHelperV2.class.getDeclaredField("GATTServer");
        field.setAccessible(true);
        BluetoothGattServer server = (BluetoothGattServer) field.get(null);
        BluetoothGattService nearby = server.getService(UUID.fromString("7F950CDA-8D6C-11EA-BC55-0242AC130000"));
        ProximityObject bob = new ProximityObject(Integer.parseInt(drive.getDriverId()), drive.getOid(), true,
                drive.getTag(), drive.getAutoAccept(), drive.getPin(), Double.valueOf(drive.getContribution()));
        bob.setType("f");
        // The arguments follow the server callback's order: device, request id 1, characteristic,
        // not a prepared write, response needed, offset 0, and the advertisement text as bytes.
        shadowOf(server).notifyOnCharacteristicWriteRequest(adapter.getRemoteDevice("00:11:22:33:44:55"), 1,
                nearby.getCharacteristic(UUID.fromString("7F950CDA-8D6C-11EA-BC55-0242AC130002")), false, true, 0,
                ProximityObject.generateAdvertisementData(bob).getBytes());
        // One more second lets the written data reach the circle list.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        RecyclerView circle = passenger.view(R.id.inner_circle_recycler);
        assertEquals(1, circle.getAdapter().getItemCount());
        ActiveJourney ride = passenger.joinFirstInCircle();
        assertEquals(drive.getDriverId(), ride.getDriverId());
        // Both phones must refer to the same server journey.
        assertEquals(JourneyScreen.serverJid(drive), JourneyScreen.serverJid(ride));
    }
}
