package com.dralevia.faxi.model.coreBluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of one connected peripheral, delivered on the central's handler. Every event has an empty
 * default body, so a subclass overrides only what it needs.
 */
public abstract class BluetoothPeripheralCallback {

    public void onServicesDiscovered(BluetoothPeripheral peripheral) {

    }

    public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, int status) {

    }

    /**
     * A characteristic was read; value is a copy of what was read.
     */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {

    }
}
