/*
 * Process-wide singleton that presents a ticket at a barrier over BLE or NFC and reports the
 * outcome to a caller-chosen activity through intents. processTicketOptions records the callback
 * activity and its params, flags NFC in those params, and on the main thread starts a BLE scan
 * whose connected device arrives through BLEAccessControlObserver. On connection it either sends
 * the passphrase from the params at once (auto mode) or opens the callback activity with the
 * device name, address and params so that it can later call sendTicketViaBLE or sendTicketViaNFC.
 * Ticket results, or a communication-error response, go back to the same activity as raw response
 * data, after which connections and subscriptions are released. processTicketOptions must run
 * first, since it sets the callback class and the BLE observers that later sends rely on.
 */
package com.dralevia.faxi.itsmebox.adapter;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.itsmebox.BLEAccessControl;
import com.dralevia.faxi.itsmebox.BLEProximityConfig;
import com.dralevia.faxi.itsmebox.BarrierAccessControl;
import com.dralevia.faxi.itsmebox.TicketResponse;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.utils.DeviceUtils;
import com.dralevia.faxi.utils.StaticConstants;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ItsmeBoxAdapter {

    private static final String EXTRA_ITMSEBOX_BLE_ADDRESS = "com.dralevia.faxi.itsmebox_address";
    private static final String EXTRA_ITSMEBOX_BLE_NAME = "com.dralevia.faxi.itsmebox_ble_name";
    /**
     * Public key under which deliverTicketResult puts the raw ticket response data on the result
     * intent.
     */
    public static final String EXTRA_ITSMEBOX_TICKET_RAW_RESPONSE = "com.dralevia.faxi.itsmebox_ticket_raw_response";

    private String TAG = "ItsmeBoxAdapter";


    private BLEAccessControlObserver mBLEAccessControlObserver;

    private SendTicketViaBLEObserver mSendTicketViaBLEObserver;

    private Context mCtx;

    private BarrierAccessControl mBarrierAccessControl;

    private Subscription mBLEAccessControlSubscription;

    private Subscription mSendTicketViaBLESubscription;

    /**
     * Holds one subscription per NFC send; clear() unsubscribes them all but leaves the composite
     * usable for later sends.
     */
    private CompositeSubscription mNFCSubscriptions = new CompositeSubscription();

    /**
     * Set by processTicketOptions and used as the target of every intent this class starts.
     */
    private Class mCallbackActivity;

    /**
     * The caller's own map: written to (the "nfc" flag) and read ("passphrase"), then copied onto
     * the launch intent.
     */
    private Map<String, String> mCallbackActivityParams;

    private BLEAccessControl mBLEAccessControl;
    /**
     * True only for the PROXIMITY_AUTO option; then a connection sends the ticket without opening
     * the callback activity.
     */
    private boolean mAutoSendTicket;

    /**
     * Lazily created by get; later calls return the same instance, which keeps the context passed
     * first.
     */
    private static ItsmeBoxAdapter mThis;
    private String mUserEmail;

    private ItsmeBoxAdapter(Context ctx) {
        mCtx = ctx;
    }

    private static boolean isNFCAvailable(Context context) {
        return BarrierAccessControl.canSendTicketViaNFC(context) && DeviceUtils.isNfcEnabled(context);
    }

    private static boolean isBLEAvailable(Context context) {
        return BarrierAccessControl.canSendTicketViaBLE(context) && DeviceUtils.isBluetoothEnabled();
    }

    public static ItsmeBoxAdapter get(Context context) {
        if (mThis == null) {
            mThis = new ItsmeBoxAdapter(context);
        }
        return mThis;
    }

    /**
     * The literal parses to BLE with proximity and manual sending plus NFC, so both channels are
     * tried when the device supports and has them enabled.
     */
    public void processTicketOptionsAsDefaultEnabled(Class callbackActivity, Map<String, String> callbackActivityParams) {
        try {
            processTicketOptions(new JSONObject("{\"ble\":\"proximity_manual\",\"nfc\":true}"), callbackActivity, callbackActivityParams);
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    /**
     * callbackActivityParams must be a mutable map, since a key is added to it when NFC is usable.
     */
    public void processTicketOptions(JSONObject ticketOptionsJSON, final Class callbackActivity, Map<String, String> callbackActivityParams) {
        final TicketOptions ticketOptions = TicketOptions.create(ticketOptionsJSON);
        mCallbackActivity = callbackActivity;
        mCallbackActivityParams = callbackActivityParams;
        // NFC is not started here; only the flag is recorded, and sending happens later through
        // sendTicketViaNFC.
        if (ticketOptions.useNFC() && isNFCAvailable(mCtx)) {
            callbackActivityParams.put("nfc", "yes");
        }
        // useBLE is true only when a known mode was parsed, so one of the three branches below
        // always matches.
        if (ticketOptions.useBLE() && isBLEAvailable(mCtx)) {
            // The BLE scan is started on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (ticketOptions.getBLEOption() == TicketOptions.BLEOption.PROXIMITY_MANUAL) {
                    scanAndConnectBLEWithProximity(false);
                } else if (ticketOptions.getBLEOption() == TicketOptions.BLEOption.PROXIMITY_AUTO) {
                    scanAndConnectBLEWithProximity(true);
                } else if (ticketOptions.getBLEOption() == TicketOptions.BLEOption.MANUAL) {
                    scanAndConnectBLEWithoutProximity();
                }
            });
        }
    }

    /**
     * Uses the default proximity config with the number of readings set to 3; autoTicket decides
     * whether onBLEConnected sends the ticket itself.
     */
    private void scanAndConnectBLEWithProximity(boolean autoTicket) {
        mBLEAccessControlObserver = new BLEAccessControlObserver();
        mSendTicketViaBLEObserver = new SendTicketViaBLEObserver();
        BLEProximityConfig bleProximityConfig = BLEProximityConfig.withDefaultConfig();
        bleProximityConfig.setNumReading(3);
        mAutoSendTicket = autoTicket;
        startScanAndConnect(bleProximityConfig);
    }

    /**
     * A null config starts the scan without any proximity settings.
     */
    private void scanAndConnectBLEWithoutProximity() {
        mAutoSendTicket = false;
        mBLEAccessControlObserver = new BLEAccessControlObserver();
        mSendTicketViaBLEObserver = new SendTicketViaBLEObserver();
        startScanAndConnect(null);
    }

    /**
     * Sends the ticket over the connected BLE device; the result is delivered to the callback activity. In contrast,
     * {@link #sendTicketViaBLENoCallback(String)} only cleans up when the result arrives
     */
    public void sendTicketViaBLE(String passPhrase) {
        // Does nothing when no device has connected yet; the result reaches the callback activity
        // through mSendTicketViaBLEObserver.
        if (mBLEAccessControl != null) {
            mSendTicketViaBLESubscription = mBLEAccessControl.sendTicket(passPhrase).subscribe(mSendTicketViaBLEObserver);
        }
    }

    /**
     * Each call gets a fresh observer and adds its subscription to the composite, so several sends
     * can be pending until a result clears them all.
     */
    public void sendTicketViaNFC(String passPhrase) {
        SendTicketViaNFCObserver sendTicketViaNFCObserver = new SendTicketViaNFCObserver();
        mNFCSubscriptions.add(BarrierAccessControl.get(mCtx).sendTicketViaNFC(passPhrase)
                .subscribe(sendTicketViaNFCObserver));
    }

    /**
     * Ends both channels: disconnects BLE, drops BLE subscriptions and unsubscribes every pending
     * NFC send.
     */
    public void cleanup() {
        cleanupBLE();
        clearNFCSubscriptions();
    }

    /**
     * Sends the ticket over the connected BLE device without delivering the result to the callback activity. In contrast,
     * {@link #sendTicketViaBLE(String)} delivers the result
     */
    private void sendTicketViaBLENoCallback(String passPhrase) {
        if (mBLEAccessControl != null) {
            // Makes the shared observer only tear down BLE on a result or error, so no intent is
            // started.
            mSendTicketViaBLEObserver.cleanupOnCallback(true);
            mSendTicketViaBLESubscription = mBLEAccessControl.sendTicket(passPhrase).subscribe(mSendTicketViaBLEObserver);
            // Recorded as BLE_AUTO when the send starts, whatever its outcome.
            FirebaseEvents.trackPresentedTicketAs(FirebaseEvents.PresentedTicketAs.BLE_AUTO);
        }
    }

    /**
     * Disconnects both the scanning controller and the connected device before dropping
     * subscriptions.
     */
    private void cleanupBLE() {
        if (mBarrierAccessControl != null) {
            mBarrierAccessControl.disconnect();
        }
        if (mBLEAccessControl != null) {
            mBLEAccessControl.disconnect();
        }
        clearBLESubscriptions();
    }

    private void clearBLESubscriptions() {
        clearBLEAccessControlSubscription();
        clearSendTicketViaBLESubscription();
    }

    private void clearBLEAccessControlSubscription() {
        if (mBLEAccessControlSubscription != null) {
            mBLEAccessControlSubscription.unsubscribe();
        }
    }

    private void clearSendTicketViaBLESubscription() {
        if (mSendTicketViaBLESubscription != null) {
            mSendTicketViaBLESubscription.unsubscribe();
        }
    }

    private void clearNFCSubscriptions() {
        if (mNFCSubscriptions != null) {
            mNFCSubscriptions.clear();
        }
    }

    /**
     * Drops any earlier scan subscription first so only one scan reports to the observer.
     */
    private void startScanAndConnect(BLEProximityConfig bleProximityConfig) {
        mBarrierAccessControl = BarrierAccessControl.get(mCtx);
        clearBLEAccessControlSubscription();
        mBLEAccessControlSubscription = mBarrierAccessControl.
                startBLEScanAndConnect(bleProximityConfig).
                subscribe(mBLEAccessControlObserver);
    }

    /**
     * Example: in PROXIMITY_AUTO with params holding a non-empty "passphrase" the ticket is sent
     * silently; in any other case the callback activity is opened, unless it already heads a
     * running task, in which case the BLE link is dropped and nothing is shown.
     */
    private void onBLEConnected(BLEAccessControl bleAccessControl) {
        mBLEAccessControl = bleAccessControl;
        if (mAutoSendTicket && mCallbackActivityParams != null && !TextUtils.isEmpty
                (mCallbackActivityParams.get("passphrase"))) {
            Logger.d(TAG, "Connected with BLE. Sending ticket seamlessly");
            sendTicketViaBLENoCallback(mCallbackActivityParams.get("passphrase"));
        } else {
            if (isActivityRunning(mCallbackActivity)) {
                cleanupBLE();
                return;
            }
            Intent callbackIntent = new Intent(mCtx, mCallbackActivity);
            callbackIntent.putExtra(EXTRA_ITSMEBOX_BLE_NAME, mBLEAccessControl.getBleName());
            callbackIntent.putExtra(EXTRA_ITMSEBOX_BLE_ADDRESS, mBLEAccessControl.getAddress());
            callbackIntent.putExtra("ble", "yes");
            addParamsToCallbackActivityIntent(callbackIntent);
            // SINGLE_TOP reuses the activity if it is already on top; NEW_TASK is needed because
            // mCtx may not be an activity context.
            callbackIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            Logger.d(TAG, "Connected with BLE: Launching ticket screen");
            removeQrcodeTicketNotification();
            // Only the scan subscription is dropped; the device in mBLEAccessControl stays
            // connected so the opened activity can call sendTicketViaBLE.
            clearBLEAccessControlSubscription();
            playNotificationSound();
            mCtx.startActivity(callbackIntent);
        }
    }

    private void onErrorBLEConnection() {
        //Don't send anything if connection invoke error
        clearBLESubscriptions();
    }

    /**
     * Recorded as BLE_MANUAL, as only the manual path reaches this method.
     */
    private void onTicketDeliveredViaBLE(TicketResponse ticketResponse) {
        FirebaseEvents.trackPresentedTicketAs(FirebaseEvents.PresentedTicketAs.BLE_MANUAL);
        cleanupBLE();
        deliverTicketResult(ticketResponse);
    }

    private void onErrorTicketDeliveredViaBLE() {
        cleanupBLE();
        deliverTicketResult(TicketResponse.createCommunicationErrorResponse());
    }

    /**
     * The intent carries only the raw response, not the params or BLE extras; setFlags replaces
     * any existing flags.
     */
    private void deliverTicketResult(TicketResponse ticketResponse) {
        Intent callbackIntent = new Intent(mCtx, mCallbackActivity);
        callbackIntent.putExtra(EXTRA_ITSMEBOX_TICKET_RAW_RESPONSE, ticketResponse.getResponseRawData());
        callbackIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mCtx.startActivity(callbackIntent);
    }

    /**
     * Copies each param as a String extra; a null or empty map adds nothing.
     */
    private void addParamsToCallbackActivityIntent(Intent callbackIntent) {
        if (mCallbackActivityParams != null && !mCallbackActivityParams.isEmpty()) {
            String[] keys = new String[mCallbackActivityParams.keySet().size()];
            keys = mCallbackActivityParams.keySet().toArray(keys);
            for (String key : keys) {
                callbackIntent.putExtra(key, mCallbackActivityParams.get(key));
            }
        }
    }

    private void onTicketDeliveredViaNFC(TicketResponse ticketResponse) {
        FirebaseEvents.trackPresentedTicketAs(FirebaseEvents.PresentedTicketAs.NFC);
        clearNFCSubscriptions();
        deliverTicketResult(ticketResponse);
    }

    private void onTicketDeliveredErrorViaNFC() {
        clearNFCSubscriptions();
        deliverTicketResult(TicketResponse.createCommunicationErrorResponse());
    }


    private void removeQrcodeTicketNotification() {
        NotificationManager manager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the ticket notification before the ticket screen opens.
        manager.cancel(StaticConstants.ID_NOTIFICATION_QRCODE);
    }

    /**
     * Matches the class's canonical name, ignoring case, against the base activity of each task
     * ActivityManager reports.
     */
    private Boolean isActivityRunning(Class activityClass) {
        ActivityManager activityManager = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the device's default notification sound when the ticket screen is opened after a BLE
     * connection.
     */
    private void playNotificationSound() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(mCtx, notification);
        r.play();
    }

    /**
     * One instance per scan, shared by both BLE send methods; once cleanupOnCallback is set it
     * stays set until the next scan creates a new observer.
     */
    private class SendTicketViaBLEObserver implements Observer<TicketResponse> {

        private boolean cleanupOnCallback;

        public void cleanupOnCallback(boolean cleanupOnCallback) {
            this.cleanupOnCallback = cleanupOnCallback;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable throwable) {
            if (cleanupOnCallback) {
                cleanupBLE();
            } else
                onErrorTicketDeliveredViaBLE();
        }

        @Override
        public void onNext(TicketResponse ticketResponse) {
            if (cleanupOnCallback) {
                cleanupBLE();
            } else
                onTicketDeliveredViaBLE(ticketResponse);
        }
    }

    /**
     * Routes each connected device to onBLEConnected and a scan error to onErrorBLEConnection.
     */
    private class BLEAccessControlObserver implements Observer<BLEAccessControl> {

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable throwable) {
            onErrorBLEConnection();
        }

        @Override
        public void onNext(BLEAccessControl bleAccessControl) {
            onBLEConnected(bleAccessControl);
        }
    }

    /**
     * Every NFC result or error leads to a delivered result, clearing all pending NFC
     * subscriptions.
     */
    private class SendTicketViaNFCObserver implements Observer<TicketResponse> {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable throwable) {
            onTicketDeliveredErrorViaNFC();
        }

        @Override
        public void onNext(TicketResponse ticketResponse) {
            onTicketDeliveredViaNFC(ticketResponse);
        }
    }

    /**
     * Caches the first non-null email of the current user; later calls return the cached value.
     */
    private String getUserEmail() {
        if (mUserEmail == null && UserHelper.getUser() != null && UserHelper.getUser().getEmail() != null) {
            mUserEmail = UserHelper.getUser().getEmail();
        }
        return mUserEmail;
    }
}
