package com.dralevia.faxi.model.coreBluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;

import com.dralevia.faxi.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE central role: scans for peripherals, connects to them and reports everything to a
 * BluetoothCentralCallback on the given handler.
 */
public class BluetoothCentral {

    private static final String TAG = "BluetoothCentral";

    /**
     * Apple's company identifier. iOS apps advertising in the background move their service UUIDs
     * into Apple manufacturer data whose first byte is 0x01 (the "overflow area").
     */
    private static final int APPLE_MANUFACTURER_ID = 0x004C;
    private static final byte IOS_OVERFLOW_AREA = 0x01;

    private final Context context;
    private final BluetoothCentralCallback callback;
    private final Handler handler;
    private final BluetoothAdapter adapter;

    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    private final Map<String, BluetoothPeripheral> connectedPeripherals = new HashMap<>();

    private BluetoothLeScanner scanner;
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothPeripheral peripheral = getPeripheral(result.getDevice().getAddress());
            handler.post(() -> callback.onDiscoveredPeripheral(peripheral, result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.error(TAG, "Scan failed: " + errorCode);
            scanning = false;
            handler.post(() -> callback.onScanFailed(errorCode));
        }
    };

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF) {
                // Scans and connections do not survive the adapter going off.
                scanning = false;
            }
            callback.onBluetoothAdapterStateChanged(state);
        }
    };

    public BluetoothCentral(Context context, BluetoothCentralCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        context.registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Some phones show pairing requests from a background app only as a notification. A short
     * classic discovery makes the phone treat the app as recently discovering, so a pairing
     * request shows as a dialog instead.
     */
    public void startPairingPopupHack() {
        if (adapter != null && adapter.isEnabled()) {
            adapter.startDiscovery();
            handler.postDelayed(adapter::cancelDiscovery, 1000);
        }
    }

    /**
     * Scans for peripherals advertising one of the services, and also for iOS devices, which in the
     * background advertise their services only in the Apple overflow area. Those are accepted
     * without checking the service; the connection then shows whether it is offered.
     */
    public void scanForPeripheralsWithServicesAndIOS(UUID[] serviceUuids) {
        if (adapter == null || !adapter.isEnabled()) {
            Logger.error(TAG, "Bluetooth is off, cannot scan");
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        filters.add(new ScanFilter.Builder()
                .setManufacturerData(APPLE_MANUFACTURER_ID, new byte[]{IOS_OVERFLOW_AREA}, new byte[]{(byte) 0xFF})
                .build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(filters, settings, scanCallback);
        scanning = true;
        Logger.debug(TAG, "Scanning for services and iOS devices");
    }

    public boolean isScanning() {
        return scanning;
    }

    public void stopScan() {
        if (scanner != null && scanning && adapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
    }

    /**
     * The same instance for the same address for the lifetime of this central.
     */
    public synchronized BluetoothPeripheral getPeripheral(String address) {
        BluetoothPeripheral peripheral = peripherals.get(address);
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(context, adapter.getRemoteDevice(address), this, handler);
            peripherals.put(address, peripheral);
        }
        return peripheral;
    }

    public synchronized List<BluetoothPeripheral> getConnectedPeripherals() {
        return new ArrayList<>(connectedPeripherals.values());
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        Logger.debug(TAG, "Connecting to " + peripheral.getAddress());
        peripheral.connect(peripheralCallback);
    }

    /**
     * Stops listening to the adapter and drops all connections.
     */
    public void close() {
        for (BluetoothPeripheral peripheral : getConnectedPeripherals()) {
            peripheral.cancelConnection();
        }
        context.unregisterReceiver(adapterStateReceiver);
    }

    synchronized void onPeripheralConnected(BluetoothPeripheral peripheral) {
        connectedPeripherals.put(peripheral.getAddress(), peripheral);
        handler.post(() -> callback.onConnectedPeripheral(peripheral));
    }

    synchronized void onPeripheralDisconnected(BluetoothPeripheral peripheral, int status) {
        connectedPeripherals.remove(peripheral.getAddress());
        handler.post(() -> callback.onDisconnectedPeripheral(peripheral, status));
    }

    void onPeripheralConnectionFailed(BluetoothPeripheral peripheral, int status) {
        handler.post(() -> callback.onConnectionFailed(peripheral, status));
    }
}
