/*
 * Drives the journey screen: on view creation it wires the status view, the people-discovery view,
 * the history and QR scanner bottom sheets and the start-journey dialog to each other and to the
 * host NavigationActivity, then restores the UI to match any running journey. Journey events
 * arrive by two routes, as boolean flags in the fragment arguments handled by readBundle and as
 * local broadcasts handled by two receivers, and both routes call JourneyStatusView methods only
 * while SimplePoCSService.isActive is set. Starting goes from the dialog's confirm callback
 * through startJourney to CommuteUtils; stopping goes through a confirmation dialog to
 * abortJourney. A per-user SharedPreferences flag keeps the tutorial overlay from reappearing once
 * dismissed.
 */
package com.dralevia.faxi.journeys;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.WorkingHoursActivity;
import com.dralevia.faxi.dialogs.StartJourneyDialog;
import com.dralevia.faxi.digitalWallet.DigitalWalletActivity;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.journeys.activeJourney.DiscoveringPeopleView;
import com.dralevia.faxi.journeys.helpers.QRCodeScannerBottomSheet;
import com.dralevia.faxi.journeys.helpers.QrCodeBottomSheet;
import com.dralevia.faxi.journeys.history.JourneyHistoryBottomSheet;
import com.dralevia.faxi.journeys.ui.JourneyBackgroundView;
import com.dralevia.faxi.journeys.ui.JourneyStatusView;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.FaxiWebViewActivity;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.pocs.CommuteUtils;
import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.pocs.SimplePoCSService;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonAlert;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoMotionBezierInterpolator;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoNotificationView;

/**
 * Must be hosted by NavigationActivity: onViewCreated casts getActivity() to it, and most
 * callbacks route screens, notifications and bottom-nav visibility through that activity.
 */
public class Journeys extends Fragment {

    private static final String TAG = "Journeys";

    /**
     * Request codes are passed to the host activity's startActivityForResult, so results come back
     * to NavigationActivity, not to this fragment.
     */
    public static final int TOP_UP_REQUEST = 8246;
    public static final int MERCHANT_ID_REQ_CODE = 6765;
    /**
     * Shared by both working-hours entry points, the background view's click and openWorkingHours.
     */
    public static int HOURS_REQ_CODE = 9137;

    /**
     * Set once in onViewCreated; null when the fragment has no activity, which is why many
     * callbacks check it first.
     */
    private NavigationActivity navigationActivity;
    private JourneyHistoryBottomSheet journeyHistoryBottomSheet;
    private QRCodeScannerBottomSheet qrCodeScannerBottomSheet;
    private StartJourneyDialog startJourneyDialog;

    private JourneyStatusView journeyStatusView;
    private DiscoveringPeopleView discoveringPeopleView;

    private ConstraintLayout journeyTutorial;
    private KintoButtonSecondary tutorialLater;
    private KintoButtonPrimary tutorialOpenWorkingHours;
    private TextView journeysTutorialDescriptionSecond;

    /**
     * True after readBundle was called with no bundle; lets setArguments read a later bundle even
     * while the fragment is added but not visible.
     */
    private boolean shouldReadBundle = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_journeys, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A host of any other type would make this cast throw ClassCastException.
        navigationActivity = (NavigationActivity) getActivity();
        if (navigationActivity != null) {
            FirebaseScreenHit.trackJourneys(navigationActivity);
        }

        initUI(view);

        // Registered here and unregistered in onDestroyView, so both receivers only act while this
        // fragment's view exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("BLUETOOTH_FAILED_BROADCAST");
        filter.addAction("CONNECTION_FAILED_BROADCAST");
        filter.addAction("TIME_OUT_BROADCAST");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(serviceReceiver, filter);

        IntentFilter driverPassengerFilter = new IntentFilter();
        driverPassengerFilter.addAction("NEW_PASSENGER_IN_JOURNEY_NOTIF");
        driverPassengerFilter.addAction("NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF");
        driverPassengerFilter.addAction("DECLINED_TO_JOIN_JOURNEY_NOTIF");
        driverPassengerFilter.addAction("APPROVED_TO_JOIN_JOURNEY_NOTIF");
        driverPassengerFilter.addAction("DRIVER_ABORTED_JOURNEY_NOTIF");
        driverPassengerFilter.addAction("PASSENGER_ABORTED_JOURNEY_NOTIF");
        driverPassengerFilter.addAction("PASSENGER_REMOVED_FROM_JOURNEY_NOTIF");
        // These seven actions mirror the argument flags in readBundle, and each reaches the same
        // JourneyStatusView method by either route.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(driverPassengerFlowReceiver, driverPassengerFilter);

