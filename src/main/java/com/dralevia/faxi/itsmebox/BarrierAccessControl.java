/*
 * Entry point for handing a ticket to a barrier over BLE or NFC. The single instance from get()
 * starts the TIO manager when needed and scans. On the first peripheral whose name starts with
 * FAXI it stops scanning and either emits a BLEAccessControl or has it connect and emit itself
 * through getBLESubject(). For NFC, sendTicketViaNFC stores the ticket, and NFCAccessControl reads
 * it, pushes the reader's reply to getNFCSubject() and clears it. disconnect() and stopBLEScan()
 * shut the manager down so the next scan initializes it again.
 */
package com.dralevia.faxi.itsmebox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.text.TextUtils;

import com.dralevia.faxi.utils.Utils;
import com.garmelix.terminalio.TIOManager;
import com.garmelix.terminalio.TIOManagerCallback;
import com.garmelix.terminalio.TIOPeripheral;

import java.io.InvalidObjectException;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class BarrierAccessControl {
    String TAG = BarrierAccessControl.class.getSimpleName();
    private static final String BLE_NAME_PREFIX = "FAXI";
    /**
     * The single instance keeps the Context from the first get() call; NFCAccessControl also
     * reaches the shared state through get().
     */
    private static BarrierAccessControl mThis;

    private Context mCtx;
    /**
     * Every scan and connect call returns this same subject until failBLEScan replaces it.
     */
    private PublishSubject<BLEAccessControl> mBleScanAndConnectSubject = PublishSubject.create();
    private PublishSubject<TicketResponse> mNFCSubject = PublishSubject.create();
    private TIOManager mTIOManager;
    private long mScanStartTime;
    private CompositeSubscription mSubscriptions = new CompositeSubscription();
    /**
     * Set by sendTicketViaNFC, read by the NFC service when a reader selects it, and cleared by
     * clearNFCData after a reply.
     */
    private String mTicket;

    private BarrierAccessControl(Context mCtx) {
        this.mCtx = mCtx;
    }

    public static BarrierAccessControl get(Context ctx) {
        if (mThis == null) {
            mThis = new BarrierAccessControl(ctx);
        }

        return mThis;
    }

    public static boolean canSendTicketViaBLE(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean canSendTicketViaNFC(Context ctx) {
        return NfcAdapter.getDefaultAdapter(ctx) != null;
    }

    public Observable<BLEAccessControl> startBLEScan() {
        return initBLE(false, null);
    }

    public void stopBLEScan() {
        stopScanning();
    }

    public Observable<BLEAccessControl> startBLEScanAndConnect(BLEProximityConfig proximityConfig) {
        return initBLE(true, proximityConfig);
    }

    public Observable<BLEAccessControl> startBLEScanAndConnect() {
        return initBLE(true, null);
    }

    private Observable<BLEAccessControl> initBLE(boolean connect, BLEProximityConfig proximityConfig) {
        // cleanup() sets mTIOManager to null, so a scan after a stop or disconnect initializes the
        // manager again.
        if (mTIOManager == null) {
            TIOManager.enableTrace(true);
            TIOManager.initialize(mCtx.getApplicationContext());
            mTIOManager = TIOManager.getInstance();
        }
        startBLEScanning(connect, proximityConfig);

        return mBleScanAndConnectSubject.asObservable();
    }


    public Observable<TicketResponse> sendTicketViaNFC(String ticket) {
        mTicket = ticket;

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mCtx);
        if (nfcAdapter == null) {
            // No adapter and adapter switched off give different error codes, both as an immediate
            // error Observable rather than a thrown exception.
            return Observable.<TicketResponse>error(new AccessControlError("Device can't be used to send ticket via NFC.", AccessControlError.ERROR_CANNOT_USE_NFC));
        } else if (!nfcAdapter.isEnabled()) {
            return Observable.<TicketResponse>error(new AccessControlError("NFC is turned off.", AccessControlError.ERROR_NFC_TURNED_OFF));
        }
        mTicket = ticket;

        return mNFCSubject.asObservable();
    }

    public void disconnect() {
        // Clears the scan subscriptions, which stopBLEScan does not, and then shuts down the
        // manager.
        mSubscriptions.clear();
        cleanup();
    }

    private void startBLEScanning(final boolean connect, final BLEProximityConfig proximityConfig) {
        // startScan runs on a computation thread and the result is observed on the main thread;
        // any exception thrown while scanning becomes an ERROR_BLE_SCAN failure.
        Subscription subscription = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                Logger.i(TAG, "Started listening to TIO BLE devices ...");

                mScanStartTime = System.currentTimeMillis();
                mTIOManager.startScan(new TIOManagerCallback() {
                    @Override
                    public void onPeripheralFound(TIOPeripheral tioPeripheral) {
                        Logger.i(TAG, "Peripheral Found");
                        onTIOPeripheralFound(tioPeripheral, connect, proximityConfig);
                    }

                    @Override
                    public void onPeripheralUpdate(TIOPeripheral tioPeripheral) {
                        Logger.i(TAG, "Peripheral Updated");
                        onTIOPeripheralFound(tioPeripheral, connect, proximityConfig);
                    }
                });
            }
        }).subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1() {
                @Override
                public void call(Object o) {

                }
            }, new Action1() {
                @Override
                public void call(Object o) {
                    Throwable t = (Throwable) o;
                    Logger.e(TAG, t.getMessage(), t);
                    failBLEScan(new AccessControlError(t.getMessage(), AccessControlError.ERROR_BLE_SCAN));
                }
            });

        // Kept so disconnect() can clear it.
        mSubscriptions.add(subscription);
    }

    private void stopScanning() {
        cleanup();
    }

    final void onTIOPeripheralFound(TIOPeripheral peripheral, boolean connect, BLEProximityConfig proximityConfig) {
        String peripheralName = peripheral.getName();
        // Matching ignores case and needs a non-empty name, so "faxi-12" matches and a nameless
        // peripheral is skipped. New peripherals and updates both come through here.
        if (!TextUtils.isEmpty(peripheralName) && peripheralName.toUpperCase().startsWith(BLE_NAME_PREFIX)) {
            long scanTime = System.currentTimeMillis() - mScanStartTime;
            Logger.i(TAG, String.format("Peripheral:%s Found in %s", peripheralName, Utils.getDisplayableTime(scanTime)));
            try {
                // Scanning stops at the first match, so at most one BLEAccessControl is created
                // per scan.
                mTIOManager.stopScan();
                BLEAccessControl bleAccessControl = new BLEAccessControl(this, peripheral, proximityConfig);
                bleAccessControl.setScanTime(scanTime);
                if(connect) {
                    bleAccessControl.connect();
                } else {
                    getBLESubject().onNext(bleAccessControl);
                }

            } catch (InvalidObjectException e) {
                Logger.e(TAG, e.getMessage(), e);
                failBLEScan(new AccessControlError(e.getMessage(), AccessControlError.ERROR_BLE_SCAN));
            }

        }
    }

    void failBLEScan(Throwable error) {
        // The subject is swapped before onError, so observers who subscribe to a later scan do not
        // get the old error at once.
        PublishSubject<BLEAccessControl> subject = mBleScanAndConnectSubject;
        mBleScanAndConnectSubject = PublishSubject.create();
        subject.onError(error);
    }

    PublishSubject<BLEAccessControl> getBLESubject() {
        return mBleScanAndConnectSubject;
    }

    PublishSubject<TicketResponse> getNFCSubject() {
        return mNFCSubject;
    }

    String getTicket() {
        return mTicket;
    }

    void clearNFCData() {
        mTicket = null;
    }

    private void cleanup() {
        Logger.i(TAG, "Cleaning up...");
        // Each teardown step is in one try; an exception skips the rest, but finally always drops
        // the reference.
        if (mTIOManager != null) {
            try {
                mTIOManager.stopScan();
                mTIOManager.removeAllPeripherals();
                mTIOManager.done();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            } finally {
                mTIOManager = null;
            }
        }
    }
}
