/*
 * Shows a bottom sheet where the user picks a transport mode and a direction (to work or home).
 * For drivers it also takes a contribution amount and an auto-accept setting, then starts a
 * journey. The constructor inflates the layout and init wires every listener once; each time the
 * sheet appears, show and showDialog sync the mode from the slider and refresh the notifications.
 * Mode, direction, contribution, auto-accept and a top-up flag live in one SharedPreferences file,
 * so they carry over between openings. The confirm button dispatches on transportMode: driver,
 * walker and cyclist call NetworkController under a progress dialog, while passenger only reports
 * back. Results, dismissal and settings requests go to the IStartJourneyDialog listener, which is
 * null-checked before each call.
 */
package com.dralevia.faxi.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.ui.TransportModeSliderView;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.pocs.CommuteUtils;
import com.dralevia.faxi.utils.ActiveJourneyClass;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoMotionBezierInterpolator;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoNotificationView;

import java.util.Calendar;
import java.util.Objects;

/**
 * Bottom sheet dialog for starting a journey; the lint suppression covers setText calls whose text
 * is built by concatenation.
 */
@SuppressLint("SetTextI18n")
public class StartJourneyDialog extends BottomSheetDialog {

    private static final String TAG = "StartJourneyDialog";

    /**
     * Callbacks to the host; every call site checks the listener for null, so the dialog still
     * works with none set but reports nothing.
     */
    public interface IStartJourneyDialog {
        void onShow();

        void onDismiss();

        /**
         * journeyID is the trax id from the server for drivers and an empty string for passenger,
         * walker and cyclist; transportMode is the mode code, 0 to 3.
         */
        void onConfirmClicked(String journeyID, int transportMode);

        void onTopUpClicked();

        void onOpenMissingServicesSettings(KintoNotificationView.ServiceNotificationType serviceType);

        void openVodacomURL();

        void openAddMerchantID();

        /**
         * Called when the contribution-too-high notice is dismissed, pairing with hideKeyboard,
         * which is called as that notice opens.
         */
        void openKeyboard();

        void hideKeyboard(EditText etxContributionValue);
    }


    private IStartJourneyDialog iStartJourneyDialog;
    /**
     * Upper bound for a driver's contribution. Any parsed value above it disables the confirm
     * button and makes handleDriverStartJourney do nothing; for example 150 passes and 150.01
     * fails.
     */
    private int MAX_CONTRIBUTION = 150;

    private KintoButtonPrimary journeyConfirm;
    private EditText etxContributionValue;
    private SwitchCompat autoAcceptSwitch;
    private ConstraintLayout contributionHolder, autoAcceptHolder, notificationHolder;
    private TextView txtContribution, txtContributionCurrency;
    private TransportModeSliderView transportModeSliderView;
    private RelativeLayout relativeClickHandler;
    private SharedPreferences sharedPreferences;
    /**
     * True when the spinner is on position 0 (to work); sent to the server and saved under
     * "office_direction" on confirm.
     */
    private boolean officeDirection = false;
    private KintoNotificationView kintoNotificationViewServices;
    /**
     * Top-up notification; it shares notificationHolder with kintoNotificationViewServices, and
     * the holder is hidden only when both views are gone.
     */
    KintoNotificationView kintoNotificationViewTopUp;
    private AlertDialog alertDialog = null;
    /**
     * Mode code: 0 driver, 1 passenger, 2 walker, 3 cyclist. It is read from preferences in init
     * and replaced by the slider's current mode in show.
     */
    private int transportMode = 0;
    private Fade fadeTransition;
    /**
     * Cleared for the length of a fade transition, so mode selections that arrive meanwhile are
     * ignored.
     */
    private boolean doTransition = true;
    /**
     * Missing-service flags handed to the services notification together with the mode; all false
     * until showDialog or showNotification replaces the array.
     */
    private boolean[] missingServices = new boolean[3];
    private AppCompatSpinner spin;
    /**
     * Set while a finger is down on the transport slider; the sheet callback then snaps back to
     * expanded instead of letting the sheet be dragged.
     */
    boolean lockDialog = false;
    /**
     * Context given to the constructor, used for strings, colors and the follow-up dialogs.
     */
    private Context mContext;

    /**
     * Inflating and calling init here, before onCreate, means every view field is set once the
     * object exists.
     */
    public StartJourneyDialog(Context context) {
        super(context, R.style.MyBottomSheetDialogTheme);
        mContext = context;

        View contentView = View.inflate(getContext(), R.layout.bottom_sheet_start_journey, null);
        setContentView(contentView);
        init(contentView);

    }

