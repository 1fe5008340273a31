/*
 * Wraps one found BLE peripheral. It connects to the peripheral, can wait until the signal stays
 * strong enough, sends a ticket, and turns each reply into a TicketResponse. connect() opens the
 * link, and TIOCallback.onConnected then takes one of two paths: it emits this object on the
 * parent's getBLESubject() at once, or it starts RSSI polling and onReadRemoteRssi emits the
 * object after enough strong readings. sendTicket is only allowed after onConnected has cleared
 * mDisconnected. Replies reach onDataReceived and go out on mTicketSendingSubject, a disconnect
 * errors that subject, and connection failures go to the parent's failBLEScan.
 */
package com.dralevia.faxi.itsmebox;

import android.util.Log;

import com.garmelix.terminalio.TIOConnection;
import com.garmelix.terminalio.TIOConnectionCallback;
import com.garmelix.terminalio.TIOPeripheral;

import java.io.IOException;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class BLEAccessControl {
    private String TAG = BLEAccessControl.class.getSimpleName();
    private BarrierAccessControl mBarrierAccessControl;
    /**
     * scanTime is set by BarrierAccessControl as the milliseconds from scan start to the match;
     * connectionTime is the milliseconds from connect() to onConnected.
     */
    private long scanTime;
    private long connectionTime;
    private long mConnectStartTime;
    private String bleName;
    private String address;

    private TIOConnection mTIOConnection;
    private TIOPeripheral mTIOPeripheral;
    /**
     * Starts true, so sendTicket throws until onConnected clears it; onDisconnected and
     * disconnect() set it back.
     */
    private boolean mDisconnected;
    /**
     * A PublishSubject that has received onError stays terminated, so each error path swaps in a
     * fresh subject before erroring the old one.
     */
    private PublishSubject<TicketResponse> mTicketSendingSubject = PublishSubject.create();
    private String mTicket;
    private Subscription mSubscription;
    /**
     * Counts readings that pass the proximity check; mToleranceCounter counts weak readings let
     * through since the last reset, and only a reset clears it, not a strong reading.
     */
    private int mProximitySampleCounter;
    private int mToleranceCounter;
    /**
     * Stamped inside sendTicket just before transmit; onDataReceived subtracts it to get the
     * response time.
     */
    private long mTicketSendingStartTime;
    private BLEProximityConfig mProximityConfig;

    BLEAccessControl(BarrierAccessControl barrierAccessControl, TIOPeripheral peripheral, BLEProximityConfig proximityConfig) {
        mBarrierAccessControl = barrierAccessControl;
        mTIOPeripheral = peripheral;
        mProximityConfig = proximityConfig;
        mDisconnected = true;
    }

    public void connect() {
        // An already connected peripheral is left as is, with no new start time and no new
        // connection object.
        if (mTIOPeripheral.getConnectionState() == TIOConnection.STATE_CONNECTED) {
            return;
        }

        mConnectStartTime = System.currentTimeMillis();
        try {
            mTIOConnection = mTIOPeripheral.connect(new TIOCallback());
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
            mBarrierAccessControl.failBLEScan(new AccessControlError(e.getMessage(), AccessControlError.ERROR_BLE_CONNECTION));
        }

    }

    private class TIOCallback implements TIOConnectionCallback {

        @Override
        public void onConnected(TIOConnection tioConnection) {
            setConnectionTime(System.currentTimeMillis() - mConnectStartTime);
            Logger.i(TAG, "Connected to the Terminal IO device");
            setBleName(tioConnection.getPeripheral().getAdvertisement().toString());
            setAddress(tioConnection.getPeripheral().getAddress());
            mTIOConnection = tioConnection;
            mDisconnected = false;
            // Without a proximity config the peripheral counts as ready as soon as it connects;
            // with one, emission waits for the RSSI samples.
            if (mProximityConfig != null) {
                startRssiReading(mProximityConfig.getReadingIntervalMillisec());
            } else {
                mBarrierAccessControl.getBLESubject().onNext(BLEAccessControl.this);
            }
        }

        @Override
        public void onConnectFailed(TIOConnection tioConnection, String str) {
            Logger.d(TAG, "Connection Failed:" + str);
            mBarrierAccessControl.failBLEScan(new AccessControlError(str, AccessControlError.ERROR_BLE_CONNECTION));
        }

        @Override
        public void onDisconnected(TIOConnection tioConnection, String str) {
            Logger.d(TAG, "Disconnected:" + str);
            mDisconnected = true;
            mTIOConnection = null;
            // The field is replaced before onError, so a sendTicket made after a reconnect returns
            // a subject that is still open.
            PublishSubject<TicketResponse> ticketSendingSubject = mTicketSendingSubject;
            mTicketSendingSubject = PublishSubject.create();
            ticketSendingSubject.onError(new AccessControlError("Disconnected:" + str, AccessControlError.ERROR_SENDING_TICKET));
        }

        @Override
        public void onDataReceived(TIOConnection tioConnection, byte[] data) {
            Log.d(TAG, "onDataReceived:" + ((data == null) ? "No data" : new String(data)));
            long responseTime = System.currentTimeMillis() - mTicketSendingStartTime;

            // Null or empty data stays "", and TicketResponse.create treats an empty response as
            // successful.
            String responseData = "";
            if (data != null && data.length > 0) {
                responseData = new String(data);
                Logger.d(TAG, "BLE Ticket delivery response:" + responseData);
            }

            TicketResponse ticketResponse = TicketResponse.create(responseData, mTicket);
            ticketResponse.setResponseTime(responseTime);
            mTicketSendingSubject.onNext(ticketResponse);
        }

        @Override
        public void onDataTransmitted(TIOConnection tioConnection, int numBytes, int status) {
            Logger.d(TAG, String.format("onDataTransmitted - Status:%d, numBytes:%d", status, numBytes));
        }

        @Override
        public void onReadRemoteRssi(TIOConnection connection, int rssi, int status) {
            Logger.d(TAG, String.format("onReadRemoteRssi - Status:%d, Rssi:%d", status, rssi));

            if (mProximityConfig == null) return;

            // Example with numReading 3, tolerance 1 and max range -100: readings -90, -110, -95
            // give counts 1, 2 (tolerance used), 3, so the object is emitted. Readings -90, -110,
            // -110 instead reach 2 and then reset both counters to 0.
            if (rssi >= mProximityConfig.getProximitySignalMaxRange()) {
                mProximitySampleCounter++;
            } else {
                if (mToleranceCounter < mProximityConfig.getTolerance()) {
                    mToleranceCounter++;
                    mProximitySampleCounter++;
                } else {
                    mProximitySampleCounter = 0;
                    mToleranceCounter = 0;
                }
            }

            // The test is equality, so the object is emitted on the reading that brings the count
            // exactly to numReading.
            if (mProximitySampleCounter == mProximityConfig.getNumReading()) {
                mBarrierAccessControl.getBLESubject().onNext(BLEAccessControl.this);
                // Passes an interval of 0, which startRssiReading logs as stopping the polling.
                startRssiReading(0);
            }
        }
    }

    public String getBleName() {
        return bleName;
    }

    private void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public long getScanTime() {
        return scanTime;
    }

    void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public long getConnectionTime() {
        return connectionTime;
    }

    private void setConnectionTime(long connectionTime) {
        this.connectionTime = connectionTime;
    }

    public String getAddress() {
        return address;
    }

    private void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns the RSSI of the peripheral's advertisement, not a live connection reading, and -9999
     * when there is no peripheral.
     */
    public int getRssi() {
        if (mTIOPeripheral != null) {
            return mTIOPeripheral.getAdvertisement().getRssi();
        }
        return -9999;
    }

    public Observable<TicketResponse> sendTicket(final String ticket) throws IllegalStateException {
        if (mDisconnected) {
            throw new IllegalStateException("Cannot send ticket on a closed connection.");
        }
        // Kept so onDataReceived can attach the sent ticket to the TicketResponse it builds.
        mTicket = ticket;

        // transmit runs synchronously when subscribe is called here; the reply arrives later
        // through onDataReceived, not through this Observable.
        mSubscription = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                try {
                    mTicketSendingStartTime = System.currentTimeMillis();
                    mTIOConnection.transmit(ticket.getBytes());
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    mTicketSendingSubject.onError(new AccessControlError("Error sending ticket", AccessControlError.ERROR_SENDING_TICKET));
                }
            }
        }).subscribe(new Action1() {
            @Override
            public void call(Object o) {

            }
        }, new Action1() {
            @Override
            public void call(Object o) {
                Logger.e(TAG, "Error sending ticket", (Throwable) o);
                mTicketSendingSubject.onError(new AccessControlError("Error sending ticket", AccessControlError.ERROR_SENDING_TICKET));
            }
        });

        // The caller gets the subject that onDataReceived, a transmit IOException or
        // onDisconnected will feed.
        return mTicketSendingSubject.asObservable();
    }

    private void startRssiReading(int rssiIntervalMillisec) {
        // Without a connected peripheral, no polling change is requested, so callers need no state
        // check of their own.
        if (mTIOPeripheral.getConnectionState() == TIOConnection.STATE_CONNECTED) {
            Logger.d(TAG, String.format("%s rssi reading.", rssiIntervalMillisec == 0 ? "Stopping" : "Starting"));
            try {
                mTIOConnection.readRemoteRssi(rssiIntervalMillisec);
            } catch (Exception e) {
                // Ignored.
            }
        }
    }

    public void disconnect() {
        // Drops the ticket-sending subscription first, whatever the connection state.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }

        if (mDisconnected) {
            // A connection still being set up is cancelled and lets go of its listener.
            if (mTIOConnection != null) {
                try {
                    mTIOConnection.cancel();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage(), e);
                } finally {
                    mTIOConnection.setListener(null);
                    mTIOConnection = null;
                }
            }
            return;
        }

        // The connection is closed only if the library still reports it connected; the finally
        // block clears the listener, the reference and the flag even when disconnect throws.
        if (mTIOConnection != null && mTIOConnection.getConnectionState() == TIOConnection.STATE_CONNECTED) {
            try {
                mTIOConnection.disconnect();
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
            } finally {
                mTIOConnection.setListener(null);
                mTIOConnection = null;
                mDisconnected = true;
            }
        }
    }
}
