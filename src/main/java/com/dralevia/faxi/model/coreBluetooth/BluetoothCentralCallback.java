/*
 * Base listener for Bluetooth LE central events: discovery, adapter state, connection, failed
 * connection, disconnection and scan failure. Every method has an empty body, so subclasses
 * override only the events they need.
 */
package com.dralevia.faxi.model.coreBluetooth;

import android.bluetooth.le.ScanResult;

public abstract class BluetoothCentralCallback {

    public void onDiscoveredPeripheral(BluetoothPeripheral bluetoothPeripheral, ScanResult scanResult) {

    }

    public void onBluetoothAdapterStateChanged(int state) {

    }

    public void onConnectedPeripheral(BluetoothPeripheral bluetoothPeripheral) {


    }

    public void onConnectionFailed(BluetoothPeripheral bluetoothPeripheral, int status) {


    }

    public void onDisconnectedPeripheral(BluetoothPeripheral bluetoothPeripheral, int status) {


    }

    public void onScanFailed(int errorCode) {

    }
}
