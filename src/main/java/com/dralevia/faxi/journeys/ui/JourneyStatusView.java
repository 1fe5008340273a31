/*
 * A custom ConstraintLayout that shows the state of the current commute: a title, a start or stop
 * button, a horizontal list of passengers or of the driver, and a notification about missing
 * services. updateJourneyStatus sets the button and then calls changeState, which picks the
 * content and the constraint set from the transport mode, filling the list from the running
 * journey that UserHelper stores. Incoming journey events (journeyRequestReceived,
 * prepareForUserAbortJourney, passengerRemovedFromJourney, prepareForDeclinedRequest) and network
 * callbacks change the adapter and write the running journey back through UserHelper, and the host
 * is told of changes through JourneyStatusViewListener. The "should_show_pay_dialog" flag in
 * "Journey_info_shared_prefs" is set true when a journey starts or a driver leaves, and false when
 * the pay dialog is dismissed, so setDriver offers that dialog only until it has been dismissed
 * once.
 */
package com.dralevia.faxi.journeys.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.KintoNotificationBottomSheetDialog;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.discoveryMap.adapters.PassengersAdapter;
import com.dralevia.faxi.discoveryMap.helpers.PassengerItem;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.PassengerHelper;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.FaxiGeofence;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.pocs.CommuteUtils;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoMotionBezierInterpolator;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoNotificationView;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The view builds its content once in init, and callers then drive it with updateJourneyStatus and
 * the event methods. It reads and writes the "Journey_info_shared_prefs" preferences and the
 * running journey, so two instances act on the same stored journey.
 */
public class JourneyStatusView extends ConstraintLayout {
    private static final String TAG = "JourneyStatusView";
    private TextView txtTitle, txtSubtitle, txtJourneyDummyName;
    private KintoButtonSecondary startJourney;
    /**
     * Decides what the start button does on click: true sends onJourneyAborted, false sends
     * onJourneyStarted. Only updateJourneyStatus changes it.
     */
    private boolean journeyStarted = false;
    RecyclerView passengerRecycler;
    PassengersAdapter passengersAdapter;
    private boolean officeDirection;
    private ConstraintLayout journeyConstraintHelper;
    private KintoNotificationView kintoNotificationView;
    private AlertDialog alertDialog = null;
    KintoNotificationBottomSheetDialog payDriverDialog;
    /**
     * Stored by changeState; -1 means no journey. The notification-hidden callback and
     * showMissingServicesNotification read it, and until changeState runs it holds the default 0.
     */
    private int transportMode;
    ConstraintLayout journeyDummyHolder;
    /**
     * Filled from preferences in updateUIForDriverPassenger and replaced by the running journey's
     * value in setDriver. Each PassengerItem built afterwards gets this string.
     */
    private String contribution = "";
    JourneyStatusViewListener journeyStatusViewListener;
    /**
     * Shared by all the convertTo methods, so every layout switch animates with the interpolator
     * and duration set at the end of init.
     */
    private AutoTransition autoTransition = new AutoTransition();

