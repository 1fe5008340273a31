/*
 * Tests how a barrier ticket reaches a car park barrier. Over NFC, the app offers the ticket
 * through `BarrierAccessControl`, and the host card emulation service `NFCAccessControl` answers a
 * reader's commands and reports the reader's reply to the subscriber. Over BLE, `ItsmeBoxAdapter`
 * turns ticket options into scanning. On a matching box it connects and reads signal strength
 * until the box is near enough to open the ticket screen. Both classes keep a static instance, so
 * `setUp` clears them and enables NFC and BLE on each fresh test application.
 */
package com.dralevia.faxi.itsmebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.dralevia.faxi.itsmebox.adapter.ItsmeBoxAdapter;
import com.dralevia.faxi.tickets.carparkTicketDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The barrier ticket over NFC (HCE) and over BLE. */
@RunWith(RobolectricTestRunner.class)
public class BarrierTest {

    private Context app;

    /**
     * Setup has to run in this order: the static instances are cleared first, so that the
     * `get(app)` calls in the test build new ones around the current application, and then NFC and
     * BLE are reported present and NFC enabled.
     */
    @Before
    public void setUp() throws Exception {
        // Each test is a new process: the two singletons keep the first Application they were given.
        for (Class<?> singleton : new Class<?>[]{ItsmeBoxAdapter.class, BarrierAccessControl.class}) {
            java.lang.reflect.Field field = singleton.getDeclaredField("mThis");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /**
     * Narrows each int to its low 8 bits, so hex literals above 0x7F can be written as they read;
     * for example, 0xA4, which is 164, is stored as the byte -92.
     */
    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) b[i];
        }
        return out;
    }

    /**
     * Appends the UTF-8 bytes of the text to the header. For example, a 4-byte header plus
     * "error:12:Barrier closed", which is 23 bytes, gives a 27-byte command.
     */
    private static byte[] join(byte[] head, String tail) {
        byte[] t = tail.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[head.length + t.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(t, 0, out, head.length, t.length);
        return out;
    }

    @Test
    public void aReaderSelectingTheServiceGetsTheTicketAndItsReplyIsReported() {
        List<TicketResponse> replies = new ArrayList<>();
        // The ticket is offered before the service receives any command, so it has a ticket to
        // return. Replies are collected into the list, and errors are ignored so the assertions
        // below decide the outcome.
        BarrierAccessControl.get(app).sendTicketViaNFC("PASS-4711").subscribe(replies::add, e -> { });
        NFCAccessControl hce = Robolectric.setupService(NFCAccessControl.class);
        byte[] select = bytes(0x00, 0xA4, 0x04, 0x00, 0x07, 0xF0, 0x46, 0x41, 0x58, 0x49, 0x00, 0x01);

        // Anything before the SELECT is answered with 00 only.
        assertArrayEquals(bytes(0x00), hce.processCommandApdu(bytes(0x00, 0xB0, 0x00, 0x00), null));
        // The reply to the SELECT is the raw bytes of the offered ticket.
        assertArrayEquals("PASS-4711".getBytes(), hce.processCommandApdu(select, null));

        // The reader's reply is a 4-byte header followed by text. "error:12:Barrier closed" is
        // split at the colons into an unsuccessful response with error code "12" and message
        // "Barrier closed", and the response keeps the ticket it answers.
        hce.processCommandApdu(join(bytes(0x00, 0xD0, 0x00, 0x00), "error:12:Barrier closed"), null);
        assertEquals(1, replies.size());
        assertFalse(replies.get(0).isSuccessful());
        assertEquals("12", replies.get(0).getErrorCode());
        assertEquals("Barrier closed", replies.get(0).getErrorMessage());
        assertEquals("PASS-4711", replies.get(0).getTicketData());

        // The ticket is sent once: a new SELECT gets no ticket until the app offers one again.
        assertArrayEquals(bytes(0x00), hce.processCommandApdu(select, null));
    }

    @Test
    public void ticketOptionsFlagTheNfcOptionForTheTicketScreen() throws Exception {
        Map<String, String> params = new HashMap<>();

        // A JSON option "nfc" set to true is recorded in the parameter map as the string "yes",
        // which the ticket screen then receives.
        ItsmeBoxAdapter.get(app).processTicketOptions(new JSONObject("{\"nfc\":true}"), carparkTicketDetails.class, params);

        assertEquals("yes", params.get("nfc"));
    }

    @Test
    public void theBarrierBoxIsTakenOnlyOnceItsSignalIsNear() throws Exception {
        // The device's notification sound, which the app plays when the box is in reach.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo());
        // The default adapter is enabled through its shadow, so the scan started by the ticket
        // options can be registered on it.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Map<String, String> params = new HashMap<>();
        params.put("passphrase", "PASS-4711");
        // The "proximity_manual" BLE option starts scanning for a box, and carries the passphrase
        // that the ticket screen receives at the end.
        ItsmeBoxAdapter.get(app).processTicketOptions(new JSONObject("{\"ble\":\"proximity_manual\"}"), carparkTicketDetails.class, params);
        ShadowLooper.idleMainLooper();
        // The scan callback is not registered when the main looper goes idle, so the test polls on
        // the real clock for up to 5000 ms. If none appears, `iterator().next()` below throws.
        long until = System.currentTimeMillis() + 5000;
        while (shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }

        // A FAXI box answers the scan; the app connects and finds the TerminalIO service.
        BluetoothDevice box = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Builds a one-entry advertising record: a length byte that counts the type byte plus the
        // name, then the type, then the name. "FAXI-GATE" is 9 bytes, so the length byte is 10 and
        // the record is 11 bytes.
        byte[] name = "FAXI-GATE".getBytes(StandardCharsets.US_ASCII);
        byte[] advert = new byte[name.length + 2];
        advert[0] = (byte) (name.length + 1);
        advert[1] = 0x09;
        System.arraycopy(name, 0, advert, 2, name.length);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(1, new ScanResult(box, ScanRecord.parseFromBytes(advert), -60, 0));
        // The app's connection attempt is recorded on the shadow device, and the first recorded
        // GATT is the one the app uses.
        BluetoothGatt gatt = shadowOf(box).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fefb-0000-1000-8000-00805f9b34fb"), 0);
        for (int n = 1; n <= 4; n++) {
            // Adds four characteristics whose UUIDs differ only in the digit n, from "00000001-…"
            // to "00000004-…". Each has a descriptor and allows notifications, so the app can
            // subscribe to each.
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("0000000" + n + "-0000-1000-8000-008025000000"), 0x3e, 0x10);
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x10));
            shadowGatt.allowCharacteristicNotification(c);
            service.addCharacteristic(c);
        }
        shadowGatt.addDiscoverableService(service);
        // The connection is reported only after the service has been added, so that discovery run
        // on connect finds it.
        shadowOf(box).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();

        // Far off (RSSI below -100): the readings never add up to a connection.
        shadowGatt.setRssi(-110);
        // Ten seconds of main-looper time are advanced so that the app's repeated signal readings
        // run at -110, and no activity may have been started by then.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Near: three readings in range open the ticket screen for the box.
        shadowGatt.setRssi(-60);
        // The same ten seconds at -60 must be enough for the app to start the ticket screen, with
        // "ble" set to "yes" and the passphrase passed through from the options.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        Intent ticket = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(carparkTicketDetails.class.getName(), ticket.getComponent().getClassName());
        assertEquals("yes", ticket.getStringExtra("ble"));
        assertEquals("PASS-4711", ticket.getStringExtra("passphrase"));
    }
}