        // Restores the active or idle journey UI from stored state before any pending arguments
        // are handled.
        checkIfJourneyIsRunning();

        // Handles arguments set before the view existed; with none, readBundle sets
        // shouldReadBundle so a later setArguments is still read.
        readBundle(getArguments());

        if (navigationActivity != null) {
            navigationActivity.hideActiveJourneyLabel();
            navigationActivity.checkServices();
        }
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        // Arguments are handled at once if the fragment is added and visible; if added but hidden,
        // only when the last readBundle found no bundle; if not yet added, onViewCreated reads
        // them instead.
        super.setArguments(args);

        if (isAdded() && isVisible()) {
            readBundle(args);
        } else if (isAdded() && shouldReadBundle) {
            readBundle(args);
        }
    }

    /**
     * Only the first true flag in this chain acts, in the order written, so a bundle carrying both
     * approved_to_join and qr_code only sets the driver. After handling, the arguments are cleared
     * so the same event is not replayed.
     */
    private void readBundle(Bundle args) {
        if (args != null) {
            shouldReadBundle = false;
            // The uid, jid and tid strings come from the same bundle; a missing key yields null,
            // which is passed on unchanged.
            if (args.getBoolean("approved_to_join")) {
                if (SimplePoCSService.isActive) {
                    journeyStatusView.setDriver(args.getString("uid"));
                }
            } else if (args.getBoolean("new_passenger_joined")) {
                if (SimplePoCSService.isActive) {
                    journeyStatusView.addPassenger(args.getString("uid"), args.getString("jid"), args.getString("tid"));
                }
            } else if (args.getBoolean("new_passenger_to_approve")) {
                if (SimplePoCSService.isActive) {
                    journeyStatusView.journeyRequestReceived(args.getString("uid"), args.getString("jid"), args.getString("tid"));
                }
            } else if (args.getBoolean("passenger_declined")) {
                if (SimplePoCSService.isActive) {
                    journeyStatusView.prepareForDeclinedRequest(args.getString("uid"), args.getString("jid"));
                }
            } else if (args.getBoolean("user_abort_journey")) {
                if (SimplePoCSService.isActive) {
                    journeyStatusView.prepareForUserAbortJourney(args.getString("uid"), args.getString("jid"), args.getString("tid"), args.getBoolean("isDriver", false));
                }
            } else if (args.getBoolean("passenger_removed")) {
                if (SimplePoCSService.isActive) {
                    journeyStatusView.passengerRemovedFromJourney(args.getString("jid"));
                }
            } else if (args.getBoolean("still_commuting")) {
                if (SimplePoCSService.isActive) {
                    showStillCommutingDialog(getContext());
                }
            } else if (args.getBoolean("qr_code")) {
                // The QR sheet only opens while the verification service runs; otherwise the flag
                // is consumed and ignored.
                if (SimplePoCSService.isActive) {
                    expandQrCodeBottomSheet();
                }
            } else if (args.getBoolean("open_working_hours")) {
                openWorkingHours();
            } else if (args.getBoolean("from_on_boarding")) {
                Context context = getContext();
                User u = UserHelper.getUser();
                if (context != null && u != null) {
                    // The key joins the user id and the suffix, so user id 42 reads
                    // "42show_tutorial"; it defaults to true, so a user who never dismissed the
                    // tutorial sees it.
                    SharedPreferences pref = context.getSharedPreferences("JourneyPref", 0);
                    boolean showTutorial = pref.getBoolean(u.getId() + "show_tutorial", true);
                    if (showTutorial) {
                        // The onboarding variant hides the working-hours button and relabels the
                        // other button, leaving dismissal as the only choice.
                        tutorialOpenWorkingHours.setVisibility(View.GONE);
                        tutorialLater.setText(getString(R.string.onboarding_start));
                        journeysTutorialDescriptionSecond.setText(getString(R.string.journey_tutorial_description_new_user));
                        journeyTutorial.setVisibility(View.VISIBLE);
                    }
                }
            } else if (args.getBoolean("from_open_initial_page")) {
                Context context = getContext();
                User u = UserHelper.getUser();
                if (context != null && u != null) {
                    SharedPreferences pref = context.getSharedPreferences("JourneyPref", 0);
                    boolean showTutorial = pref.getBoolean(u.getId() + "show_tutorial", true);
                    if (showTutorial) {
                        journeysTutorialDescriptionSecond.setText(getString(R.string.journey_tutorial_description));
                        journeyTutorial.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Fragment.setArguments throws IllegalStateException once the fragment's state is
            // saved, and getArguments() can be null; the catch keeps either from escaping. The
            // nested setArguments(null) re-enters readBundle with null when the fragment is
            // visible, which sets shouldReadBundle back to true.
            try {
                getArguments().clear();
                setArguments(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            shouldReadBundle = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registrations in onViewCreated; a receiver left registered would keep
        // calling into views of a destroyed layout.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serviceReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(driverPassengerFlowReceiver);
    }

    /**
     * Looks up every child view and installs every listener; all fields used by the callbacks are
     * assigned here, so it must run before any other method touches them.
     */
    private void initUI(View view) {
        journeyTutorial = view.findViewById(R.id.journey_tutorial);
        TextView journeysTutorialDescriptionFirst = view.findViewById(R.id.journeys_tutorial_description_first);
        journeysTutorialDescriptionSecond = view.findViewById(R.id.journeys_tutorial_description_second);
        Organisation o = UserHelper.getSelectedOrganisation();
        if (o != null) {
            // Fills the {CommunityName} placeholder with the selected organisation's name; with no
            // organisation the layout's own text stays.
            journeysTutorialDescriptionFirst.setText(getString(R.string.journey_tutorial_subtitle).replace("{CommunityName}", o.getName()));
        }
        tutorialLater = view.findViewById(R.id.journeys_tutorial_later);
        // Both tutorial buttons fade the overlay and store the dismissal; only the working-hours
        // button also opens that screen after the fade.
        tutorialLater.setOnClickListener(view1 -> animateTutorialFade(false));
        tutorialOpenWorkingHours = view.findViewById(R.id.journeys_tutorial_open_working_hours);
        tutorialOpenWorkingHours.setOnClickListener(view12 -> animateTutorialFade(true));

        Context context = getContext();

        JourneyBackgroundView journeyBackgroundView = view.findViewById(R.id.journeys_background_view);
        journeyBackgroundView.setJourneyBackgroundViewListener(new JourneyBackgroundView.JourneyBackgroundViewListener() {
            @Override
            public void onPreviousJourneysClick() {
                // The bottom nav is hidden while the history sheet is up; onStateCollapsed and
                // onStateHidden below restore it.
                journeyHistoryBottomSheet.expand(navigationActivity);
                if (navigationActivity != null) {
                    navigationActivity.setBottomNavVisibility(View.GONE);
                }
            }

            @Override
            public void onWorkingHoursClick() {
                // Show working hours screen
                Intent intentR = new Intent(getContext(), WorkingHoursActivity.class);
                intentR.putExtra("hideRegistration", false);
                // Unlike openWorkingHours, this path also applies the slide-in transition.
                navigationActivity.startActivityForResult(intentR, HOURS_REQ_CODE);
                navigationActivity.overridePendingTransition(R.anim.slide_left, R.anim.do_nothing);
            }
        });

        qrCodeScannerBottomSheet = view.findViewById(R.id.journey_qr_code_bottom_sheet);
        qrCodeScannerBottomSheet.setIqrCodeBottomSheet(new QRCodeScannerBottomSheet.IQRCodeBottomSheet() {
            @Override
            public void requestCameraPermission() {
                // Request code 101 goes to the host activity's permission result handling, since
                // the request is made on NavigationActivity.
                ActivityCompat.requestPermissions(navigationActivity, new String[]{Manifest.permission.CAMERA}, 101);
            }

            @Override
            public void onScanResult(ProximityObject proximityObject) {
                // A scanned code is handed to the discovery view, which adds that user to the
                // people found for this journey.
                discoveringPeopleView.addUserFromQrCode(proximityObject);
            }

            @Override
            public void onHidden() {
                if (navigationActivity != null) {
                    navigationActivity.setBottomNavVisibility(View.VISIBLE);
                }
            }
        });

        journeyHistoryBottomSheet = view.findViewById(R.id.journeys_history_bottom_sheet);
        journeyHistoryBottomSheet.setJourneyHistoryBottomSheetInterface(new JourneyHistoryBottomSheet.JourneyHistoryBottomSheetInterface() {
            @Override
            public void onStartJourney() {
                // The history sheet is hidden before the start flow begins in the status view.
                journeyHistoryBottomSheet.hide();
                journeyStatusView.startJourneyCallOnClick();
            }

            @Override
            public void onStateExpanded() {
            }

            @Override
            public void onStateCollapsed() {
                if (navigationActivity != null) {
                    navigationActivity.setBottomNavVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStateHidden() {
                if (navigationActivity != null) {
                    navigationActivity.setBottomNavVisibility(View.VISIBLE);
                }
            }
        });

        discoveringPeopleView = view.findViewById(R.id.journeys_active_journey_view);
        discoveringPeopleView.setDiscoveringPeopleViewInterface(new DiscoveringPeopleView.DiscoveringPeopleViewInterface() {
            @Override
            public void onQrCodeClicked() {
                expandQrCodeBottomSheet();
            }

            @Override
            public void onSetDriverForPassenger(String uid) {
                journeyStatusView.setDriver(uid);
            }

            @Override
            public void onHidePassengerRecycler() {
                journeyStatusView.hidePassengerRecycler();
            }

            @Override
            public boolean checkIsPassengerIsAlreadyAdded(int uid) {
                // Lets the discovery view skip users the status view already lists as passengers.
                return journeyStatusView.checkIfPassengerIsAlreadyAdded(uid);
            }

            @Override
            public void onUpdateTraxID(String traxID) {
                Logger.e(TAG, "traxID : " + traxID);
                // The journey id reported by the discovery view is rebroadcast for other
                // components to pick up.
                Utils.broadcastSendTraxID(getContext(), traxID);
            }
        });

        journeyStatusView = view.findViewById(R.id.journey_status_view);
        journeyStatusView.setJourneyStatusViewListener(new JourneyStatusView.JourneyStatusViewListener() {
            @Override
            public void onJourneyStarted() {
                // The linked-account tutorial opens at most once: when the feature is enabled and
                // the account is not linked, the stored flag is set to false before opening it, so
                // later starts fall through to the start dialog.
                if (ConfigurationUtils.isVodacomEnabled()
                        && !ConfigurationUtils.isVodacomAccountLinked(getContext())
                        && context.getSharedPreferences("Journey_info_shared_prefs", 0).getBoolean("show_vodacome_tutorial", true)) {
                    context.getSharedPreferences("Journey_info_shared_prefs", 0).edit().putBoolean("show_vodacome_tutorial", false).apply();
                    navigationActivity.openVodacomTutorial();
                } else {
                    // show the start journey dialog
                    startJourneyDialog.showDialog(navigationActivity);
                }
            }

            @Override
            public void onJourneyAborted() {
                // context is the one captured when initUI ran, not a fresh getContext() call.
                if (context != null) {
                    showAbortJourneyDialog(context);
                }
            }

            @Override
            public void onShowNewStatusNotification(String pid, String message) {
            }

            @Override
            public void onShowNotificationForUserAdded(boolean isDriver, String pid, String message) {
                // Notifications for a joined user are sent as a broadcast rather than shown by
                // this fragment directly.
                Utils.broadcastUpdateNotificationUserJoined(getContext(), pid, message);
            }

            @Override
            public void onRemoveUserFromDiscoveringView(int uid) {
                discoveringPeopleView.removeUser(uid);
            }

            @Override
            public void onSetUserHasDriver(boolean hasDriver) {
                discoveringPeopleView.setUserHaveDriver(hasDriver);
            }

            @Override
            public void onDeselectUser() {
                discoveringPeopleView.deselectUser();
            }

            @Override
            public void onDriverRemovedPassenger(String message) {

            }

            @Override
            public void onRemovedFromJourney(String message) {

            }

            @Override
            public void onOpenMissingServicesSettings(KintoNotificationView.ServiceNotificationType type) {
                navigationActivity.onOpenMissingServicesSettings(type);
            }
        });

        // Created once per view with initUI's context; its confirm callback is the only path here
        // into startJourney.
        startJourneyDialog = new StartJourneyDialog(context);
        startJourneyDialog.setiStartJourneyDialog(new StartJourneyDialog.IStartJourneyDialog() {
            @Override
            public void openVodacomURL() {
                if (navigationActivity != null) {
                    Intent i = new Intent(context, FaxiWebViewActivity.class);
                    i.putExtra("TITLE", getString(R.string.vodacom_create_an_account));
                    i.putExtra("TYPE", "WebView - Vodacom");
                    // Opens the sign-up page inside the app's own web view screen, not an external
                    // browser.
                    i.putExtra("URL", StaticConstants.vodacom_url);
                    navigationActivity.startActivity(i);
                }
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void openAddMerchantID() {
                if (navigationActivity != null) {
                    navigationActivity.openAddMerchantID(true);
                }
            }

            @Override
            public void onTopUpClicked() {
                if (navigationActivity != null) {
                    // The wallet opens for a top-up; its result goes to the host activity under
                    // TOP_UP_REQUEST.
                    navigationActivity.startActivityForResult(new Intent(getContext(), DigitalWalletActivity.class), TOP_UP_REQUEST);
                }
            }

            @Override
            public void onOpenMissingServicesSettings(KintoNotificationView.ServiceNotificationType type) {
                if (navigationActivity != null) {
                    navigationActivity.onOpenMissingServicesSettings(type);
                }

            }

            @Override
            public void hideKeyboard(EditText editText) {
                Utils.hideKeyboard(navigationActivity, editText);
            }

            @Override
            public void openKeyboard() {
                if (navigationActivity != null) {
                    InputMethodManager imm = (InputMethodManager) navigationActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the soft keyboard to show through the system input method service.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }

            @Override
            public void onConfirmClicked(String traxid, int type) {
                // traxid and type come from the dialog and are passed straight to startJourney as
                // the journey id and transport mode.
                startJourney(traxid, type);
            }
        });
    }

    /**
     * Returns false before initUI has created the dialog.
     */
    public boolean isStartJourneyDialogVisible() {
        if (startJourneyDialog != null) {
            return startJourneyDialog.isShowing();
        }
        return false;
    }

    /**
     * Forwards the boolean flags to the start dialog; it must already exist, so this is only valid
     * after onViewCreated.
     */
    public void updateDialogWithNotification(boolean[] passengerUpdate) {
        startJourneyDialog.showNotification(passengerUpdate);
    }

    /**
     * Same flags as above, shown on the active-journey status view instead of the dialog.
     */
    public void updateActiveJourneyWithNotification(boolean[] passengerUpdate) {
        journeyStatusView.showMissingServicesNotification(passengerUpdate);

    }

    /**
     * Switches the UI to the active state first, stores the selected organisation id, then starts
     * the verification service with the given id and mode.
     */
    private void startJourney(String traxid, int transportMode) {
        updateUIForActiveJourney(transportMode);

        Organisation o = UserHelper.getSelectedOrganisation();
        if (o != null && getContext() != null) {
            // Stored under SHARED_PREF_OID in the journey prefs file, the same file that
            // trackEventForAbortJourney reads the fallback transport mode from.
            getContext().getSharedPreferences("Journey_info_shared_prefs", 0).edit().putInt("SHARED_PREF_OID", o.getId()).apply();
        }

        CommuteUtils.startSimpleVerificationService(getContext(), traxid, transportMode);
    }

    /**
     * Tracking runs before CommuteUtils.abortJourney, so the role is derived from journey state as
     * it is before the abort call; the UI is reset last.
     */
    private void abortJourney() {
        trackEventForAbortJourney();
        CommuteUtils.abortJourney(getContext(), "BUTTON-ABORT");
        updateUIWhenJourneyEnds();
    }

    /**
     * Three cases: a stored running journey, the service running without one, or neither. Only the
     * first can end a journey here.
     */
    private void checkIfJourneyIsRunning() {
        ActiveJourney activeJourney = UserHelper.getRunningJourney();
        // If activeJourney parameter is not empty or null, then a journey is active;
        if (activeJourney != null) {
            int transportMode = activeJourney.getType();
            Logger.debug(TAG, "activeJourney != null && type : " + transportMode);

            // A journey is resumed only while its estimated arrival is still in the future; an
            // arrival of 1000 ms against a current time of 2000 ms falls to the else branch and
            // aborts it.
            if (activeJourney.getEstimatedArrival() > System.currentTimeMillis()) {
                CommuteUtils.startSimpleVerificationService(getContext(), String.valueOf(activeJourney.getTraxid()), transportMode);
                // The service starts at once, while the UI switch and discovery reset are posted
                // to run 500 ms later on the current thread's looper.
                new Handler().postDelayed(() -> {
                    updateUIForActiveJourney(transportMode);
                    // Modes 0 and 1, labelled driver and passenger by trackEventForAbortJourney,
                    // also reset people discovery; walking and cycling modes do not.
                    if (transportMode == 0 || transportMode == 1) {
                        Utils.broadcastResetSearchDiscovery(getContext());
                    }
                    Logger.debug(TAG, " CommuteUtils.startSimpleVerificationService && Utils.broadcastResetSearchDiscovery(getContext())");
                }, 500);
                // show UI for running journey
            } else {
                // finish journey
                Logger.debug(TAG, "Terminating active journey. Outside of active window.");
                // Goes through abortJourney, so an expired journey is tracked and its UI reset
                // just as a button abort would be.
                abortJourney();
            }

        } else if (SimplePoCSService.isActive) {
            // If a journey is not active, but simpleVerificationService is.
            // Reset UI state to active journey
            Logger.debug(TAG, "SimplePoCSService is running, reset UI.");
            new Handler().postDelayed(() -> {
                // With no stored journey to read a mode from, the UI is restored with mode 1.
                updateUIForActiveJourney(1);
                Utils.broadcastResetSearchDiscovery(getContext());
            }, 500);
        } else {
            // No active journey && simpleVerificationService is not active;
            // reset UI to start journey
            Logger.debug("No active journey nor service is running");
            // No service call is made; only the UI is put into the idle state.
            updateUIWhenJourneyEnds();
        }
    }

    /**
     * Both views receive the same transport mode, so the status view and discovery view stay in
     * step.
     */
    public void updateUIForActiveJourney(int transportMode) {
        Logger.debug(TAG, "showActiveJourneyView()");
        journeyStatusView.updateJourneyStatus(true, transportMode);
        discoveringPeopleView.show(transportMode);
    }

    public void updateUIWhenJourneyEnds() {
        Logger.debug(TAG, "updateUIWhenJourneyEnds()");
        // Mode -1 marks no journey; the status view switches at once.
        journeyStatusView.updateJourneyStatus(false, -1);
        // The discovery view is hidden only after the interpolator's productive duration has
        // elapsed, not immediately.
        new Handler().postDelayed(() -> {
            discoveringPeopleView.hide();
        }, KintoMotionBezierInterpolator.getInstance().getProductiveInterpolatorDuration());
        // Calls navigationActivity without a null check, unlike most callbacks here.
        navigationActivity.hideNotificationView();
    }

    /**
     * Used as the test for whether the active-journey layout is on screen; false before initUI
     * assigns the view.
     */
    public boolean isActiveJourneyVisible() {
        return discoveringPeopleView != null && discoveringPeopleView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Each time the fragment is shown again, the activity's active-journey label is hidden,
        // matching the end of onViewCreated.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (navigationActivity != null) {
                navigationActivity.hideActiveJourneyLabel();
            }
        }
    }

    /**
     * Connection and Bluetooth failures become two-action notifications on the host activity; a
     * timeout asks the user whether they are still commuting.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("CONNECTION_FAILED_BROADCAST".equals(intent.getAction())) {
                // The integers 3 and 4 select which notification the activity shows.
                navigationActivity.showNotificationWithTwoActions(3);
            } else if ("BLUETOOTH_FAILED_BROADCAST".equals(intent.getAction())) {
                navigationActivity.showNotificationWithTwoActions(4);
            } else if ("TIME_OUT_BROADCAST".equals(intent.getAction())) {
                // Shown regardless of SimplePoCSService.isActive, unlike the still_commuting
                // argument flag, which checks it.
                showStillCommutingDialog(getContext());
            }
        }
    };

    /**
     * Each action reads its extras and calls the same JourneyStatusView method as the matching
     * flag in readBundle; every branch does nothing while the service is inactive.
     */
    private BroadcastReceiver driverPassengerFlowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF".equals(intent.getAction())) {
                Logger.e(TAG, "BroadcastReceived : NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF");
                String uid = intent.getStringExtra("uid");
                String jid = intent.getStringExtra("jid");
                String tid = intent.getStringExtra("tid");
                if (SimplePoCSService.isActive) {
                    journeyStatusView.journeyRequestReceived(uid, jid, tid);
                }
            } else if ("APPROVED_TO_JOIN_JOURNEY_NOTIF".equals(intent.getAction())) {
                String uid = intent.getStringExtra("uid");
                if (SimplePoCSService.isActive) {
                    journeyStatusView.setDriver(uid);
                }
            } else if ("NEW_PASSENGER_IN_JOURNEY_NOTIF".equals(intent.getAction())) {
                String uid = intent.getStringExtra("uid");
                String jid = intent.getStringExtra("jid");
                String tid = intent.getStringExtra("tid");

                if (SimplePoCSService.isActive) {
                    journeyStatusView.addPassenger(uid, jid, tid);
                }
            } else if ("DECLINED_TO_JOIN_JOURNEY_NOTIF".equals(intent.getAction())) {
                if (SimplePoCSService.isActive) {
                    String uid = intent.getStringExtra("uid");
                    String jid = intent.getStringExtra("jid");
                    journeyStatusView.prepareForDeclinedRequest(uid, jid);
                }
            } else if ("DRIVER_ABORTED_JOURNEY_NOTIF".equals(intent.getAction())
                    || "PASSENGER_ABORTED_JOURNEY_NOTIF".equals(intent.getAction())) {
                if (SimplePoCSService.isActive) {
                    String uid = intent.getStringExtra("uid");
                    String jid = intent.getStringExtra("jid");
                    String tid = intent.getStringExtra("tid");
                    boolean isDriver = intent.getBooleanExtra("isDriver", false);
                    journeyStatusView.prepareForUserAbortJourney(uid, jid, tid, isDriver);
                }
            } else if ("PASSENGER_REMOVED_FROM_JOURNEY_NOTIF".equals(intent.getAction())) {
                if (SimplePoCSService.isActive) {
                    String jid = intent.getStringExtra("jid");
                    journeyStatusView.passengerRemovedFromJourney(jid);
                }
            }
        }
    };

    /**
     * Both camera calls only act while the scanner sheet is expanded, so a collapsed or hidden
     * sheet never starts the camera.
     */
    public void stopCamera() {
        if (isQRCodeExpanded()) {
            qrCodeScannerBottomSheet.stopCamera();
        }
    }

    public void startCamera() {
        if (isQRCodeExpanded()) {
            qrCodeScannerBottomSheet.startCamera();
        }
    }

    public void hideQRCodeView() {
        // Hiding the scanner fires its onHidden callback set in initUI, which restores the bottom
        // nav.
        qrCodeScannerBottomSheet.hide();
    }

    public boolean isQRCodeExpanded() {
        // Only STATE_EXPANDED counts; collapsed, dragging, settling or hidden all return false.
        return qrCodeScannerBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * A driver gets a new QrCodeBottomSheet dialog on each call; anyone else gets the in-layout
     * scanner sheet, with the bottom nav hidden until the sheet reports onHidden.
     */
    public void expandQrCodeBottomSheet() {
        if(discoveringPeopleView.isDriver()) {
            new QrCodeBottomSheet(getContext()).showDialog(navigationActivity);
        } else {
            qrCodeScannerBottomSheet.expand(navigationActivity);
            if (navigationActivity != null) {
                navigationActivity.setBottomNavVisibility(View.GONE);
            }
        }
    }

    public void checkBalance() {
        // Delegates to the status view, which does the balance check.
        journeyStatusView.checkBalance();
    }

    /**
     * The dialog cannot be cancelled by back or outside touch, so the user must pick stop or
     * cancel; stop runs abortJourney and cancel does nothing.
     */
    private void showAbortJourneyDialog(Context context) {
        Journeys journeys = this;
        new KintoDialog.KintoDialogBuilder(context)
                .setTitle(getString(R.string.abort_journey_tittle))
                .setMessage(getString(R.string.abort_journey_description))
                .setPositiveButton(getString(R.string.stop_journey), "abort_journey_dialog_abort", journeys::abortJourney)
                .setPositiveBG(KintoButtonAlert.ButtonType.ALERT_1)
                .setNegativeButton(getString(R.string.Cancel), "abort_journey_dialog_cancel", () -> {
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Also not cancellable: yes resets people discovery so searching continues, and the other
     * button ends the journey through abortJourney.
     */
    private void showStillCommutingDialog(Context context) {
        Journeys journeys = this;
        new KintoDialog.KintoDialogBuilder(context)
                .setTitle(getString(R.string.commuting_title))
                .setMessage(getString(R.string.commuting_description))
                .setPositiveButton(getString(R.string.yes), "still_commuting_dialog_yes", () -> {
                    Utils.broadcastResetSearchDiscovery(getContext());
                })
                .setNegativeButton(getString(R.string.abort_journey), "still_commuting_dialog_abort", journeys::abortJourney)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Opens the same screen as onWorkingHoursClick but without the slide transition; used by the
     * open_working_hours flag and the tutorial.
     */
    public void openWorkingHours() {
        // Show working hours screen
        Intent intentR = new Intent(getContext(), WorkingHoursActivity.class);
        intentR.putExtra("hideRegistration", false);
        navigationActivity.startActivityForResult(intentR, HOURS_REQ_CODE);
    }

    /**
     * The dismissal flag is written before the fade starts, so the tutorial stays hidden next time
     * even if the animation is cut short. The key follows the "<user id>show_tutorial" pattern
     * read in readBundle.
     */
    private void animateTutorialFade(boolean openWorkingHours) {
        Context c = getContext();
        User u = UserHelper.getUser();
        if (c != null && u != null) {
            c.getSharedPreferences("JourneyPref", 0).edit().putBoolean(u.getId() + "show_tutorial", false).apply();
        }

        // Fades to zero alpha over 600 ms, then sets the overlay to GONE so it no longer takes
        // touches, and only then opens working hours if asked.
        journeyTutorial.animate()
                .alpha(0f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        journeyTutorial.setVisibility(View.GONE);
                        if (openWorkingHours) {
                            openWorkingHours();
                        }
                    }
                });
    }

    /**
     * Reads the mode from prefs with default 0, then prefers the running journey's type when one
     * exists.
     */
    private void trackEventForAbortJourney() {
        int transportMode = getContext().getSharedPreferences("Journey_info_shared_prefs", 0).getInt("SHARED_PREF_TRANSPORT_MODE", 0);
        ActiveJourney activeJourney = UserHelper.getRunningJourney();
        if (activeJourney != null) {
            transportMode = activeJourney.getType();
        }

        String role;
        // Mode 1 maps to passenger, 2 to walker, 3 to cyclist, and anything else, including the
        // default 0 and -1, to driver; mode 3 produces the role "journey-info-cyclist".
        if (transportMode == 1) {
            role = "passenger";
        } else if (transportMode == 2) {
            role = "walker";
        } else if (transportMode == 3) {
            role = "cyclist";
        } else {
            role = "driver";
        }

        Bundle b = new Bundle();
        b.putString("role", "journey-info-" + role);
        // The event is logged under the name "stop_journey" with that role bundle.
        FirebaseEvents.trackStartAbortJourneyEventGenerated("stop_journey", b);
    }

    public void checkVodacomAccountLinked() {
        // Delegates to the start dialog; like updateDialogWithNotification it is only valid after
        // initUI has created the dialog.
        startJourneyDialog.checkVodacomAccountLinked();
    }
}