    /**
     * Constructs a new JourneyStatusView
     *
     * @param context the context
     */
    public JourneyStatusView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructs a new JourneyStatusView
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public JourneyStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Like the other constructors, this ends in init, so every instance has its child views and
     * listeners ready before any public method is called.
     */
    public JourneyStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflates into this view itself, so every findViewById below looks among this view's own
        // children.
        inflate(getContext(), R.layout.journey_status_view_layout, JourneyStatusView.this);
        final CircleImageView profileImage = findViewById(R.id.journeys_profile_image);
        Utils.loadProfilePictureThumb(getContext(), profileImage);
        startJourney = findViewById(R.id.journeys_start);
        startJourney.setOnClickListener(v -> {
            if (journeyStatusViewListener != null) {
                // With no listener set, a click does nothing, and the preference below is not
                // written either.
                if (journeyStarted) {
                    Logger.debug("yes activeJourney");
                    journeyStatusViewListener.onJourneyAborted();
                } else {
                    Logger.debug("noActiveJourney");
                    // The flag is set before the listener is told, so the setDriver that follows a
                    // new start offers the pay dialog again.
                    JourneyStatusView.this.getContext().getSharedPreferences("Journey_info_shared_prefs", Context.MODE_PRIVATE).edit()
                            .putBoolean("should_show_pay_dialog", true).apply();
                    journeyStatusViewListener.onJourneyStarted();
                }
            }
        });
        txtTitle = findViewById(R.id.journeys_status_title);
        txtSubtitle = findViewById(R.id.journeys_status_subtitle);
        journeyDummyHolder = findViewById(R.id.journey_dummy_holder);
        txtJourneyDummyName = findViewById(R.id.journey_dummy_name);
        journeyConstraintHelper = findViewById(R.id.journey_helper_state_holder);
        kintoNotificationView = findViewById(R.id.journeys_services_notification_view);
        kintoNotificationView.setKintoNotificationViewInterface(new KintoNotificationView.KintoNotificationViewInterface() {
            @Override
            public void onActionClick(KintoNotificationView.ServiceNotificationType serviceNotificationType) {
                if (journeyStatusViewListener != null) {
                    journeyStatusViewListener.onOpenMissingServicesSettings(serviceNotificationType);
                }
            }

            @Override
            public void onNotificationShown() {
                // Showing the notification swaps in the constraint set that makes room for it.
                convertToNotification();
            }

            @Override
            public void onNotificationHidden() {
                // Once the notification hides, the layout for the current mode comes back. For
                // example, mode 2 goes to convertToWC and mode 1 to convertToDP, while -1 leaves
                // the layout unchanged.
                if (transportMode != -1) {
                    if (transportMode == 0 || transportMode == 1) {
                        convertToDP();
                    } else {
                        convertToWC();
                    }
                }
            }

            @Override
            public void onTopUpClicked() {
            }
        });
        passengerRecycler = findViewById(R.id.journey_recycler_passengers);
        // The list stays hidden until addPassenger or setDriver puts an entry in it.
        passengerRecycler.setVisibility(View.GONE);
        passengerRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        passengersAdapter = new PassengersAdapter(new ArrayList<>(), JourneyStatusView.this.getContext());
        passengerRecycler.setAdapter(passengersAdapter);
        // Fires when the driver removes a passenger from the list. A blocking progress dialog
        // stays up while the server request runs.
        passengersAdapter.setPassengerClickListener((uid, jid, tid) -> {
            startProgressDialog();
            NetworkController.getInstance().removePassengerFromJourney(String.valueOf(uid), String.valueOf(jid), new NetworkController.JsonServerCallback() {
                @Override
                public void onSuccessResponse(JSONObject result) {
                    stopProgressDialog();
                    // The stored journey changes only if the running journey is still the one the
                    // passenger was removed from. If not, only the progress dialog closes.
                    ActiveJourney activeJourney = UserHelper.getRunningJourney();
                    if (activeJourney != null) {
                        if (activeJourney.getJid() == jid) {
                            // The callback passed to removeUser drops the passenger from the
                            // stored journey and, once the list is empty, brings back the
                            // placeholder.
                            passengersAdapter.removeUser(uid, () -> {
                                activeJourney.removePassenger(uid, tid);
                                UserHelper.updateActiveJourney(activeJourney);
                                if (passengersAdapter.getItemCount() == 0) {
                                    journeyDummyHolder.setVisibility(VISIBLE);
                                    passengerRecycler.setVisibility(View.GONE);
                                }

                                Recipient recipient = UserHelper.getRecipient(uid);
                                JourneyStatusViewListener journeyStatusViewListener = JourneyStatusView.this.journeyStatusViewListener;
                            });
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure only the progress dialog closes, so the list and the stored
                    // journey keep the passenger.
                    stopProgressDialog();
                }
            }, 5);
        });
        // Both values come from the shared motion helper, so these transitions match the rest of
        // the app's animations.
        autoTransition.setInterpolator(KintoMotionBezierInterpolator.getInstance().getProductiveInterpolator());
        autoTransition.setDuration(KintoMotionBezierInterpolator.getInstance().getProductiveInterpolatorDuration());
    }

    public void setJourneyStatusViewListener(JourneyStatusViewListener journeyStatusViewListener) {
        this.journeyStatusViewListener = journeyStatusViewListener;
    }

    /**
     * This is the main entry point. The button's label and style follow journeyState, and then
     * changeState rebuilds the content for transportMode, with -1 meaning no journey.
     */
    public void updateJourneyStatus(boolean journeyState, int transportMode) {
        journeyStarted = journeyState;
        if (journeyStarted) {
            startJourney.setText(R.string.stop_journey);
            startJourney.setButtonType(KintoButtonSecondary.ButtonType.ALERT);
        } else {
            startJourney.setText(R.string.discovery_map_start_journey_button);
            startJourney.setButtonType(KintoButtonSecondary.ButtonType.DEFAULT);
        }
        changeState(transportMode);
    }

    public void startJourneyCallOnClick() {
        // Runs the same click handler as a user tap, including the listener check and the
        // preference write.
        startJourney.callOnClick();
    }

    /**
     * The walking and cycling layout hides the helper block, the subtitle and the placeholder,
     * then applies the constraints from the cw layout.
     */
    private void convertToWC() {
        journeyConstraintHelper.setVisibility(GONE);
        txtSubtitle.setVisibility(View.GONE);
        journeyDummyHolder.setVisibility(GONE);
        ConstraintLayout mConstraintLayout = (ConstraintLayout) findViewById(R.id.journeys_root);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(getContext(), R.layout.journey_status_view_layout_cw);
        // beginDelayedTransition must come before applyTo so the constraint change animates
        // instead of jumping.
        TransitionManager.beginDelayedTransition(mConstraintLayout, autoTransition);
        constraintSet.applyTo(mConstraintLayout);
    }

    /**
     * The placeholder's visibility is left as changeState set it, because this layout shows either
     * the list or the placeholder.
     */
    private void convertToDP() {
        journeyConstraintHelper.setVisibility(VISIBLE);
        txtSubtitle.setVisibility(GONE);
        ConstraintLayout mConstraintLayout = (ConstraintLayout) findViewById(R.id.journeys_root);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(getContext(), R.layout.journey_status_view_layout);
        TransitionManager.beginDelayedTransition(mConstraintLayout, autoTransition);
        constraintSet.applyTo(mConstraintLayout);
    }

    /**
     * Besides restoring the base constraints, this also hides the services notification, so a
     * no-journey state never keeps it open.
     */
    private void convertToDefaultState() {
        journeyConstraintHelper.setVisibility(VISIBLE);
        txtSubtitle.setVisibility(VISIBLE);
        journeyDummyHolder.setVisibility(GONE);
        kintoNotificationView.hideNotification();
        ConstraintLayout mConstraintLayout = (ConstraintLayout) findViewById(R.id.journeys_root);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(getContext(), R.layout.journey_status_view_layout);
        TransitionManager.beginDelayedTransition(mConstraintLayout, autoTransition);
        constraintSet.applyTo(mConstraintLayout);
    }

    /**
     * Only the helper block's visibility is forced here. The subtitle and placeholder keep their
     * current state under the notification constraint set.
     */
    private void convertToNotification() {
        journeyConstraintHelper.setVisibility(VISIBLE);
        ConstraintLayout mConstraintLayout = findViewById(R.id.journeys_root);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(getContext(), R.layout.journey_status_view_layout_notification);
        TransitionManager.beginDelayedTransition(mConstraintLayout, autoTransition);
        constraintSet.applyTo(mConstraintLayout);
    }

    public void showMissingServicesNotification(boolean[] flags) {
        // Uses the stored transportMode, so calling this before updateJourneyStatus passes the
        // default 0.
        kintoNotificationView.showNotificationMissingServices(flags, transportMode);
    }

    private void changeState(int transportMode) {
        // office_direction is read again on each call and defaults to false, which gives the
        // home-direction title.
        final SharedPreferences journeyPrefs = getContext().getSharedPreferences("Journey_info_shared_prefs", Context.MODE_PRIVATE);
        officeDirection = journeyPrefs.getBoolean("office_direction", false);
        this.transportMode = transportMode;
        if (transportMode != -1) {
            // 0 = driving, 1 = getting a ride, 2 = walking, 3 = cycling
            switch (transportMode) {
                case 0:
                    // The list is filled first, so the item count checked below already includes
                    // the running journey's passengers.
                    updateUIForDriverPassenger();
                    if (officeDirection) {
                        // For example, with office_direction true the {DIRECTION} placeholder in
                        // the driver title is replaced by the to_work string, and with false by
                        // direction_home.
                        txtTitle.setText(getContext().getString(R.string.driver_passenger_journey_title).replace("{DIRECTION}", getContext().getString(R.string.to_work)));
                    } else {
                        txtTitle.setText(getContext().getString(R.string.driver_passenger_journey_title).replace("{DIRECTION}", getContext().getString(R.string.direction_home)));
                    }
                    // An empty list shows the placeholder with a hint that passengers will appear
                    // there, and a filled list hides it.
                    if (passengersAdapter.getItemCount() > 0) {
                        journeyDummyHolder.setVisibility(GONE);
                    } else {
                        journeyDummyHolder.setVisibility(VISIBLE);
                        txtJourneyDummyName.setText(getContext().getString(R.string.passengers_appear_placeholder_text));
                    }
                    convertToDP();
                    break;
                case 1:
                    // In mode 1 the list holds the accepted driver, added through setDriver when
                    // the running journey marks the driver as accepted.
                    updateUIForDriverPassenger();
                    txtTitle.setText(getContext().getString(R.string.getting_a_ride_with));
                    if (passengersAdapter.getItemCount() > 0) {
                        journeyDummyHolder.setVisibility(GONE);
                    } else {
                        journeyDummyHolder.setVisibility(VISIBLE);
                        txtJourneyDummyName.setText(getContext().getString(R.string.passenger_journey_description));
                    }
                    // Both car modes share the driver/passenger constraint set from the base
                    // layout.
                    convertToDP();
                    break;
                case 2:
                    // Walking and cycling never touch the list. Only the title changes before the
                    // walking/cycling layout is applied.
                    if (officeDirection) {
                        txtTitle.setText(getContext().getString(R.string.journey_info_walker_title).replace("{DIRECTION}", getContext().getString(R.string.to_work)));
                    } else {
                        txtTitle.setText(getContext().getString(R.string.journey_info_walker_title).replace("{DIRECTION}", getContext().getString(R.string.direction_home)));
                    }
                    convertToWC();
                    break;
                case 3:
                    if (officeDirection) {
                        txtTitle.setText(getContext().getString(R.string.journey_info_cyclist_title).replace("{DIRECTION}", getContext().getString(R.string.to_work)));
                    } else {
                        txtTitle.setText(getContext().getString(R.string.journey_info_cyclist_title).replace("{DIRECTION}", getContext().getString(R.string.direction_home)));
                    }
                    convertToWC();
                    break;
            }
        } else {
            // With no journey, the list is emptied and the default layout returns, which also
            // hides the notification.
            txtTitle.setText(getContext().getString(R.string.journey_rewards_title));
            clearPassengerAdapter();
            convertToDefaultState();
        }
    }

    private void clearPassengerAdapter() {
        // Only the list is hidden here, and convertToDefaultState then hides the placeholder as
        // well.
        passengersAdapter.clearAll();
        passengerRecycler.setVisibility(View.GONE);
    }

    /**
     * Fills the list from the running journey: its passengers when driving, otherwise its accepted driver.
     */
    private void updateUIForDriverPassenger() {
        final SharedPreferences journeyPrefs = JourneyStatusView.this.getContext().getSharedPreferences("Journey_info_shared_prefs", Context.MODE_PRIVATE);
        // When nothing is stored, the contribution falls back to "0.00", which is the value passed
        // to each passenger added below.
        contribution = journeyPrefs.getString("SHARED_PREF_CONTRIBUTION", "0.00");
        ActiveJourney activeJourney = UserHelper.getRunningJourney();
        if (activeJourney != null) {
            if (transportMode == 0) {
                List<PassengerHelper> passengers = activeJourney.getPassengers();
                Logger.debug(TAG, "updateUIForDriver, numOfPassengers : " + passengers.size());
                // Each stored passenger goes through addPassenger, which also writes that
                // passenger back into the running journey.
                for (PassengerHelper item : passengers) {
                    addPassenger(String.valueOf(item.getId()), String.valueOf(activeJourney.getJid()), String.valueOf(item.getTid()));
                }
            } else {
                // Without an accepted driver the list stays empty, and changeState shows the
                // passenger placeholder.
                if (activeJourney.getDriverAccepted()) {
                    setDriver(activeJourney.getDriverId());
                }
            }
        }
    }

    /**
     * driverId must parse as an int, or Integer.parseInt throws. An id with no known recipient
     * leaves the view unchanged.
     */
    public void setDriver(String driverId) {
        final Recipient recipient = UserHelper.getRecipient(Integer.parseInt(driverId));
        if (recipient != null) {
            long image = recipient.getTspic();
            String name = Utils.getName(recipient);
            ActiveJourney activeJourney = UserHelper.getRunningJourney();
            if (activeJourney != null) {
                // The running journey's contribution wins over the preference value, and the
                // journey is marked accepted and stored again.
                contribution = activeJourney.getContribution();
                activeJourney.setDriverAccepted(true);
                UserHelper.updateActiveJourney(activeJourney);
            }
            // The driver entry carries 0 for journey and transport ids, and removal is switched
            // off because a passenger cannot remove the driver from this list.
            passengersAdapter.addNewPassenger(new PassengerItem(Integer.parseInt(driverId), 0, 0, name, contribution, image));
            passengersAdapter.enableRemovePassenger(false);
            passengerRecycler.setVisibility(View.VISIBLE);
            journeyDummyHolder.setVisibility(GONE);
            if (journeyStatusViewListener != null) {
                // The host takes the driver off the discovery view and records that this user now
                // has a driver.
                journeyStatusViewListener.onRemoveUserFromDiscoveringView(Integer.parseInt(driverId));
                journeyStatusViewListener.onSetUserHasDriver(true);
            }
            SharedPreferences journeyPrefs = getContext().getSharedPreferences("Journey_info_shared_prefs", Context.MODE_PRIVATE);
            boolean shouldShowPayDialog = journeyPrefs.getBoolean("should_show_pay_dialog", true);
            // The pay dialog needs the configuration flag, the preference flag (default true) and
            // a positive contribution. For example, "2.50" with the flag true shows it, while
            // "0.00" does not; a non-numeric contribution makes parseDouble throw.
            if (ConfigurationUtils.isVodacomEnabled() && shouldShowPayDialog && Double.parseDouble(contribution) > 0.0) {
                showPayDriverDialog();
            }
            // The driver's pending system notification is cancelled only while the app is in the
            // foreground.
            if (FaxiApp.isIsAppInForeground()) {
                Utils.cancelNotification(getContext(), Integer.parseInt(driverId));
            }
        }
    }

    /**
     * All three ids must parse as ints. An unknown recipient only logs, so neither the list nor
     * the journey changes.
     */
    public void addPassenger(String userId, String journeyId, String transportId) {
        Recipient recipient = UserHelper.getRecipient(Integer.parseInt(userId));
        if (recipient != null) {
            long image = recipient.getTspic();
            String name = Utils.getName(recipient);
            // The entry is added to the list even when there is no running journey to record it
            // in.
            passengersAdapter.addNewPassenger(new PassengerItem(Integer.parseInt(userId), Integer.parseInt(journeyId), Integer.parseInt(transportId), name, contribution, image));
            passengersAdapter.enableRemovePassenger(true);
            passengerRecycler.setVisibility(View.VISIBLE);
            journeyDummyHolder.setVisibility(GONE);
            if (journeyStatusViewListener != null) {
                journeyStatusViewListener.onRemoveUserFromDiscoveringView(Integer.parseInt(userId));
            }
            ActiveJourney activeJourney = UserHelper.getRunningJourney();
            if (activeJourney != null) {
                // A jid of 0 means the running journey has no server journey yet, so it takes the
                // id of the journey the passenger joined. For example, with journeyId "42" the
                // journey's jid becomes 42, and its geofence gets "42" if that geofence has no jid
                // yet.
                if (activeJourney.getJid() == 0) {
                    Logger.debug(TAG, "jid == 0, repair jid with : " + journeyId);
                    FaxiGeofence faxiGeofence = UserHelper.getGeofenceForTrax(activeJourney.getTraxid());
                    if (faxiGeofence != null) {
                        if (faxiGeofence.getJid() == null || faxiGeofence.getJid().equals("")) {
                            faxiGeofence.setJid(journeyId);
                            UserHelper.updateGeofence(faxiGeofence);
                        }
                    }
                    activeJourney.setJid(Integer.parseInt(journeyId));
                } else {
                    Logger.debug(TAG, "ActiveJourney already have jid : " + activeJourney.getJid());
                }
                // The journey is saved again after the passenger is added, so later calls to
                // UserHelper.getRunningJourney see the new passenger.
                activeJourney.addPassenger(new PassengerHelper(Integer.parseInt(userId), Integer.parseInt(transportId)));
                UserHelper.updateActiveJourney(activeJourney);
                Logger.debug(TAG, "Added passenger: " + userId);
            } else {
                Logger.error(TAG, "activeJourney == null, passenger not added");
            }
            // Cancel the pending notification for this user
            Utils.cancelNotification(JourneyStatusView.this.getContext(), Integer.parseInt(userId));
        } else {
            Logger.e(TAG, "RECIPIENT IS NULL");
        }
    }

    /**
     * Shows the accept or decline dialog, sends the choice to the server and acts only on success:
     * the request notification is cancelled, and an accepted passenger is added through
     * addPassenger.
     */
    public void journeyRequestReceived(final String userId, final String journeyId, final String transportId) {
        showJourneyRequestDialog(getContext(), userId, accepted -> NetworkController.getInstance().acceptOrDeclinePassenger(journeyId, userId, accepted, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject result) {
                Utils.cancelNotification(JourneyStatusView.this.getContext(), Integer.parseInt(userId));
                if (accepted) {
                    JourneyStatusView.this.addPassenger(userId, journeyId, transportId);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // An API error is shown with the message mapped from its error code, and any other
                // Volley error with the generic connection message. The list stays unchanged in
                // both cases.
                if (error instanceof FaxiAPIError) {
                    MessageDialog.buildDialog(JourneyStatusView.this.getContext(), JourneyStatusView.this.getContext().getString(R.string.Error), Utils.getStringResourceByErrorNumber(JourneyStatusView.this.getContext(), ((FaxiAPIError) error).getErrc()));
                } else {
                    MessageDialog.buildDialog(JourneyStatusView.this.getContext(), JourneyStatusView.this.getContext().getString(R.string.Error), JourneyStatusView.this.getContext().getString(R.string.connection_error));
                }
            }
        }, 0));
    }

