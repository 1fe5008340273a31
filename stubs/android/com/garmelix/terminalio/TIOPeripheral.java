// Stand-in for the TerminalIO SDK's TIOPeripheral (Telit TerminalIO library, not served here): a
// BLE device found by TIOManager's scan. connect() opens a GATT connection to it (see
// TIOGattConnection) and returns that TIOConnection; its state is the peripheral's state.
package com.garmelix.terminalio;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;

public class TIOPeripheral {
    private final Context context;
    private final BluetoothDevice device;
    private String name;
    private TIOAdvertisement advertisement;
    private TIOGattConnection connection;

    TIOPeripheral(Context context, BluetoothDevice device, String name, TIOAdvertisement advertisement) {
        this.context = context;
        this.device = device;
        this.name = name;
        this.advertisement = advertisement;
    }

    synchronized void update(String name, TIOAdvertisement advertisement) {
        if (name != null) {
            this.name = name;
        }
        this.advertisement = advertisement;
    }

    /** The advertised local name (or the device's cached name), may be null. */
    public synchronized String getName() {
        if (name != null) {
            return name;
        }
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getAddress() {
        return device.getAddress();
    }

    public synchronized TIOAdvertisement getAdvertisement() {
        return advertisement;
    }

    /** One of TIOConnection.STATE_*; STATE_DISCONNECTED when never connected. */
    public synchronized int getConnectionState() {
        return connection != null ? connection.getConnectionState() : TIOConnection.STATE_DISCONNECTED;
    }

    /** Opens a connection; the outcome arrives at listener.onConnected / onConnectFailed. */
    public synchronized TIOConnection connect(TIOConnectionCallback listener) throws IOException {
        if (connection != null && connection.getConnectionState() != TIOConnection.STATE_DISCONNECTED) {
            connection.setListener(listener);
            return connection;
        }
        connection = new TIOGattConnection(this, listener);
        connection.open(context, device);
        return connection;
    }

    synchronized void close() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
