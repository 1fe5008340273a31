/*
 * A layout that shows nearby users in two circular rings and starts a journey when one of them is
 * tapped. show() registers local broadcast receivers for users found and lost, sets up the pulsing
 * animation and the code label by transport mode, and reads the stored contribution. hide()
 * unregisters both receivers and empties the rings, so show and hide are expected to alternate.
 * New users fill the inner ring up to three, then the outer ring. Taps from either ring go to
 * handleOnUserTaped, which asks NetworkController to create a journey and reports back through
 * DiscoveringPeopleViewInterface, which the host must set.
 */
package com.dralevia.faxi.journeys.activeJourney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.pocs.CommuteUtils;
import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.utils.ActiveJourneyClass;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.circleRecycler.CircleRecyclerView;
import com.dralevia.faxi.utils.ui.circleRecycler.NearbyPeopleAdapter;

public class DiscoveringPeopleView extends ConstraintLayout {
    private static final String TAG = "DiscoveringPeopleView";
    private NearbyPeopleAdapter outerCircleAdapter;

    private TextView qrCode;
    private LottieAnimationView lottieAnimationView;
    private DiscoveringPeopleViewInterface discoveringPeopleViewInterface;

    private NearbyPeopleAdapter innerCircleAdapter;

    /**
     * Read from shared preferences in show() with "0.00" as the default, then replaced on each tap
     * by the tapped user's contribution, which is the value sent when the journey is created.
     */
    private String contribution = "";

    /**
     * Set by show(). Mode 0 makes isDriver() true and shows the QR label, mode 1 shows the
     * join-code label, both play the animation, and any other value hides the label and the
     * animation.
     */
    private int transportMode;