    /**
     * Prepare for user abort journey.
     *
     * @param uid              the uid
     * @param jid              the jid
     * @param tid              the tid
     * @param passengerAborted the passenger aborted
     */
    public void prepareForUserAbortJourney(final String uid, final String jid, final String tid, boolean passengerAborted) {
        // When passengerAborted is true, the passenger is dropped from the list and from the
        // running journey, but only if that journey's jid equals the given one.
        if (passengerAborted) {
            ActiveJourney activeJourney = UserHelper.getRunningJourney();
            if (activeJourney != null && activeJourney.getJid() == Integer.parseInt(jid)) {
                passengersAdapter.removeUser(Integer.parseInt(uid), () -> {
                    activeJourney.removePassenger(Integer.parseInt(uid), Integer.parseInt(tid));
                    UserHelper.updateActiveJourney(activeJourney);
                    if (passengersAdapter.getItemCount() == 0) {
                        journeyDummyHolder.setVisibility(VISIBLE);
                        passengerRecycler.setVisibility(View.GONE);
                    }
                });
            } else {
                Logger.e(TAG, "activeJourney == null or jid is not same");
            }
        } else {
            // When passengerAborted is false, the driver has left: the pay dialog closes,
            // discovery search is reset and the driver entry is removed from the list.
            dismissPayDialog();
            Utils.broadcastResetSearchDiscovery(getContext());
            passengersAdapter.removeUser(Integer.parseInt(uid), () -> {
                journeyStatusViewListener.onSetUserHasDriver(false);
                passengerRecycler.setVisibility(View.GONE);
                journeyDummyHolder.setVisibility(VISIBLE);
            });
            SharedPreferences journeyPrefs = JourneyStatusView.this.getContext().getSharedPreferences("Journey_info_shared_prefs", Context.MODE_PRIVATE);
            // Re-arming the flag lets the next accepted driver trigger the pay dialog again.
            journeyPrefs.edit().putBoolean("should_show_pay_dialog", true).apply();
        }
    }

