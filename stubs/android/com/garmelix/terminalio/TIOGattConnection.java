// Part of the TerminalIO SDK stand-in (Telit TerminalIO library, not served here): the app's
// TIOConnection interface implemented over BluetoothGatt. It connects, discovers the TerminalIO
// UART service (0xFEFB: data and credit characteristics 0000000N-0000-1000-8000-008025000000,
// N = 1 data from peripheral, 2 data to peripheral, 3 credits from peripheral, 4 credits to
// peripheral), subscribes to data and credits, grants the peripheral receive credits, and then
// reports onConnected. transmit() sends 20-byte packets, one per credit granted by the peripheral.
// GATT operations run one at a time; listener calls are posted to the main thread. The UUIDs and
// credit scheme follow the TerminalIO UART description as recalled; no device was tried here.
package com.garmelix.terminalio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

class TIOGattConnection implements TIOConnection {
    private static final UUID SERVICE = UUID.fromString("0000fefb-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA_IN = UUID.fromString("00000001-0000-1000-8000-008025000000");
    private static final UUID DATA_OUT = UUID.fromString("00000002-0000-1000-8000-008025000000");
    private static final UUID CREDITS_IN = UUID.fromString("00000003-0000-1000-8000-008025000000");
    private static final UUID CREDITS_OUT = UUID.fromString("00000004-0000-1000-8000-008025000000");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET = 20;
    private static final int MAX_LOCAL_CREDITS = 32;

    private final TIOPeripheral peripheral;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile TIOConnectionCallback listener;
    private volatile int state = STATE_DISCONNECTED;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic dataOut;
    private BluetoothGattCharacteristic creditsOut;

    /** Control operations (subscriptions, credit grants, RSSI reads), run before data. */
    private final ArrayDeque<Runnable> ops = new ArrayDeque<>();
    /** Data packets waiting for a credit; a non-null length marks the last packet of a transmit. */
    private final ArrayDeque<Object[]> packets = new ArrayDeque<>();
    private boolean busy;
    private Integer writingLength;
    private int remoteCredits;
    private int localCredits;
    private int rssiInterval;
    private final Runnable rssiTick = new Runnable() {
        @Override
        public void run() {
            queue(() -> {
                if (!gatt.readRemoteRssi()) {
                    done();
                }
            });
            if (rssiInterval > 0) {
                main.postDelayed(this, rssiInterval);
            }
        }
    };

    TIOGattConnection(TIOPeripheral peripheral, TIOConnectionCallback listener) {
        this.peripheral = peripheral;
        this.listener = listener;
    }

    void open(Context context, BluetoothDevice device) throws IOException {
        state = STATE_CONNECTING;
        try {
            gatt = device.connectGatt(context, false, callback);
        } catch (SecurityException e) {
            gatt = null;
        }
        if (gatt == null) {
            state = STATE_DISCONNECTED;
            throw new IOException("Cannot open a GATT connection to " + device.getAddress());
        }
        TIOManager.trace("connecting to " + device.getAddress());
    }

    @Override
    public TIOPeripheral getPeripheral() {
        return peripheral;
    }

    @Override
    public void setListener(TIOConnectionCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public synchronized void transmit(byte[] data) throws IOException {
        if (state != STATE_CONNECTED) {
            throw new IOException("Not connected");
        }
        for (int i = 0; i < data.length; i += PACKET) {
            byte[] packet = Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET));
            packets.add(new Object[]{packet, i + PACKET >= data.length ? data.length : null});
        }
        pump();
    }

    @Override
    public void readRemoteRssi(int periodicUpdate) throws IOException {
        if (state != STATE_CONNECTED) {
            throw new IOException("Not connected");
        }
        main.removeCallbacks(rssiTick);
        rssiInterval = periodicUpdate;
        if (periodicUpdate > 0) {
            main.post(rssiTick);
        }
    }

    @Override
    public synchronized void cancel() throws IOException {
        if (gatt != null) {
            try {
                gatt.disconnect();
            } catch (SecurityException ignored) {
                // closed below
            }
            closeGatt("cancelled");
        }
    }

    @Override
    public synchronized void disconnect() throws IOException {
        main.removeCallbacks(rssiTick);
        if (gatt == null) {
            return;
        }
        state = STATE_DISCONNECTING;
        try {
            gatt.disconnect();
        } catch (SecurityException e) {
            closeGatt("disconnected");
        }
    }

    private synchronized void queue(Runnable op) {
        ops.add(op);
        pump();
    }