    /**
     * Handles USER_FOUND_BROADCAST. A user is dropped when no interface is set, when
     * Utils.isUserMatching rejects it, or when the host already holds a passenger with that id;
     * otherwise it is added with fromQrCode false.
     */
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String proximityObjectAdvertisementData = intent.getStringExtra("proximityObject");
            ProximityObject proximityObject = ProximityObject.parseAdvertisementData(proximityObjectAdvertisementData);
            Logger.debug(TAG, "onReceive new user: " + ProximityObject.generateAdvertisementData(proximityObject));
            Logger.debug(TAG, "isDriver: " + transportMode + ", proximityObject-isDriver: " + proximityObject.isDriver());
            // The null test comes first so the later interface call is never made on null.
            if (discoveringPeopleViewInterface == null ||
                    !Utils.isUserMatching(getContext(), proximityObject) ||
                    discoveringPeopleViewInterface.checkIsPassengerIsAlreadyAdded(proximityObject.getId()))
                return;
            addDiscoveredUser(proximityObject, false);
        }
    };

    /**
     * Handles USER_LOST_BROADCAST; only the parsed id is used, to take the user out of whichever
     * ring holds it.
     */
    private BroadcastReceiver userDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String proximityObjectAdvertisementData = intent.getStringExtra("proximityObject");
            ProximityObject proximityObject = ProximityObject.parseAdvertisementData(proximityObjectAdvertisementData);
            int proximityObjectId = proximityObject.getId();
            Logger.debug(TAG, "onDelete user: " + ProximityObject.generateAdvertisementData(proximityObject));
            Logger.debug(TAG, "isDriver: " + transportMode + ", proximityObject-isDriver: " + proximityObject.isDriver());

            removeUser(proximityObjectId);
        }
    };

    public DiscoveringPeopleView(Context context) {
        super(context);
        init();
    }

    public DiscoveringPeopleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiscoveringPeopleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors; the layout is inflated into this view, so the findViewById
     * calls below need it first. Both adapters get identical callbacks, so a tap or an add behaves
     * the same in either ring.
     */
    private void init() {
        inflate(getContext(), R.layout.discovering_people_view, this);
        CircleRecyclerView outerRecycler = findViewById(R.id.outer_circle_recycler);
        outerCircleAdapter = new NearbyPeopleAdapter(getContext(),
                new NearbyPeopleAdapter.INearbyPeopleAdapter() {
                    @Override
                    public void onUserTapped(ProximityObject proximityObject, boolean isDriverAppTransport, boolean autoAccept) {
                        handleOnUserTaped(proximityObject, isDriverAppTransport, autoAccept);
                    }

                    @Override
                    public void onUserAdded() {
                        handleOnUserAdded();
                    }
                });
        outerRecycler.setAdapter(outerCircleAdapter);

        CircleRecyclerView innerRecycler = findViewById(R.id.inner_circle_recycler);
        innerCircleAdapter = new NearbyPeopleAdapter(getContext(),
                new NearbyPeopleAdapter.INearbyPeopleAdapter() {
                    @Override
                    public void onUserTapped(ProximityObject proximityObject, boolean isDriverAppTransport, boolean autoAccept) {
                        handleOnUserTaped(proximityObject, isDriverAppTransport, autoAccept);
                    }

                    @Override
                    public void onUserAdded() {
                        handleOnUserAdded();
                    }
                });
        innerRecycler.setAdapter(innerCircleAdapter);

        lottieAnimationView = findViewById(R.id.ajv_lottie_pulsing_view);
        this.qrCode = findViewById(R.id.ajv_qr_code);
        // The click is forwarded to the interface, so the interface must be set before the label
        // can be tapped.
        this.qrCode.setOnClickListener(new TrackedViewOnClickListener(view -> {
            discoveringPeopleViewInterface.onQrCodeClicked();
        }));
    }

    public void show(int transportMode) {

        String qr = "";
        Logger.e(TAG, "transportMode : " + transportMode);

        setVisibility(View.VISIBLE);
        FirebaseEvents.trackDiscoverPeopleScreen();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(userReceiver, new IntentFilter("USER_FOUND_BROADCAST"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(userDeleteReceiver, new IntentFilter("USER_LOST_BROADCAST"));
        this.transportMode = transportMode;

        if (transportMode == 0 || transportMode == 1) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
            // Playback waits for the first global layout, so the animation view has its size; the
            // listener removes itself so it runs only once per show().
            lottieAnimationView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    lottieAnimationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    lottieAnimationView.playAnimation();
                }
            });
        } else {
            lottieAnimationView.cancelAnimation();
            lottieAnimationView.setVisibility(View.GONE);
        }

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("Journey_info_shared_prefs", Context.MODE_PRIVATE);
        contribution = sharedPreferences.getString("SHARED_PREF_CONTRIBUTION", "0.00");

        qrCode.setVisibility(View.VISIBLE);
        if (this.transportMode == 0) {
            qr = getContext().getString(R.string.discover_people_qr_code);
            qrCode.setText(qr);
        } else if (this.transportMode == 1) {
            qr = getContext().getString(R.string.join_via_code);
            qrCode.setText(qr);
        } else {
            qrCode.setVisibility(View.GONE);
        }
    }

    public void hide() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(userReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(userDeleteReceiver);
        clearView();
        setVisibility(View.GONE);
    }

    public void setDiscoveringPeopleViewInterface(DiscoveringPeopleViewInterface discoveringPeopleViewInterface) {
        this.discoveringPeopleViewInterface = discoveringPeopleViewInterface;
    }

    /**
     * True only for transport mode 0.
     */
    public boolean isDriver() {
        return transportMode == 0;
    }

    /**
     * Applies the same match and duplicate checks as the found-user receiver and needs the
     * interface to be set. Passing fromQrCode true means a user already in a ring gets a tap
     * invoked instead of being ignored.
     */
    public void addUserFromQrCode(ProximityObject proximityObject) {
        if (Utils.isUserMatching(getContext(), proximityObject) &&
                !discoveringPeopleViewInterface.checkIsPassengerIsAlreadyAdded(proximityObject.getId())) {
            addDiscoveredUser(proximityObject, true);
        }
    }

    /**
     * The outer adapter returns -1 when it does not hold the id; only then is the inner ring
     * tried.
     */
    public void removeUser(int id) {
        if (outerCircleAdapter.removeUser(id) == -1)
            innerCircleAdapter.removeUser(id);
    }

    public void deselectUser() {
        outerCircleAdapter.deselectUser();
        innerCircleAdapter.deselectUser();
    }

    public void setUserHaveDriver(boolean userHaveDriver) {
        outerCircleAdapter.setUserHaveDriver(userHaveDriver);
        innerCircleAdapter.setUserHaveDriver(userHaveDriver);
    }

    /**
     * A user is added only if neither ring holds it. Example: with three users in the inner ring,
     * a fourth goes to the outer ring; after one inner user is removed, leaving two, the next new
     * user goes to the inner ring again.
     */
    private void addDiscoveredUser(ProximityObject proximityObject, boolean fromQrCode) {
        if (!innerCircleAdapter.checkIfUserIsAlreadyAdded(proximityObject) &&
                !outerCircleAdapter.checkIfUserIsAlreadyAdded(proximityObject)) {
            int innerCircle = innerCircleAdapter.getItemCount();
            if (innerCircle < 3) {
                innerCircleAdapter.addDiscoveredUser(proximityObject, fromQrCode);
            } else {
                outerCircleAdapter.addDiscoveredUser(proximityObject, fromQrCode);
            }
        } else if (fromQrCode) {
            Logger.debug("User is already added, invoke tap on user founded by QrCode");
            if (!innerCircleAdapter.invokeTapOnUser(proximityObject))
                outerCircleAdapter.invokeTapOnUser(proximityObject);
        }
    }

    /**
     * Stops the animation and empties both rings; show() restarts the animation for modes 0 and 1.
     */
    private void clearView() {
        lottieAnimationView.cancelAnimation();
        lottieAnimationView.setVisibility(View.GONE);
        outerCircleAdapter.clearAll();
        innerCircleAdapter.clearAll();
    }

    /**
     * The tapped user's contribution, as a string, replaces the stored one. When the adapter
     * reports a driver transport, a journey is created with that value and the autoAccept flag;
     * otherwise the host is asked to hide its passenger list.
     */
    private void handleOnUserTaped(ProximityObject proximityObject, boolean isDriverAppTransport, boolean autoAccept) {
        String contribution = String.valueOf(proximityObject.getContribution());
        this.contribution = contribution;
        if (isDriverAppTransport && contribution != null)
            NetworkController.getInstance().createJourneyForPassenger(proximityObject, this.contribution, autoAccept, new NetworkController.TraxCallback() {
                @Override
                public void onSuccessResponse(ActiveJourneyClass activeJourneyClass) {
                    // On success the journey start is handled first, then the host gets the trax
                    // id as a string; in mode 1, when the tapped user has auto-accept set, the
                    // host also gets the journey's driver id.
                    CommuteUtils.handleJourneyStart(getContext(), activeJourneyClass);
                    if (discoveringPeopleViewInterface != null) {
                        discoveringPeopleViewInterface.onUpdateTraxID(String.valueOf(activeJourneyClass.getActiveJourney().getTraxid()));

                        if (transportMode == 1 && proximityObject.getAutoAccept()) {
                            ActiveJourney activeJourney = activeJourneyClass.getActiveJourney();
                            discoveringPeopleViewInterface.onSetDriverForPassenger(activeJourney.getDriverId());
                            activeJourneyClass.getCanPay();
                        }
                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A FaxiAPIError carries an error number, which Utils maps to a message; any
                    // other Volley error shows the generic connection error.
                    if (error instanceof FaxiAPIError) {
                        int errorCode = ((FaxiAPIError) error).getErrc();
                        MessageDialog.buildDialog(getContext(), getContext().getString(R.string.Error), Utils.getStringResourceByErrorNumber(getContext(), errorCode));
                    } else {
                        MessageDialog.buildDialog(getContext(), getContext().getString(R.string.Error), getContext().getString(R.string.connection_error));
                    }

                }
            }, 0);
        else if (discoveringPeopleViewInterface != null)
            discoveringPeopleViewInterface.onHidePassengerRecycler();
    }

    /**
     * Called by either adapter when a user is added; it sends the broadcast that updates the
     * user-found notification.
     */
    private void handleOnUserAdded() {
        Utils.broadcastUpdateNotificationUserFound(getContext());
    }

    /**
     * Host callbacks. checkIsPassengerIsAlreadyAdded gates both the broadcast path and the QR-code
     * path for adding users.
     */
    public interface DiscoveringPeopleViewInterface {
        void onUpdateTraxID(String traxId);

        void onQrCodeClicked();

        void onSetDriverForPassenger(String driverId);

        void onHidePassengerRecycler();

        boolean checkIsPassengerIsAlreadyAdded(int proximityObjectId);
    }
}