    /**
     * Passenger removed from journey.
     *
     * @param jid the jid
     */
    public void passengerRemovedFromJourney(String jid) {
        dismissPayDialog();
        Utils.broadcastResetSearchDiscovery(getContext());
        // The journey is looked up by jid rather than taken as the running one, and its driver is
        // the entry removed from the list.
        ActiveJourney activeJourney = UserHelper.getActiveJourneyFromJid(Integer.parseInt(jid));
        if (activeJourney != null) {
            final String driverId = activeJourney.getDriverId();
            passengersAdapter.removeUser(Integer.parseInt(driverId), () -> {
                journeyStatusViewListener.onSetUserHasDriver(false);
                passengerRecycler.setVisibility(View.GONE);
                journeyDummyHolder.setVisibility(VISIBLE);
                Recipient recipient = UserHelper.getRecipient(Integer.parseInt(driverId));
                if (journeyStatusViewListener == null || recipient == null) {
                    Logger.e(TAG, "RECIPIENT IS NULL");
                }
            });
        }
        // The flag is re-armed even when no journey matches jid.
        SharedPreferences journeyPrefs = JourneyStatusView.this.getContext().getSharedPreferences("Journey_info_shared_prefs", Context.MODE_PRIVATE);
        journeyPrefs.edit().putBoolean("should_show_pay_dialog", true).apply();
    }


