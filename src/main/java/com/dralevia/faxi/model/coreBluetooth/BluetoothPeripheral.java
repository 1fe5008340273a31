/*
 * Connects to one remote device over GATT and serializes its characteristic reads and writes
 * through a queue of Runnables. readCharacteristic and writeCharacteristic queue a command, and
 * nextCommand posts at most one command at a time to the handler. The GATT callback for that
 * operation, or a failed start, calls completeCommand to release the next one. Connection changes
 * go to BluetoothCentral, and data events go to the peripheral callback on the handler. A
 * disconnect closes the GATT object, nulls gatt and empties the queue, so commands need a new
 * connect call.
 */
package com.dralevia.faxi.model.coreBluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.dralevia.faxi.log.Logger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * A remote device seen by BluetoothCentral. Wraps its GATT connection and runs reads and writes
 * one after the other, because Android handles only one GATT operation at a time. Instances are
 * unique per address (BluetoothCentral.getPeripheral), so identity equality is used.
 */
public class BluetoothPeripheral {

    private static final String TAG = "BluetoothPeripheral";

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothCentral central;
    private final Handler handler;

    private BluetoothPeripheralCallback peripheralCallback;
    /**
     * Nulled inside the GATT callback on disconnect and read by callers on other threads; volatile
     * makes that null visible to them.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Tells a drop of an established link apart from a connection attempt that never succeeded
     * when the disconnect event arrives.
     */
    private boolean connected;

    private final Queue<Runnable> commands = new LinkedList<>();
    /**
     * True from the moment a command is posted until completeCommand runs; while it is true,
     * nextCommand starts nothing.
     */
    private boolean commandRunning;

    BluetoothPeripheral(Context context, BluetoothDevice device, BluetoothCentral central, Handler handler) {
        this.context = context;
        this.device = device;
        this.central = central;
        this.handler = handler;
    }

    public String getAddress() {
        return device.getAddress();
    }

    void connect(BluetoothPeripheralCallback callback) {
        peripheralCallback = callback;
        // From API 23, passing TRANSPORT_LE forces a Bluetooth LE link; older versions have no
        // transport argument. Passing false for autoConnect makes this a direct connection
        // attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
    }

    public void cancelConnection() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public boolean requestConnectionPriority(int priority) {
        return gatt != null && gatt.requestConnectionPriority(priority);
    }

    public BluetoothGattService getService(UUID serviceUuid) {
        return gatt != null ? gatt.getService(serviceUuid) : null;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = getService(serviceUuid);
        return service != null ? service.getCharacteristic(characteristicUuid) : null;
    }

    /**
     * Queues a read; the value arrives in onCharacteristicUpdate. False when not connected.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt connection = gatt;
        // The field is read once into a local so the queued lambda cannot hit a null if a
        // disconnect clears gatt before the command runs.
        if (connection == null) return false;
        return enqueue(() -> {
            // When the start call fails, no GATT callback follows, so completeCommand must run
            // here or commandRunning stays true and the queue stalls.
            if (!connection.readCharacteristic(characteristic)) {
                Logger.error(TAG, "readCharacteristic failed on " + getAddress());
                completeCommand();
            }
        });
    }

    /**
     * Queues a write of the value with the given write type. False when not connected.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        final BluetoothGatt connection = gatt;
        if (connection == null) return false;
        // Copied now so that changes the caller makes to its array before the command runs do not
        // change the bytes written.
        final byte[] copy = value.clone();
        return enqueue(() -> {
            // Write type and value are set on the shared characteristic only when the command
            // runs, so two queued writes to the same characteristic do not overwrite each other's
            // value in advance.
            characteristic.setWriteType(writeType);
            characteristic.setValue(copy);
            if (!connection.writeCharacteristic(characteristic)) {
                Logger.error(TAG, "writeCharacteristic failed on " + getAddress());
                completeCommand();
            }
        });
    }

    private synchronized boolean enqueue(Runnable command) {
        commands.add(command);
        nextCommand();
        // True only means the command was queued while a connection existed; a failed start shows
        // up only in the log.
        return true;
    }

    private synchronized void completeCommand() {
        commandRunning = false;
        nextCommand();
    }

    private synchronized void nextCommand() {
        // Example: two reads queued back to back. The first sets commandRunning and is posted; the
        // second waits here until the first read's callback calls completeCommand.
        if (commandRunning || commands.isEmpty()) return;
        commandRunning = true;
        Runnable command = commands.poll();
        // The command runs later on the handler's thread, outside this lock.
        handler.post(command);
    }

    private synchronized void clearCommands() {
        commands.clear();
        // Without this reset, a disconnect during an operation would leave commandRunning true and
        // block every command after a reconnect.
        commandRunning = false;
    }

    private void characteristicRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // A null value becomes an empty array, so the callback never receives null.
        final byte[] copy = value != null ? value.clone() : new byte[0];
        handler.post(() -> {
            if (peripheralCallback != null) peripheralCallback.onCharacteristicUpdate(this, copy, characteristic, status);
        });
        // The update is posted before the next command, and both go to the same handler, so the
        // callback sees this value before the next operation starts.
        completeCommand();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                central.onPeripheralConnected(BluetoothPeripheral.this);
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Closing releases the GATT client; with gatt null, reads and writes return false
                // until connect is called again.
                bluetoothGatt.close();
                gatt = null;
                clearCommands();
                // Decides which central event fires: a link that had been connected reports a
                // disconnect, and an attempt that never connected reports a connection failure.
                if (connected) {
                    connected = false;
                    central.onPeripheralDisconnected(BluetoothPeripheral.this, status);
                } else {
                    central.onPeripheralConnectionFailed(BluetoothPeripheral.this, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.error(TAG, "Service discovery failed on " + getAddress() + ", status " + status);
                // Disconnecting leads to onConnectionStateChange with a disconnected state, which
                // does the cleanup and reports to the central.
                bluetoothGatt.disconnect();
                return;
            }
            handler.post(() -> {
                if (peripheralCallback != null) peripheralCallback.onServicesDiscovered(BluetoothPeripheral.this);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
            // Not part of the command queue, so no completeCommand here.
            handler.post(() -> {
                if (peripheralCallback != null) peripheralCallback.onMtuChanged(BluetoothPeripheral.this, mtu, status);
            });
        }

        // Android 13+ calls the variant with the value, older versions the one without; each
        // version calls only one of them because the new one is overridden here.
        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristicRead(characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicRead(characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Releases the queue whatever the status is; the write result is not passed to the
            // peripheral callback.
            completeCommand();
        }
    };
}