    /** Starts the next GATT operation if none is running. */
    private synchronized void pump() {
        if (busy || gatt == null) {
            return;
        }
        try {
            if (!ops.isEmpty()) {
                busy = true;
                ops.poll().run();
            } else if (!packets.isEmpty() && remoteCredits > 0 && dataOut != null) {
                Object[] p = packets.poll();
                remoteCredits--;
                busy = true;
                writingLength = (Integer) p[1];
                write(dataOut, (byte[]) p[0], BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
        } catch (SecurityException e) {
            busy = false;
        }
    }

    private synchronized void done() {
        busy = false;
        pump();
    }

    @SuppressWarnings("deprecation")
    private void write(BluetoothGattCharacteristic c, byte[] value, int writeType) {
        boolean ok;
        if (Build.VERSION.SDK_INT >= 33) {
            ok = gatt.writeCharacteristic(c, value, writeType) == BluetoothGatt.GATT_SUCCESS;
        } else {
            c.setValue(value);
            c.setWriteType(writeType);
            ok = gatt.writeCharacteristic(c);
        }
        if (!ok) {
            done();
        }
    }

    @SuppressWarnings("deprecation")
    private void subscribe(BluetoothGattCharacteristic c, byte[] cccdValue) {
        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
        if (!gatt.setCharacteristicNotification(c, true) || d == null) {
            done();
            return;
        }
        boolean ok;
        if (Build.VERSION.SDK_INT >= 33) {
            ok = gatt.writeDescriptor(d, cccdValue) == BluetoothGatt.GATT_SUCCESS;
        } else {
            d.setValue(cccdValue);
            ok = gatt.writeDescriptor(d);
        }
        if (!ok) {
            done();
        }
    }

    /** Tops the peripheral's credits up to MAX_LOCAL_CREDITS. */
    private synchronized void grantCredits() {
        final int grant = MAX_LOCAL_CREDITS - localCredits;
        if (grant <= 0 || creditsOut == null) {
            return;
        }
        localCredits += grant;
        queue(() -> write(creditsOut, new byte[]{(byte) grant}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));
    }

    private synchronized void closeGatt(final String reason) {
        final int previous = state;
        state = STATE_DISCONNECTED;
        main.removeCallbacks(rssiTick);
        ops.clear();
        packets.clear();
        busy = false;
        if (gatt != null) {
            try {
                gatt.close();
            } catch (SecurityException ignored) {
                // nothing more to release
            }
            gatt = null;
        }
        main.post(() -> {
            TIOConnectionCallback l = listener;
            if (l == null) {
                return;
            }
            if (previous == STATE_CONNECTING) {
                l.onConnectFailed(this, reason);
            } else {
                l.onDisconnected(this, reason);
            }
        });
    }

    private void onData(UUID uuid, byte[] value) {
        if (value == null) {
            return;
        }
        if (CREDITS_IN.equals(uuid)) {
            synchronized (this) {
                remoteCredits += value.length > 0 ? (value[0] & 0xff) : 0;
            }
            pump();
        } else if (DATA_IN.equals(uuid)) {
            final byte[] data = value.clone();
            synchronized (this) {
                localCredits--;
                if (localCredits < MAX_LOCAL_CREDITS / 2) {
                    grantCredits();
                }
            }
            main.post(() -> {
                TIOConnectionCallback l = listener;
                if (l != null) {
                    l.onDataReceived(this, data);
                }
            });
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    if (!g.discoverServices()) {
                        closeGatt("service discovery could not start");
                    }
                } catch (SecurityException e) {
                    closeGatt(e.toString());
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                closeGatt(state == STATE_DISCONNECTING ? "disconnected" : "connection lost, status " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERVICE) : null;
            final BluetoothGattCharacteristic dataIn = service != null ? service.getCharacteristic(DATA_IN) : null;
            final BluetoothGattCharacteristic creditsIn = service != null ? service.getCharacteristic(CREDITS_IN) : null;
            synchronized (TIOGattConnection.this) {
                dataOut = service != null ? service.getCharacteristic(DATA_OUT) : null;
                creditsOut = service != null ? service.getCharacteristic(CREDITS_OUT) : null;
            }
            if (dataIn == null || creditsIn == null || dataOut == null || creditsOut == null) {
                try {
                    g.disconnect();
                } catch (SecurityException ignored) {
                    // closed below
                }
                closeGatt("TerminalIO service not found");
                return;
            }
            queue(() -> subscribe(creditsIn, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
            queue(() -> subscribe(dataIn, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
            grantCredits();
            queue(() -> {
                state = STATE_CONNECTED;
                main.post(() -> {
                    TIOConnectionCallback l = listener;
                    if (l != null) {
                        l.onConnected(TIOGattConnection.this);
                    }
                });
                done();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            done();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final Integer length;
            synchronized (TIOGattConnection.this) {
                length = DATA_OUT.equals(c.getUuid()) ? writingLength : null;
                writingLength = null;
            }
            if (length != null) {
                main.post(() -> {
                    TIOConnectionCallback l = listener;
                    if (l != null) {
                        l.onDataTransmitted(TIOGattConnection.this, length, status);
                    }
                });
            }
            done();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            main.post(() -> {
                TIOConnectionCallback l = listener;
                if (l != null) {
                    l.onReadRemoteRssi(TIOGattConnection.this, rssi, status);
                }
            });
            done();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onData(c.getUuid(), c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            onData(c.getUuid(), value);
        }
    };
}