    public void setiStartJourneyDialog(IStartJourneyDialog iStartJourneyDialog) {
        this.iStartJourneyDialog = iStartJourneyDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The behavior is configured in the show listener, because the design_bottom_sheet
        // container is looked up through the shown dialog.
        setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;

            FrameLayout bottomSheetLayout = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheetLayout != null) {
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
                // The sheet opens fully expanded with a peek height of 0, so a collapsed state
                // means it has been pulled down out of view.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetBehavior.setPeekHeight(0);
                bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // Pulling the sheet down to hidden or collapsed closes the dialog; the
                        // top-up notice is hidden first.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            kintoNotificationViewTopUp.hideNotification();
                            dismiss();
                        } else if (lockDialog && newState == BottomSheetBehavior.STATE_DRAGGING) {
                            // keep the sheet expanded while the transport mode slider is being dragged
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    }
                });
            }
        });
    }

    /**
     * Wires all views and listeners once. The saved mode is read before the spinner listener is
     * attached, so that listener sees the stored mode whenever the spinner reports a selection.
     */
    private void init(View contentView) {
        initTransition();
        TextView txtTittle = contentView.findViewById(R.id.bs_text_tittle);
        TextView txtPassengerDirection = contentView.findViewById(R.id.bs_passenger_direction);
        // This one file holds mode, contribution, auto-accept, direction and the "show_top_up"
        // flag across openings.
        sharedPreferences = getContext().getSharedPreferences("Journey_info_shared_prefs", Context.MODE_PRIVATE);
        // Default 0, so the driver layout is used until a mode has been saved.
        transportMode = sharedPreferences.getInt("SHARED_PREF_TRANSPORT_MODE", 0);
        journeyConfirm = contentView.findViewById(R.id.bs_journey_confirm);
        txtContribution = contentView.findViewById(R.id.bs_text_contribution);
        txtContributionCurrency = contentView.findViewById(R.id.bs_text_contribution_currency);
        txtContributionCurrency.setText(InternationalisationHelper.getCurrentGroupCurrency());
        ConstraintLayout bottomSheetHolder = contentView.findViewById(R.id.bottom_sheet_holder);
        etxContributionValue = contentView.findViewById(R.id.bs_etx_contribution_value);
        autoAcceptSwitch = contentView.findViewById(R.id.bs_auto_accept_switch);
        autoAcceptHolder = contentView.findViewById(R.id.bc_constraint_auto_accept_holder);
        contributionHolder = contentView.findViewById(R.id.bc_constraint_contribution_holder);
        relativeClickHandler = contentView.findViewById(R.id.relative_click_handler);
        // Overlay over the contribution field. While the provider account still needs linking, a
        // tap opens the link dialog; otherwise the tap just focuses the field.
        relativeClickHandler.setOnClickListener(v -> {
            if (ConfigurationUtils.isVodacomEnabled() && !ConfigurationUtils.isVodacomAccountLinked(getContext())) {
                openVodacomLinkAccountDialog();
            } else {
                etxContributionValue.requestFocus();
            }
        });

        notificationHolder = contentView.findViewById(R.id.start_journey_notification_holder);

        // Index 0 is to-work and index 1 is home; onItemSelected and setDirectionTimeText both
        // rely on this order.
        String[] data = new String[]{mContext.getString(R.string.to_work), mContext.getString(R.string.direction_home)};
        spin = contentView.findViewById(R.id.bs_going_to_spinner);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 means to work; any other position means home.
                officeDirection = (position == 0);

                if (officeDirection) {

                    journeyConfirm.setText(getContext().getString(R.string.go_work));
                    // Passenger mode keeps the title set in onTransportModeSelected, because
                    // passengers pick no direction; the same holds in the home branch.
                    switch (transportMode) {
                        case 0: // driver
                            txtTittle.setText(getContext().getString(R.string.journey_info_driver_title).replace("{DIRECTION}", getContext().getString(R.string.to_work)));
                            break;
                        case 1: // passenger
                            break;
                        case 2: // walker
                            txtTittle.setText(getContext().getString(R.string.journey_info_walker_title).replace("{DIRECTION}", getContext().getString(R.string.to_work)));
                            break;
                        case 3: // cyclist
                            txtTittle.setText(getContext().getString(R.string.journey_info_cyclist_title).replace("{DIRECTION}", getContext().getString(R.string.to_work)));
                            break;
                    }
                } else {
                    journeyConfirm.setText(getContext().getString(R.string.go_home));
                    switch (transportMode) {
                        case 0: // driver
                            txtTittle.setText(getContext().getString(R.string.journey_info_driver_title).replace("{DIRECTION}", getContext().getString(R.string.direction_home)));
                            break;
                        case 1: // passenger
                            break;
                        case 2: // walker
                            txtTittle.setText(getContext().getString(R.string.journey_info_walker_title).replace("{DIRECTION}", getContext().getString(R.string.direction_home)));
                            break;
                        case 3: // cyclist
                            txtTittle.setText(getContext().getString(R.string.journey_info_cyclist_title).replace("{DIRECTION}", getContext().getString(R.string.direction_home)));
                            break;
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter arrayAdapter = new ArrayAdapter(Objects.requireNonNull(getContext()), R.layout.spinner_item, data);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spin.setAdapter(arrayAdapter);


        // Saves the direction first, then starts the journey for the current mode, then logs the
        // event. The event is logged as soon as the tap is handled, whatever the network outcome.
        journeyConfirm.setOnClickListener(new TrackedViewOnClickListener(v -> {

            sharedPreferences.edit().putBoolean("office_direction", officeDirection).apply();

            switch (transportMode) {
                case 0: // driver
                    handleDriverStartJourney();
                    break;
                case 1: // passenger
                    handlePassengerStartJourney();
                    break;
                case 2: // walker
                    handleWalkerStartJourney();
                    break;
                // Any mode other than 0, 1 or 2 takes the cyclist path.
                default: // cyclist
                    handleCyclistStartJourney();
                    break;
            }

            trackEventForStartJourney();
        }));

        // Restores the last saved contribution, or "0.00" the first time.
        etxContributionValue.setText(sharedPreferences.getString("SHARED_PREF_CONTRIBUTION", "0.00"));
        // Allows at most 3 integer digits, 2 decimals and a value up to 1000; the lower driver
        // limit is enforced separately in afterTextChanged.
        etxContributionValue.setFilters(new InputFilter[]{new DigitsInputFilter(3, 2, 1000.0)});
        etxContributionValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {

                // Normalises leading zeros and a bare decimal point. Each setText re-enters this
                // watcher with the new text, so the checks and the save run again on the
                // normalised value. Examples: "05" becomes "5", ".5" becomes "0.5", "." becomes
                // "0.00", and "0.5" is left as is.
                String contribution = etxContributionValue.getText().toString();
                if (contribution.length() > 1 && contribution.charAt(0) == '0' && contribution.charAt(1) != '.') {
                    contribution = contribution.substring(1);
                    etxContributionValue.setText(contribution);
                } else if (contribution.length() > 1 && contribution.charAt(0) == '.') {
                    contribution = "0" + contribution;
                    etxContributionValue.setText(contribution);
                } else if (contribution.length() == 1 && contribution.charAt(0) == '.') {
                    contribution = "0" + contribution + "00";
                    etxContributionValue.setText(contribution);
                }

                // Over the limit always disables confirm; otherwise confirm is enabled only when
                // the services notification is gone. For example, "200" disables it and, when that
                // configuration flag is set, also opens the too-high notice.
                if (etxContributionValue.getText().toString().length() > 0
                        && Double.parseDouble(etxContributionValue.getText().toString()) > MAX_CONTRIBUTION) {
                    disableGoButton();
                    if (ConfigurationUtils.isVodacomEnabled()) {
                        showContributionTooHighDialog();
                    }
                } else if (kintoNotificationViewServices.getVisibility() == View.GONE) {
                    enableGoButton();
                } else {
                    disableGoButton();
                }

                // Empty text is not saved, so clearing the field keeps the previous stored value
                // until focus loss writes "0.00".
                if (etxContributionValue.getText().toString().length() > 0) {
                    sharedPreferences.edit().putString("SHARED_PREF_CONTRIBUTION", contribution).apply();
                }
            }
        });

        // On focus loss, an empty field or a partial zero ("0", "0.", "0.0") is replaced by "0.00"
        // and saved, so the field does not stay blank.
        etxContributionValue.setOnFocusChangeListener((v, hasFocus) -> {
            String contributionValue = etxContributionValue.getText().toString();
            if (!hasFocus && (contributionValue.length() == 0 || contributionValue.equals("0") || contributionValue.equals("0.") || contributionValue.equals("0.0"))) {
                etxContributionValue.setText("0.00");
                sharedPreferences.edit().putString("SHARED_PREF_CONTRIBUTION", "0.00").apply();
            }
        });

        // Auto-accept is restored with a default of off, and each toggle is saved at once.
        autoAcceptSwitch.setChecked(sharedPreferences.getBoolean("SHARED_PREF_AUTO_ACCEPT", false));
        autoAcceptSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sharedPreferences.edit().putBoolean("SHARED_PREF_AUTO_ACCEPT", isChecked).apply();
        });

        // Tapping anywhere on the row flips the switch, which fires the saving listener above.
        autoAcceptHolder.setOnClickListener(new TrackedViewOnClickListener(v -> autoAcceptSwitch.setChecked(!autoAcceptSwitch.isChecked())));

        // a touch outside the contribution field clears its focus and hides the keyboard
        bottomSheetHolder.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (etxContributionValue.isFocused()) {
                    Rect outRect = new Rect();
                    etxContributionValue.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        etxContributionValue.clearFocus();
                        Utils.hideKeyboard(v.getContext(), v);
                    }
                }
            }
            // Returning false leaves the touch unconsumed, so the view under the finger still
            // receives it.
            return false;
        });


        ImageView buttonTap = contentView.findViewById(R.id.bs_tap_button);
        // The tap button closes the sheet through the overridden dismiss, so the listener is
        // notified.
        buttonTap.setOnClickListener(new TrackedViewOnClickListener(v -> dismiss()));
        transportModeSliderView = contentView.findViewById(R.id.bs_transport_mode);
        transportModeSliderView.setTransportModeSliderInterface(new TransportModeSliderView.TransportModeSliderInterface() {
            @Override
            public void onTransportModeSelected(int transportModeSelected) {
                // Ignored while a fade is running; the fade listener also disables slider touch
                // for that time.
                if (doTransition) {
                    // The transition starts before any visibility change below, so those changes
                    // animate with the fade.
                    TransitionManager.beginDelayedTransition(bottomSheetHolder, fadeTransition);
                    transportMode = transportModeSelected;
                    getContext().getSharedPreferences("Journey_info_shared_prefs", Context.MODE_PRIVATE).edit().putInt("SHARED_PREF_TRANSPORT_MODE", transportMode).apply();
                    // The services notification is refreshed for the new mode before
                    // showTopUpIfNeeded, which shows the top-up only when the services
                    // notification is not visible.
                    kintoNotificationViewServices.showNotificationMissingServices(missingServices, transportMode);
                    showTopUpIfNeeded();

                    // Both rows are hidden first; only the driver case shows them again.
                    hideContributionAndAutoAccept();


                    Logger.e(TAG, "onTransportModeSelected : " + transportMode);
                    switch (transportMode) {
                        case 0: // driver
                            // Re-evaluates the confirm button, since the contribution limit
                            // applies only in driver mode.
                            checkContribution();
                            showContributionAndAutoAccept();
                            txtPassengerDirection.setVisibility(View.GONE);
                            spin.setVisibility(View.VISIBLE);
                            if (officeDirection) {
                                journeyConfirm.setText(getContext().getString(R.string.go_work));
                                txtTittle.setText(getContext().getString(R.string.journey_info_driver_title).replace("{DIRECTION}", getContext().getString(R.string.to_work)));
                            } else {
                                journeyConfirm.setText(getContext().getString(R.string.go_home));
                                txtTittle.setText(getContext().getString(R.string.journey_info_driver_title).replace("{DIRECTION}", getContext().getString(R.string.direction_home)));
                            }
                            FirebaseEvents.trackSelectedTransportMode("driver");
                            break;
                        case 1: // passenger
                            txtPassengerDirection.setVisibility(View.VISIBLE);
                            spin.setVisibility(View.GONE);
                            journeyConfirm.setText(getContext().getString(R.string.go));

                            txtTittle.setText(getContext().getString(R.string.journey_info_passenger_title));
                            FirebaseEvents.trackSelectedTransportMode("passenger");
                            break;
                        case 2: // walker
                            txtPassengerDirection.setVisibility(View.GONE);
                            spin.setVisibility(View.VISIBLE);
                            if (officeDirection) {
                                journeyConfirm.setText(getContext().getString(R.string.go_work));
                                txtTittle.setText(getContext().getString(R.string.journey_info_walker_title).replace("{DIRECTION}", getContext().getString(R.string.to_work)));
                            } else {
                                journeyConfirm.setText(getContext().getString(R.string.go_home));
                                txtTittle.setText(getContext().getString(R.string.journey_info_walker_title).replace("{DIRECTION}", getContext().getString(R.string.direction_home)));
                            }
                            FirebaseEvents.trackSelectedTransportMode("walker");
                            break;
                        default: // cyclist
                            txtPassengerDirection.setVisibility(View.GONE);
                            spin.setVisibility(View.VISIBLE);
                            if (officeDirection) {
                                journeyConfirm.setText(getContext().getString(R.string.go_work));
                                txtTittle.setText(getContext().getString(R.string.journey_info_cyclist_title).replace("{DIRECTION}", getContext().getString(R.string.to_work)));
                            } else {
                                journeyConfirm.setText(getContext().getString(R.string.go_home));
                                txtTittle.setText(getContext().getString(R.string.journey_info_cyclist_title).replace("{DIRECTION}", getContext().getString(R.string.direction_home)));
                            }
                            FirebaseEvents.trackSelectedTransportMode("cyclist");
                            break;
                    }
                }
            }

            @Override
            public void onActionDown() {
                // Paired with onActionUp to hold lockDialog for exactly the time a finger is down
                // on the slider.
                lockDialog = true;
            }

            @Override
            public void onActionUp() {
                lockDialog = false;
            }
        });


        // Both notifications are built in code and added to notificationHolder, the top-up view
        // first.
        kintoNotificationViewTopUp = new KintoNotificationView(getContext());
        kintoNotificationViewTopUp.setVisibility(View.GONE);
        notificationHolder.addView(kintoNotificationViewTopUp);
        kintoNotificationViewTopUp.setKintoNotificationViewInterface(new KintoNotificationView.KintoNotificationViewInterface() {
            @Override
            public void onActionClick(KintoNotificationView.ServiceNotificationType serviceType) {

            }

            @Override
            public void onNotificationShown() {
                notificationHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNotificationHidden() {

                // Dismissing a top-up that was actually shown clears "show_top_up", so
                // showTopUpIfNeeded will not offer it again.
                if (kintoNotificationViewTopUp.getWasShown()) {
                    sharedPreferences.edit().putBoolean("show_top_up", false).apply();
                }

                if (kintoNotificationViewServices.getVisibility() == View.GONE) {
                    notificationHolder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTopUpClicked() {
                if (iStartJourneyDialog != null) {
                    iStartJourneyDialog.onTopUpClicked();
                }
            }
        });

        kintoNotificationViewServices = new KintoNotificationView(getContext());
        kintoNotificationViewServices.setVisibility(View.GONE);
        notificationHolder.addView(kintoNotificationViewServices);
        kintoNotificationViewServices.setKintoNotificationViewInterface(new KintoNotificationView.KintoNotificationViewInterface() {

            @Override
            public void onActionClick(KintoNotificationView.ServiceNotificationType serviceType) {
                if (iStartJourneyDialog != null) {
                    iStartJourneyDialog.onOpenMissingServicesSettings(serviceType);
                }
            }

            @Override
            public void onNotificationShown() {
                // Confirm stays blocked while services are reported missing; onNotificationHidden
                // re-evaluates it through checkContribution.
                disableGoButton();
                notificationHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNotificationHidden() {
                checkContribution();
                if (kintoNotificationViewTopUp.getVisibility() == View.GONE) {
                    notificationHolder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTopUpClicked() {

            }
        });
    }

    /**
     * Proceeds only for a non-empty contribution at or below MAX_CONTRIBUTION; otherwise the tap
     * does nothing. It sends the direction, the auto-accept state and the raw field text. On
     * success the journey is started locally, the listener gets the trax id with mode 0, and the
     * sheet closes. On error an API error code is mapped to a message, other failures show a
     * connection error, and the sheet stays open so the user can retry.
     */
    private void handleDriverStartJourney() {
        if (etxContributionValue.getText().toString().length() > 0) {
            if ((Double.parseDouble(etxContributionValue.getText().toString()) <= MAX_CONTRIBUTION)) {

                startProgressDialog();
                NetworkController.getInstance().getTraxForDriver(officeDirection, autoAcceptSwitch.isChecked(), etxContributionValue.getText().toString(), new NetworkController.TraxCallback() {
                    @Override
                    public void onSuccessResponse(ActiveJourneyClass ajs) {
                        CommuteUtils.handleJourneyStart(getContext(), ajs);
                        if (iStartJourneyDialog != null) {
                            iStartJourneyDialog.onConfirmClicked(String.valueOf(ajs.getActiveJourney().getTraxid()), 0);
                        }
                        dismiss();
                        stopProgressDialog();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error instanceof FaxiAPIError) {
                            MessageDialog.buildDialog(mContext, mContext.getString(R.string.Error), Utils.getStringResourceByErrorNumber(mContext, ((FaxiAPIError) error).getErrc()));
                        } else {
                            MessageDialog.buildDialog(mContext, mContext.getString(R.string.Error), mContext.getString(R.string.connection_error));
                        }
                        stopProgressDialog();
                    }
                }, 0);
            }
        }
    }

    /**
     * No network call: the listener gets an empty id with mode 1, and the sheet closes.
     */
    private void handlePassengerStartJourney() {
        if (iStartJourneyDialog != null) {
            iStartJourneyDialog.onConfirmClicked("", 1);
        }
        dismiss();
    }

    /**
     * Same flow as the cyclist path but reports mode 2; no contribution or auto-accept is sent,
     * only the direction.
     */
    private void handleWalkerStartJourney() {

        startProgressDialog();
        NetworkController.getInstance().createJourneyForWalker(officeDirection, new NetworkController.TraxCallback() {
            @Override
            public void onSuccessResponse(ActiveJourneyClass ajs) {
                CommuteUtils.handleJourneyStart(getContext(), ajs);
                if (iStartJourneyDialog != null) {
                    iStartJourneyDialog.onConfirmClicked("", 2);
                }
                stopProgressDialog();
                dismiss();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof FaxiAPIError) {
                    MessageDialog.buildDialog(mContext, mContext.getString(R.string.Error), Utils.getStringResourceByErrorNumber(mContext, ((FaxiAPIError) error).getErrc()));
                } else {
                    MessageDialog.buildDialog(mContext, mContext.getString(R.string.Error), mContext.getString(R.string.connection_error));
                }
                stopProgressDialog();
            }
        }, 0);
    }


    /**
     * Same flow as the walker path but reports mode 3.
     */
    private void handleCyclistStartJourney() {
        startProgressDialog();
        NetworkController.getInstance().createJourneyForCyclist(officeDirection, new NetworkController.TraxCallback() {
            @Override
            public void onSuccessResponse(ActiveJourneyClass ajs) {
                CommuteUtils.handleJourneyStart(getContext(), ajs);
                if (iStartJourneyDialog != null) {
                    iStartJourneyDialog.onConfirmClicked("", 3);
                }
                stopProgressDialog();
                dismiss();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof FaxiAPIError) {
                    MessageDialog.buildDialog(mContext, mContext.getString(R.string.Error), Utils.getStringResourceByErrorNumber(mContext, ((FaxiAPIError) error).getErrc()));
                } else {
                    MessageDialog.buildDialog(mContext, mContext.getString(R.string.Error), mContext.getString(R.string.connection_error));
                }
                stopProgressDialog();
            }
        }, 0);
    }

    /**
     * Callback from Utils.prepareDirectionTimeText; only day is read. Day 0 selects to-work and
     * anything else selects home. officeDirection is set here as well, so it is correct even
     * before the spinner listener runs.
     */
    private void setDirectionTimeText(int calculateTimeDifferenceInMinutes, int day, int hour, String time) {
        if (day == 0) {
            spin.setSelection(0);
        } else {
            spin.setSelection(1);
        }
        officeDirection = (day == 0);

    }

    /**
     * Notifies the listener, then clears focus so the focus listener can normalise a blank or
     * partial contribution to "0.00".
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (iStartJourneyDialog != null) {
            iStartJourneyDialog.onDismiss();
        }
        etxContributionValue.clearFocus();
    }

    /**
     * Services state is read from the activity before show and applied to the notification after
     * it; a null activity keeps the previous flags.
     */
    public void showDialog(NavigationActivity activity) {

        if (activity != null) {
            FirebaseScreenHit.trackStartJourneyDialog(activity);
            missingServices = activity.getServicesState();
        }
        show();

        kintoNotificationViewServices.showNotificationMissingServices(missingServices, transportMode);
    }

    /**
     * On each show, the colors are reset and then the contribution row is prepared, which may
     * switch it to the link style. The mode is then synced from the slider, the direction is
     * picked from the current time, and focus is cleared.
     */
    @Override
    public void show() {
        super.show();
        if (iStartJourneyDialog != null) {
            iStartJourneyDialog.onShow();
        }
        prepareEditTextForDefault();
        prepareContributionForDigitalWallet();
        // The slider's current mode takes over from the value read from preferences.
        if (transportMode != transportModeSliderView.getCurrentTransportMode()) {
            transportMode = transportModeSliderView.getCurrentTransportMode();
        }

        transportModeSliderView.setSelectedTransportMode(transportMode);
        Utils.prepareDirectionTimeText(getContext(), Calendar.getInstance(), -1, this::setDirectionTimeText);

        etxContributionValue.clearFocus();
    }

    /**
     * Link style: the overlay is visible, A1 colors are used and the value is forced to "0.00";
     * that setText runs the watcher, which saves "0.00".
     */
    private void prepareEditTextForLinkingVodacom() {
        relativeClickHandler.setVisibility(View.VISIBLE);
        txtContribution.setTextColor(ContextCompat.getColor(mContext, R.color.A1));
        txtContributionCurrency.setTextColor(ContextCompat.getColor(mContext, R.color.A1));
        etxContributionValue.setTextColor(ContextCompat.getColor(mContext, R.color.A1));
        etxContributionValue.setText("0.00");
    }

    /**
     * Hides the overlay and restores the normal colors; the text is left unchanged.
     */
    private void prepareEditTextForDefault() {
        relativeClickHandler.setVisibility(View.GONE);
        txtContribution.setTextColor(ContextCompat.getColor(mContext, R.color.N4));
        txtContributionCurrency.setTextColor(ContextCompat.getColor(mContext, R.color.P2));
        etxContributionValue.setTextColor(ContextCompat.getColor(mContext, R.color.P2));
    }

    /**
     * Lets the host update the missing-service flags while the sheet is open, refreshing both
     * notifications.
     */
    public void showNotification(boolean[] statusMissingServices) {
        missingServices = statusMissingServices;
        kintoNotificationViewServices.showNotificationMissingServices(statusMissingServices, transportMode);
        showTopUpIfNeeded();
    }


    /**
     * Non-cancelable progress dialog; the reference is kept so stopProgressDialog closes the one
     * most recently created.
     */
    private void startProgressDialog() {
        alertDialog = new AlertDialog.Builder(getContext()).create();
        @SuppressLint("InflateParams") View mView = View.inflate(getContext(), R.layout.custom_progress_dialog, null);
        TextView txtLoading = mView.findViewById(R.id.dialog_message);
        txtLoading.setText(getContext().getString(R.string.loading));

        alertDialog.setView(mView);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void stopProgressDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Fade using the shared interpolator and duration; its listener locks mode changes and slider
     * touch from transition start to end.
     */
    private void initTransition() {
        fadeTransition = new Fade();
        fadeTransition.setInterpolator(KintoMotionBezierInterpolator.getInstance().getProductiveInterpolator());
        fadeTransition.setDuration(KintoMotionBezierInterpolator.getInstance().getProductiveInterpolatorDuration());
        fadeTransition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {
                doTransition = false;
                transportModeSliderView.setTouchDisabled(true);
            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                doTransition = true;
                transportModeSliderView.setTouchDisabled(false);
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionPause(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionResume(@NonNull Transition transition) {

            }
        });

    }

    /**
     * Passenger trips log "go", and other modes log "go_work" or "go_home" from the direction; the
     * role comes from the mode, with driver as the default. Example: mode 2 with officeDirection
     * false logs trip "go_home" with role "journey-info-walker".
     */
    private void trackEventForStartJourney() {
        String trip;
        String role;
        if (transportMode == 1) {
            trip = "go";
        } else {
            trip = officeDirection ? "go_work" : "go_home";
        }
        switch (transportMode) {
            case 1:
                role = "passenger";
                break;
            case 2:
                role = "walker";
                break;
            case 3:
                role = "cyclist";
                break;
            default:
                role = "driver";
                break;
        }

        Bundle params = new Bundle();
        params.putString("role", "journey-info-" + role);
        FirebaseEvents.trackStartAbortJourneyEventGenerated(trip, params);
    }

    private void enableGoButton() {

        journeyConfirm.setEnabled(true);
    }

    private void disableGoButton() {

        journeyConfirm.setEnabled(false);
    }

    /**
     * Disables confirm when the services notification is visible, or in driver mode when the
     * contribution exceeds the limit. Example: "150.5" disables it for a driver, while the same
     * text in walker mode enables it if no services notice is shown.
     */
    private void checkContribution() {

        if ((kintoNotificationViewServices.getVisibility() == View.VISIBLE) || (transportMode == 0 && etxContributionValue.getText().toString().length() > 0 && (Double.parseDouble(etxContributionValue.getText().toString()) > MAX_CONTRIBUTION))) {
            disableGoButton();
        } else {
            enableGoButton();
        }
    }

    /**
     * The top-up is shown only in passenger mode, with the wallet enabled, "show_top_up" still
     * true (default true) and no services notification. Otherwise it is hidden, and the holder too
     * if the services view is also gone.
     */
    private void showTopUpIfNeeded() {
        if (kintoNotificationViewServices.getVisibility() != View.VISIBLE && sharedPreferences.getBoolean("show_top_up", true) && transportMode == 1 && ConfigurationUtils.isWalletEnabled()) {
            kintoNotificationViewTopUp.showNotificationTopUp();
        } else {
            kintoNotificationViewTopUp.setVisibility(View.GONE);
            if (kintoNotificationViewServices.getVisibility() == View.GONE) {
                notificationHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offers two actions that are forwarded to the listener: open the sign-up page or add a
     * merchant id.
     */
    public void openVodacomLinkAccountDialog() {
        new KintoNotificationBottomSheetDialog.KintoNotificationBottomSheetDialogBuilder(mContext)
                .setTitle(getContext().getString(R.string.vodacom_link_account_title))
                .setSubtitle(getContext().getString(R.string.vodacom_link_account_subtitle))
                .setActionFirstButton(getContext().getString(R.string.vodacom_sign_up),
                        "vodacom_link_account_title-vodacom_sign_up",
                        true,
                        () -> {
                            if (iStartJourneyDialog != null) {
                                iStartJourneyDialog.openVodacomURL();
                            }
                        }
                )
                .setActionSecondButton(getContext().getString(R.string.link_account),
                        "vodacom_link_account_title-link_account",
                        true,
                        () -> {
                            if (iStartJourneyDialog != null) {
                                iStartJourneyDialog.openAddMerchantID();
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * Hides the keyboard as the notice appears, and asks the host to reopen it when the notice is
     * dismissed.
     */
    public void showContributionTooHighDialog() {
        new KintoNotificationBottomSheetDialog.KintoNotificationBottomSheetDialogBuilder(mContext)
                .setTitle(getContext().getString(R.string.vodacom_contribution_high_title))
                .setSubtitle(getContext().getString(R.string.vodacom_contribution_high_subtitle))
                .setActionFirstButton(getContext().getString(R.string.ok),
                        "vodacom_contribution_high_title-OK",
                        true,
                        () -> {
                        }
                )
                .setOnDismissListener(() -> {
                    if (iStartJourneyDialog != null) {
                        iStartJourneyDialog.openKeyboard();
                    }
                })
                .create()
                .show();

        if (iStartJourneyDialog != null) {
            iStartJourneyDialog.hideKeyboard(etxContributionValue);
        }
    }

    /**
     * Public re-check: if the account is still unlinked the link dialog opens again; otherwise the
     * field goes back to its default style.
     */
    public void checkVodacomAccountLinked() {

        if (ConfigurationUtils.isVodacomEnabled() && !ConfigurationUtils.isVodacomAccountLinked(getContext())) {
            openVodacomLinkAccountDialog();
        } else {
            prepareEditTextForDefault();
        }

    }

    public void hideContributionAndAutoAccept() {
        contributionHolder.setVisibility(View.GONE);
        autoAcceptHolder.setVisibility(View.GONE);
    }

    /**
     * Only the auto-accept row is shown directly; the contribution row's visibility is decided by
     * prepareContributionForDigitalWallet from the wallet flag.
     */
    public void showContributionAndAutoAccept() {
        autoAcceptHolder.setVisibility(View.VISIBLE);
        prepareContributionForDigitalWallet();
    }

    /**
     * With the wallet enabled the row is shown, in link style if the account is unlinked; with the
     * wallet disabled the row is hidden.
     */
    private void prepareContributionForDigitalWallet() {
        if (ConfigurationUtils.isWalletEnabled()) {
            if (ConfigurationUtils.isVodacomEnabled() && !ConfigurationUtils.isVodacomAccountLinked(getContext())) {
                prepareEditTextForLinkingVodacom();
            }
            contributionHolder.setVisibility(View.VISIBLE);
        } else {
            contributionHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the text the field would hold after an edit, strips it and parses it. Following the
     * InputFilter contract, it returns "" to drop the edit or null to accept it unchanged.
     */
    public static class DigitsInputFilter implements InputFilter {
        @NonNull
        private final String DOT = ".";
        private int mMaxIntegerDigitsLength;
        private int mMaxDigitsAfterLength;
        private double mMax;

        DigitsInputFilter(int maxIntegerDigitsLength, int maxDigitsAfterLength, double max) {
            this.mMaxIntegerDigitsLength = maxIntegerDigitsLength;
            this.mMaxDigitsAfterLength = maxDigitsAfterLength;
            this.mMax = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String allText = getAllText(source, dest, dstart, dend);
            String text = getOnlyDigitsPart(allText);
            // When the field is currently empty, getAllText returns "", so the first input is
            // accepted without any checks.
            if (allText.isEmpty()) {
                return null;
            }
            double d;
            try {
                // Text that still fails to parse, such as "1.2.3", rejects the edit.
                d = Double.parseDouble(text);
            } catch (NumberFormatException ignored) {
                return "";
            }
            return checkMaxValueRule(d, text);
        }

        private CharSequence checkMaxValueRule(double d, String text) {
            if (d > mMax) {
                return "";
            }
            return handleInputRules(text);
        }

        private CharSequence handleInputRules(String text) {
            if (isDecimalDigit(text)) {
                return checkRuleForDecimalDigits(text);
            }
            return checkRuleForIntegerDigits(text.length());
        }

        private boolean isDecimalDigit(String text) {
            return text.contains(DOT);
        }

        private CharSequence checkRuleForDecimalDigits(String text) {
            // The substring starts at the dot and stops before the last character, so its length
            // equals the number of decimals. Examples: "12.345" gives ".34", length 3 > 2,
            // rejected; "12.34" gives ".3", accepted.
            String afterDot = text.substring(text.indexOf(DOT), text.length() - 1);
            if (afterDot.length() > mMaxDigitsAfterLength) {
                return "";
            }
            return null;
        }

        /**
         * Without a dot the whole length counts. Example: "1000" passes the max check (not above
         * 1000) but has 4 > 3 digits, so it is rejected.
         */
        private CharSequence checkRuleForIntegerDigits(int length) {
            if (length > mMaxIntegerDigitsLength) {
                return "";
            }
            return null;
        }

        private String getOnlyDigitsPart(String text) {
            // Removes every character except digits, '.', '?' and '!'.
            return text.replaceAll("[^0-9?!\\.]", "");
        }

        private String getAllText(CharSequence source, Spanned dest, int dstart, int dend) {
            if (!dest.toString().isEmpty()) {
                // The candidate is dest with the range dstart..dend replaced by source; an empty
                // source is a deletion of that range.
                return new StringBuilder(dest).replace(dstart, dend, source.toString()).toString();
            } else {
                return "";
            }
        }
    }
}