    /**
     * Checks if passenger is already added.
     *
     * @param uid the uid
     * @return the boolean
     */
    public boolean checkIfPassengerIsAlreadyAdded(int uid) {
        // Lets callers check for duplicates before adding, since addPassenger itself does not
        // check.
        return passengersAdapter.checkIfPassengerIsAlreadyAdded(uid);
    }

    /**
     * Prepare for declined request.
     *
     * @param uid the uid
     * @param jid the jid
     */
    public void prepareForDeclinedRequest(final String uid, final String jid) {
        // The request notification is cleared first, then the declined dialog opens and the
        // journey with this jid is stopped through CommuteUtils.
        Utils.cancelNotification(this.getContext(), Integer.parseInt(uid));
        showJourneyDeclinedDialog();
        CommuteUtils.stopJourneyWithJid(getContext(), Integer.parseInt(jid));
        if (journeyStatusViewListener != null) {
            journeyStatusViewListener.onDeselectUser();
        }
    }

    /**
     * Show user aborted journey.
     *
     * @param context          the context
     * @param uid              the uid
     * @param passengerAborted the passenger aborted
     * @param result           the result
     */
    private void showUserAbortedJourney(Context context, String uid, boolean passengerAborted, IDialogResult result) {
        // The dialog has only an OK button and cannot be cancelled, so the result always receives
        // true. If the recipient is unknown, no dialog appears and the result is never called.
        Recipient recipient = UserHelper.getRecipient(Integer.parseInt(uid));
        if (recipient != null) {
            final String title, message, okButtonId;
            final String name = Utils.getName(recipient);

            if (passengerAborted) {
                title = getContext().getString(R.string.passenger_abort_title);
                message = getContext().getString(R.string.passenger_abort_subtitle).replace("{NAME}", name);
                okButtonId = "passenger_left_journey_ok";
            } else {
                title = getContext().getString(R.string.Abort_Journey_Title);
                message = getContext().getString(R.string.driver_abort_subtitle).replace("{NAME}", name);
                okButtonId = "driver_aborted_journey_ok";
            }
            KintoDialog intentDialog = new KintoDialog.KintoDialogBuilder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.ok), okButtonId, () -> result.onButtonClick(true))
                    .setCancelable(false)
                    .create();

