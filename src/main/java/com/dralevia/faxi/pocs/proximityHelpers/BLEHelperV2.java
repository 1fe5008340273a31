/*
 * Runs both BLE roles at once so that two phones can swap proximity data. A GATT server advertises
 * the nearby service and exposes a readable characteristic holding this user's encoded
 * ProximityObject, plus a writable one. At the same time a BluetoothCentral scans for the same
 * service, connects, reads the peer's characteristic and writes its own data back. Both paths end
 * in handleNearbyCharacteristicFound, which parses the string, stores it by device address and
 * reports it through IBLEHelper; a disconnect reports that user lost. All state is static and
 * shared, so startBLEHelper must run before the other entry points, and setIbleHelper must be
 * called beforehand to receive start errors.
 */
package com.dralevia.faxi.pocs.proximityHelpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.coreBluetooth.BluetoothCentral;
import com.dralevia.faxi.model.coreBluetooth.BluetoothCentralCallback;
import com.dralevia.faxi.model.coreBluetooth.BluetoothPeripheral;
import com.dralevia.faxi.model.coreBluetooth.BluetoothPeripheralCallback;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.utils.DeviceUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BLEHelperV2 {

    private static final String TAG = "BLEHelperV2";

    /**
     * Set by startBLEHelper and used to reach the Bluetooth system service, open the GATT server
     * and build the central, so it must be set before initAdvertising or startDiscovery runs.
     */
    private static Context mContext;
    /**
     * This user's data. It is encoded into the readable characteristic at start, and the
     * peripheral callback writes it to each connected peer.
     */
    private static ProximityObject mProximityObject;
    /**
     * Read by addPoCSServiceToGatt, whose characteristic serves the journey's PIN.
     */
    private static ActiveJourney mActiveJourney;

    /**
     * Service UUID that is both advertised and scanned for, so devices running this code find each
     * other; the two characteristics below sit under it.
     */
    private static final UUID NEARBY_SERVICE_UUID = UUID.fromString("7F950CDA-8D6C-11EA-BC55-0242AC130000");
    private static final UUID NEARBY_CHARACTERISTIC_UUID = UUID.fromString("7F950CDA-8D6C-11EA-BC55-0242AC130001");
    private static final UUID NEARBY_WRITE_CHARACTERISTIC_UUID = UUID.fromString("7F950CDA-8D6C-11EA-BC55-0242AC130002");

    /**
     * Second service whose single readable characteristic carries the active journey's PIN; only
     * addPoCSServiceToGatt adds it to the server.
     */
    private static final UUID POCS_SERVICE_UUID = UUID.fromString("b206ee5d-17ee-40c1-92ba-462a038a33d2");
    private static final UUID POCS_CHARACTERISTIC_UUID = UUID.fromString("e338081d-f1e7-499d-b8a7-2e54c51356d8");

    static BluetoothAdapter bluetoothAdapter;
    static BluetoothManager bluetoothManager;
    static BluetoothGattServer GATTServer;
    static AdvertiseSettings advertiseSettings;
    static AdvertiseData advertiseData;
    static AdvertiseData mAdvScanResponse;
    static BluetoothLeAdvertiser bluetoothLeAdvertiser;
    static BluetoothGattService proximityService;
    static BluetoothGattService pocsService;
    static BluetoothGattCharacteristic readCharacteristicToAdvertise;
    static BluetoothGattCharacteristic writeCharacteristicToAdvertise;
    static BluetoothGattCharacteristic pocsCharacteristic;
    static BluetoothGattServerCallback GATTServerCallback;
    static AdvertiseCallback advertiseCallback;

    static BluetoothCentral central;
    static BluetoothCentralCallback bluetoothCentralCallback;
    static BluetoothPeripheralCallback peripheralCallback;

    /**
     * Encoded form of mProximityObject that is served to remote readers through the readable
     * characteristic.
     */
    static String valueToAdvertise = "";

    /**
     * Addresses for which a central connection was started from a scan result, so repeated scan
     * results for one device don't open a second connection; onConnectionFailed removes an address
     * so that it can be retried.
     */
    static Set<String> foundDevices = new HashSet<>();
    /**
     * Addresses of remote devices that read from or wrote to our server and were connected back to
     * as peripherals; each is connected back at most once until stopBLEHelper clears the set.
     */
    static Set<String> clientDevices = new HashSet<>();

    /**
     * Failed connection count per address; discovery ignores an address once its count reaches 3.
     */
    static Map<String, Integer> retryConnectionMap = new HashMap<>();

    /**
     * Maps each address to its parsed user, so that a disconnect can report the same object as
     * lost; both discovery and disconnect touch it under its own lock.
     */
    private static HashMap<String, ProximityObject> foundUsersMap;

    /**
     * Partial strings received through the write characteristic, kept per peripheral until the
     * closing brace arrives.
     */
    private static HashMap<BluetoothPeripheral, String> peripheralsWhoWrote = new HashMap<>();

    static {
        foundUsersMap = new HashMap<>();
    }

    private static IBLEHelper ibleHelper;

    public static void setIbleHelper(IBLEHelper ibleHelper) {
        BLEHelperV2.ibleHelper = ibleHelper;
    }

    /**
     * Stores the context, data and journey first, because initAdvertising reads mContext and
     * mProximityObject; the server side is started before the scanner.
     */
    public static void startBLEHelper(Context context,
                                      ProximityObject passedProximityObject,
                                      ActiveJourney activeJourney) {
        mContext = context;
        mProximityObject = passedProximityObject;
        mActiveJourney = activeJourney;

        initAdvertising(mProximityObject);
        initDiscovery();
    }

    private static void initAdvertising(ProximityObject proximityObject) {

        try {
            // Any exception here is only printed, so the later steps run with whatever fields were
            // obtained.
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            if (bluetoothManager != null) {
                bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        GATTServerCallback = new BluetoothGattServerCallback() {
            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                super.onConnectionStateChange(device, status, newState);
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                super.onServiceAdded(status, service);
            }

            @Override
            public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                // A device that reads from our server is also connected to as a peripheral, unless
                // it is already connected or was connected back before, so this side reads its
                // data too even if our own scan never found it.
                BluetoothPeripheral connectedPeripheral = central.getPeripheral(device.getAddress());
                if (!central.getConnectedPeripherals().contains(connectedPeripheral) && !clientDevices.contains(device.getAddress())) {
                    clientDevices.add(device.getAddress());
                    central.connectPeripheral(connectedPeripheral, peripheralCallback);
                }
                final byte[] characteristicValue = characteristic.getValue();
                // Serves long reads in pieces. With a 10-byte value, offset 4 returns bytes 4 to
                // 9, offset 10 returns an empty array with success, and offset 11 or a null value
                // gets GATT_INVALID_OFFSET.
                if (characteristicValue == null || offset < 0 || offset > characteristicValue.length) {
                    GATTServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                    return;
                }
                final byte[] value = Arrays.copyOfRange(characteristicValue, offset, characteristicValue.length);
                GATTServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                BluetoothPeripheral connectedPeripheral = central.getPeripheral(device.getAddress());
                // Each write chunk is added to that device's buffer before the connect-back check;
                // when the client asks for a response, the same value is echoed back.
                handlePeripheralWrite(connectedPeripheral, value);
                if (!central.getConnectedPeripherals().contains(connectedPeripheral) && !clientDevices.contains(device.getAddress())) {
                    clientDevices.add(device.getAddress());
                    central.connectPeripheral(connectedPeripheral, peripheralCallback);
                }
                if (responseNeeded) {
                    GATTServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                }
            }
        };

        // Advertising must be connectable so that peers can open GATT connections to the server; a
        // timeout of 0 keeps it running until stopAdvertising.
        advertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true).setTimeout(0).build();

        // The packet carries only the service UUID, which scanners filter on; the user data itself
        // is obtained by reading the characteristic after connecting.
        advertiseData = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(NEARBY_SERVICE_UUID))
                .build();

        // The scan response adds the TX power level and leaves out the device name.
        mAdvScanResponse = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(true)
                .build();

        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                // An unmatched error code leaves the reason empty, and that empty reason is still
                // logged and passed to onBLEInitError.
                String errorReason = "";
                switch (errorCode) {
                    case ADVERTISE_FAILED_DATA_TOO_LARGE:
                        errorReason = "Data too large.";
                        break;
                    case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                        errorReason = "Too many advertisers.";
                        break;
                    case ADVERTISE_FAILED_ALREADY_STARTED:
                        errorReason = "Advertise already started.";
                        break;
                    case ADVERTISE_FAILED_INTERNAL_ERROR:
                        errorReason = "Internal error.";
                        break;
                    case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                        errorReason = "Feature unsupported.";
                        break;
                }
                Logger.error(TAG, "BLE ADVERTISE ERROR: " + errorReason);
                if (ibleHelper != null) {
                    ibleHelper.onBLEInitError(errorReason);
                }
            }
        };

        readCharacteristicToAdvertise =
                new BluetoothGattCharacteristic(NEARBY_CHARACTERISTIC_UUID,
                        //Read-only characteristic
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        //Readable characteristic without encryption
                        BluetoothGattCharacteristic.PERMISSION_READ);

        // This encoded string is the characteristic value that onCharacteristicReadRequest slices
        // by offset.
        valueToAdvertise = ProximityObject.generateAdvertisementData(proximityObject);
        Logger.debug(TAG, "Advertising: " + valueToAdvertise);

        readCharacteristicToAdvertise.setValue(valueToAdvertise);

        writeCharacteristicToAdvertise =
                new BluetoothGattCharacteristic(NEARBY_WRITE_CHARACTERISTIC_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE,
                        //Writeable characteristic without encryption
                        BluetoothGattCharacteristic.PERMISSION_WRITE);

        // Starting the advertisement also opens the GATT server, so both characteristics must
        // already exist when this is called.
        startAdvertisement();
    }

    public static void startAdvertisement() {
        // Without advertising support, neither advertising nor the GATT server starts and only the
        // error callback fires; scanning from initDiscovery still goes ahead.
        if (DeviceUtils.isBLEAdvertisementSupported()) {
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData,
                    mAdvScanResponse, advertiseCallback);
            openGATTServer();
            Logger.debug(TAG, "We are advertising!");
        } else {
            Logger.error(TAG, "BLE Advertisement is not supported on this device");
            if (ibleHelper != null) {
                ibleHelper.onBLEInitError("Not supported");
            } else {
                Logger.error(TAG, "ibleHelper is NULL!");
            }
        }
    }

    private static void initDiscovery() {
        // Runs for each connected peer. After service discovery it reads the peer's info
        // characteristic and writes this user's data, with type set to "f", into the peer's write
        // characteristic; on a peer running this class, that write reaches handlePeripheralWrite.
        peripheralCallback = new BluetoothPeripheralCallback() {
            @Override
            public void onServicesDiscovered(BluetoothPeripheral peripheral) {
                peripheral.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // Devices without the nearby service are disconnected at once.
                if (peripheral.getService(NEARBY_SERVICE_UUID) != null) {
                    BluetoothGattCharacteristic characteristicToRead = peripheral.getCharacteristic(NEARBY_SERVICE_UUID, NEARBY_CHARACTERISTIC_UUID);
                    if (characteristicToRead != null) {
                        peripheral.readCharacteristic(characteristicToRead);
                    }
                    BluetoothGattCharacteristic characteristicToWrite = peripheral.getCharacteristic(NEARBY_SERVICE_UUID, NEARBY_WRITE_CHARACTERISTIC_UUID);
                    if (characteristicToWrite != null) {
                        ProximityObject proximityObject = mProximityObject;
                        proximityObject.setType("f");
                        peripheral.writeCharacteristic(characteristicToWrite, ProximityObject.generateAdvertisementData(proximityObject).getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                } else {
                    peripheral.cancelConnection();
                }
            }

            @Override
            public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, int status) {
                BluetoothGattCharacteristic characteristicToRead = peripheral.getCharacteristic(NEARBY_SERVICE_UUID, NEARBY_CHARACTERISTIC_UUID);
                if (characteristicToRead != null) {
                    peripheral.readCharacteristic(characteristicToRead);
                }
                BluetoothGattCharacteristic characteristicToWrite = peripheral.getCharacteristic(NEARBY_SERVICE_UUID, NEARBY_WRITE_CHARACTERISTIC_UUID);
                if (characteristicToWrite != null) {
                    ProximityObject proximityObject = mProximityObject;
                    proximityObject.setType("f");
                    peripheral.writeCharacteristic(characteristicToWrite, ProximityObject.generateAdvertisementData(proximityObject).getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
            }

            @Override
            public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
                // Only results for the readable nearby characteristic are parsed; updates from
                // other characteristics are ignored.
                if (characteristic.getUuid().equals(NEARBY_CHARACTERISTIC_UUID)) {
                    handleNearbyCharacteristicFound(peripheral, value);
                }
            }
        };

        bluetoothCentralCallback = new BluetoothCentralCallback() {

            @Override
            public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
                // Connects once per address while it has fewer than 3 failures. For example, after
                // failures 1, 2 and 3, onConnectionFailed has stored 3 and removed the address, so
                // the next scan result fails the test and is ignored until stopBLEHelper clears
                // the counts.
                if (!foundDevices.contains(peripheral.getAddress()) && getNumberOfTryReading(peripheral) < 3) {
                    foundDevices.add(peripheral.getAddress());
                    if (central != null && peripheralCallback != null) {
                        central.connectPeripheral(peripheral, peripheralCallback);
                    }
                }
            }

            @Override
            public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            }

            @Override
            public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
                Logger.debug(TAG, "onDisconnectedPeripheral: " + peripheral.getAddress());
                ProximityObject proximityObject;
                // Reading and removing under one lock keeps a concurrent discovery from slipping
                // in between; onUserLost fires only for addresses that had been parsed.
                synchronized (foundUsersMap) {
                    proximityObject = foundUsersMap.get(peripheral.getAddress());
                    foundUsersMap.remove(peripheral.getAddress());
                }
                if (ibleHelper != null && proximityObject != null) {
                    ibleHelper.onUserLost(proximityObject);
                }
            }

            @Override
            public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
                Logger.error(TAG, "onConnectionFailed: " + peripheral.getAddress());
                // Raising the count and removing the address lets the next scan result for the
                // device try again, up to the limit.
                retryConnectionMap.put(peripheral.getAddress(), getNumberOfTryReading(peripheral) + 1);
                foundDevices.remove(peripheral.getAddress());
            }
        };
        startDiscovery();
    }

    public static void startDiscovery() {
        // Each call builds a new central with a main-looper Handler, then starts scanning for the
        // nearby service UUID.
        central = new BluetoothCentral(mContext, bluetoothCentralCallback, new Handler(Looper.getMainLooper()));
        central.startPairingPopupHack();
        central.scanForPeripheralsWithServicesAndIOS(new UUID[]{NEARBY_SERVICE_UUID});
    }

    public static void startVerificationServices(ActiveJourney activeJourney) {
        mActiveJourney = activeJourney;
        if (GATTServer != null) {
        }
    }

    private static int getNumberOfTryReading(BluetoothPeripheral bluetoothPeripheral) {
        // An address that is absent counts as 0, and an exception while unboxing is logged and
        // also gives 0.
        if (retryConnectionMap.containsKey(bluetoothPeripheral.getAddress())) {
            try {
                return retryConnectionMap.get(bluetoothPeripheral.getAddress());
            } catch (Exception ex) {
                Logger.error(TAG, "Exception: " + ex.toString());
                ex.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Closes the server, stops advertising and then stops and closes the central; clearing the
     * sets and counts afterwards lets a later start reach devices that were seen or failed before.
     */
    public static void stopBLEHelper() {
        if (GATTServer != null) {
            GATTServer.close();
        }
        if (bluetoothLeAdvertiser != null && advertiseCallback != null) {
            bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        }
        pocsService = null;
        proximityService = null;
        // Stopping the scan and closing the central are wrapped so that a failure there still lets
        // the bookkeeping below be cleared.
        try {
            if (central != null) {
                if (central.isScanning()) {
                    central.stopScan();
                }
                central.close();
            }
        } catch (Exception ex) {
            Logger.error(TAG, "Exception: " + ex.toString());
            ex.printStackTrace();
        }
        if (retryConnectionMap.size() > 0) {
            retryConnectionMap.clear();
        }
        if (foundDevices.size() > 0) {
            foundDevices.clear();
        }
        if (clientDevices.size() > 0) {
            clientDevices.clear();
        }
        Logger.debug(TAG, "BLE disabled");
    }

    private static void openGATTServer() {

        try {
            // A failure while opening the server or adding the service is only printed, and
            // advertising has already been started by then.
            GATTServer = bluetoothManager.openGattServer(mContext, GATTServerCallback);
            addProximityServiceToGatt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void addProximityServiceToGatt() {
        // Attaches the read and write characteristics built in initAdvertising, so they must be
        // non-null.
        proximityService = new BluetoothGattService(NEARBY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        proximityService.addCharacteristic(readCharacteristicToAdvertise);
        proximityService.addCharacteristic(writeCharacteristicToAdvertise);
        GATTServer.addService(proximityService);
    }

    private static void addPoCSServiceToGatt() {
        pocsService = new BluetoothGattService(POCS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        pocsCharacteristic =
                new BluetoothGattCharacteristic(POCS_CHARACTERISTIC_UUID,
                        //Read-only characteristic
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        //Readable characteristic without encryption
                        BluetoothGattCharacteristic.PERMISSION_READ);
        // Needs mActiveJourney to be set, because its PIN becomes the value remote devices read.
        pocsCharacteristic.setValue(mActiveJourney.getPin());
        pocsService.addCharacteristic(pocsCharacteristic);
        GATTServer.addService(pocsService);
    }

    private static void handleNearbyCharacteristicFound(BluetoothPeripheral bluetoothDevice, byte[] value) {
        // Null or empty values are logged and dropped. Otherwise the parsed object replaces any
        // earlier entry for that address, and onUserDiscovered fires every time, including
        // repeated reads of the same device.
        if (value != null && value.length > 0) {
            String valueString = new String(value);
            Logger.debug(TAG, "Characteristic value: " + valueString);
            ProximityObject proximityObject = ProximityObject.parseAdvertisementData(valueString);
            synchronized (foundUsersMap) {
                foundUsersMap.put(bluetoothDevice.getAddress(), proximityObject);
            }
            if (ibleHelper != null) {
                ibleHelper.onUserDiscovered(proximityObject);
            }
        } else {
            Logger.error(TAG, "Characteristic is EMPTY!!");
        }

    }

    // Collects written chunks per peripheral until a complete JSON object ending in "}" has arrived
    private static void handlePeripheralWrite(BluetoothPeripheral peripheral, byte[] value) {
        // Example: the chunks {"a": and then 1} arrive. The first finds no buffer and is stored as
        // is. The second is appended to give {"a":1}, which ends with "}", so the buffer is
        // dropped and the whole string is parsed. A single chunk that already ends with "}" is
        // handled at once.
        String written = peripheralsWhoWrote.get(peripheral);
        if (written != null) {
            written += new String(value);

            peripheralsWhoWrote.put(peripheral, written);
        } else {
            written = "";
        }
        if (written.equals("")) {
            written = written.concat(new String(value));
            peripheralsWhoWrote.put(peripheral, written);
        }
        if (written.endsWith("}")) {
            peripheralsWhoWrote.remove(peripheral);
            handleNearbyCharacteristicFound(peripheral, written.getBytes());
        }
    }


    /**
     * Set through setIbleHelper. Discovery and loss carry the parsed ProximityObject, and errors
     * carry a readable reason that may be empty.
     */
    public interface IBLEHelper {
        void onUserDiscovered(ProximityObject object);
        void onUserLost(ProximityObject object);
        void onBLEInitError(String error);
    }

}
