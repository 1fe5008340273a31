// Stand-in for the TerminalIO SDK's TIOManager (Telit TerminalIO library, not served here), over
// android.bluetooth: startScan runs a BLE scan through the default adapter's BluetoothLeScanner and
// reports each device seen as a TIOPeripheral (found once, then updates). Without an adapter, with
// Bluetooth off or without scan permission nothing is found (the scan just never reports).
package com.garmelix.terminalio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TIOManager {
    private static final String TAG = "TIOManager";
    private static boolean sTrace;
    private static TIOManager sInstance;

    private final Context context;
    private final Map<String, TIOPeripheral> peripherals = new LinkedHashMap<>();
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;

    private TIOManager(Context context) {
        this.context = context;
    }

    public static void enableTrace(boolean enable) {
        sTrace = enable;
    }

    static void trace(String message) {
        if (sTrace) {
            Log.d(TAG, message);
        }
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new TIOManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    public static synchronized TIOManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("TIOManager.initialize(Context) has not been called");
        }
        return sInstance;
    }

    public synchronized void startScan(final TIOManagerCallback callback) {
        stopScanInternal();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            trace("startScan: no Bluetooth LE adapter available");
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onResult(result, callback);
            }

            @Override
            public void onScanFailed(int errorCode) {
                trace("scan failed: " + errorCode);
            }
        };
        try {
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
            trace("scan started");
        } catch (SecurityException e) {
            trace("startScan: " + e);
            scanner = null;
            scanCallback = null;
        }
    }

    private void onResult(ScanResult result, TIOManagerCallback callback) {
        String address = result.getDevice().getAddress();
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        TIOAdvertisement advertisement = new TIOAdvertisement(name, address, result.getRssi());
        TIOPeripheral peripheral;
        boolean isNew;
        synchronized (this) {
            peripheral = peripherals.get(address);
            isNew = peripheral == null;
            if (isNew) {
                peripheral = new TIOPeripheral(context, result.getDevice(), name, advertisement);
                peripherals.put(address, peripheral);
            } else {
                peripheral.update(name, advertisement);
            }
        }
        if (callback != null) {
            if (isNew) {
                callback.onPeripheralFound(peripheral);
            } else {
                callback.onPeripheralUpdate(peripheral);
            }
        }
    }

    public synchronized void stopScan() throws InvalidObjectException {
        stopScanInternal();
    }

    private void stopScanInternal() {
        if (scanner != null && scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) { // SecurityException, or adapter turned off
                trace("stopScan: " + e);
            }
        }
        scanner = null;
        scanCallback = null;
    }

    /** Forgets the peripherals found so far (open connections are left alone). */
    public synchronized void removeAllPeripherals() {
        peripherals.clear();
    }

    /** Stops scanning and disconnects every peripheral found; the manager can scan again later. */
    public void done() {
        ArrayList<TIOPeripheral> all;
        synchronized (this) {
            stopScanInternal();
            all = new ArrayList<>(peripherals.values());
        }
        for (TIOPeripheral p : all) {
            p.close();
        }
    }
}