            intentDialog.show();
        }
    }

    /**
     * Shows common dialog to accept or decline a passenger request.
     * We pass the listener to get the choice the user made
     *
     * @param context The context
     * @param uid     The uid
     * @param result  The listener
     */
    private void showJourneyRequestDialog(Context context, String uid, IDialogResult result) {
        Recipient recipient = UserHelper.getRecipient(Integer.parseInt(uid));
        if (recipient != null) {
            final String name = Utils.getName(recipient);
            ActiveJourney activeJourney = UserHelper.getRunningJourney();
            String contribution;
            String message;
            // The contribution appears in the message only when a running journey exists, its
            // contribution is not zero and the wallet is enabled. The amount is prefixed with the
            // group currency, so a contribution of "3.00" is shown after that currency string.
            if (activeJourney != null && Double.parseDouble(activeJourney.getContribution()) != 0 && ConfigurationUtils.isWalletEnabled()) {
                contribution = InternationalisationHelper.getCurrentGroupCurrency() + activeJourney.getContribution();
                message = getContext().getString(R.string.confirm_passenger_request_subtitle_with_contribution).replace("{NAME}", name).replace("{CONTRIBUTION}", contribution);
            } else {
                message = getContext().getString(R.string.confirm_passenger_request_subtitle_no_contribution).replace("{NAME}", name);
            }

            // The dialog cannot be cancelled, so the result is called only from Accept (true) or
            // Decline (false). An unknown recipient shows no dialog, and then no server call is
            // made.
            KintoDialog intentDialog = new KintoDialog.KintoDialogBuilder(context)
                    .setTitle(getContext().getString(R.string.confirm_passenger_request_title))
                    .setMessage(message)
                    .setPositiveButton(getContext().getString(R.string.Accept), "accept_passenger_dialog_accept", () -> result.onButtonClick(true))
                    .setNegativeButton(getContext().getString(R.string.Decline), "accept_passenger_dialog_decline", () -> result.onButtonClick(false))
                    .setCancelable(false)
                    .create();

            intentDialog.show();
        }
    }

    /**
     * Show journey declined dialog.
     */
    private void showJourneyDeclinedDialog() {
        // The OK handler is empty, so this dialog only informs the user.
        KintoDialog intentDialog = new KintoDialog.KintoDialogBuilder(getContext())
                .setTitle(getContext().getString(R.string.Driver_Declined_Passenger_Request_Title))
                .setMessage(getContext().getString(R.string.Driver_Declined_Passenger_Request_Subtitle))
                .setPositiveButton(getContext().getString(R.string.ok), "declined_passenger_ok", () -> {

                })
                .setCancelable(false)
                .create();

        intentDialog.show();
    }


    /**
     * Hide passenger recycler.
     */
    public void hidePassengerRecycler() {
        // Only the list is hidden here, and the placeholder keeps its current visibility.
        passengerRecycler.setVisibility(GONE);
    }

    private void startProgressDialog() {
        // Each call replaces the stored dialog, so stopProgressDialog can only close the latest
        // one.
        alertDialog = new AlertDialog.Builder(getContext()).create();
        final View dialog = View.inflate(getContext(), R.layout.custom_progress_dialog, null);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(getContext().getString(R.string.loading));
        alertDialog.setView(dialog);
        // The dialog cannot be cancelled, so it stays up until stopProgressDialog runs from a
        // network callback.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    final void stopProgressDialog() {
        if (alertDialog != null) {
            // Any exception from dismiss is caught and printed, so closing the dialog never throws
            // out of a network callback.
            try {
                alertDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void checkBalance() {
        try {
            ActiveJourney activeJourney = UserHelper.getRunningJourney();
            User user = UserHelper.getUser();
            // requireNonNull turns a missing user into a NullPointerException, and the catch below
            // also covers a null balance being unboxed.
            Double balance = Objects.requireNonNull(user).getBalance();
            if (activeJourney != null) {
                double requiredAmount = Double.parseDouble(activeJourney.getContribution());
                // The notification view is hidden once the balance covers the contribution. For
                // example, a balance of 5.0 against "3.50" hides it, while 2.0 leaves it shown.
                if (balance >= requiredAmount) {
                    kintoNotificationView.setVisibility(GONE);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void showPayDriverDialog() {
        Logger.e(TAG, "showPayDriverDialog");

        // The dialog is kept in payDriverDialog so that dismissPayDialog can close it when the
        // driver leaves.
        payDriverDialog = new KintoNotificationBottomSheetDialog.KintoNotificationBottomSheetDialogBuilder(JourneyStatusView.this.getContext())
                .setTitle(getContext().getString(R.string.vodacom_passenger_notification_title))
                .setSubtitle(getContext().getString(R.string.vodacom_passenger_notification_subtitle))
                .setActionFirstButton(getContext().getString(R.string.pay), "vodacom_passenger_notification_title-pay", true, () -> {
                    // Pay only opens the success dialog, and no payment request is made in this
                    // method.
                    showPaymentSuccessfullyMadeDialog();
                })
                .setOnDismissListener(() -> {
                    // Any dismissal clears the flag, so setDriver does not offer this dialog again
                    // until a start or a driver's exit sets it back to true.
                    getContext().getSharedPreferences("Journey_info_shared_prefs", Context.MODE_PRIVATE).edit()
                            .putBoolean("should_show_pay_dialog", false).apply();
                })
                .create();
        payDriverDialog.show();
    }

    private void dismissPayDialog() {
        // Only a dialog that exists and is showing is closed, so calling this before any pay
        // dialog does nothing.
        if (payDriverDialog != null && payDriverDialog.isShowing()) {
            payDriverDialog.dismiss();
        }
    }

    public void showPaymentSuccessfullyMadeDialog() {
        // The OK action is empty, so the sheet only confirms to the user.
        KintoNotificationBottomSheetDialog intentDialog = new KintoNotificationBottomSheetDialog.KintoNotificationBottomSheetDialogBuilder(JourneyStatusView.this.getContext())
                .setTitle(getContext().getString(R.string.vodacom_payment_success))
                .setActionFirstButton(getContext().getString(R.string.ok), "vodacom_payment_success-OK", true, () -> {

                })
                .create();
        intentDialog.show();
    }

    /**
     * What the Journey Status Listener must implement
     */
    public interface JourneyStatusViewListener {
        /**
         * Sent by the start button when no journey is marked as started, right after the pay flag
         * is set.
         */
        void onJourneyStarted();

        /**
         * Sent by the start button when updateJourneyStatus marked the journey as started.
         */
        void onJourneyAborted();

        /**
         * Sent by prepareForDeclinedRequest after the declined journey is stopped.
         */
        void onDeselectUser();

        void onShowNewStatusNotification(String title, String message);

        void onRemovedFromJourney(String jid);

        void onDriverRemovedPassenger(String jid);

        /**
         * Sent when the user taps the action on the missing-services notification, with the type
         * of that notification.
         */
        void onOpenMissingServicesSettings(KintoNotificationView.ServiceNotificationType serviceNotificationType);

        void onShowNotificationForUserAdded(boolean accepted, String uid, String jid);

        /**
         * Receives the id of each driver or passenger just added to the list.
         */
        void onRemoveUserFromDiscoveringView(int userId);

        /**
         * setDriver passes true, and the driver-left paths pass false once the driver entry is
         * removed.
         */
        void onSetUserHasDriver(boolean set);
    }

    /**
     * The interface Dialog result.
     */
    interface IDialogResult {
        /**
         * Receives true for Accept or OK and false for Decline.
         */
        void onButtonClick(boolean accept);
    }
}
