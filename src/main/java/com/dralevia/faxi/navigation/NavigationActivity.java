/*
 * Hosts the app's five main screens (discovery map, journeys, messages, account and offers) as
 * fragments in one container, switching between them by hiding and showing them rather than
 * replacing them. The bottom navigation bar, notification parser callbacks, broadcast receivers
 * and activity results all funnel into replaceFragment or replaceFragmentWithBundle, which share
 * the activeFragment field and the five fragment fields. Receivers for Bluetooth, location mode
 * and mobile data changes call checkStatus, which recomputes the service flags and pushes them
 * into the journeys fragment once it is attached. Organisation selection, the join-a-community
 * flow started from a fastcode, and sign-out all go through network callbacks that update the
 * shared user state in UserHelper before touching the fragments.
 */
package com.dralevia.faxi.navigation;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.instabug.library.Instabug;
import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.AccountFragment;
import com.dralevia.faxi.account.consents.ConsentActivity;
import com.dralevia.faxi.account.consents.ConsentField;
import com.dralevia.faxi.backgroundSync.AccountUtils;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.dialogs.TacPrivacyDialog;
import com.dralevia.faxi.discoveryMap.DiscoveryMapV2;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.fcm.DeviceRegistration;
import com.dralevia.faxi.geofence.GeofenceController;
import com.dralevia.faxi.journeys.Journeys;
import com.dralevia.faxi.journeys.helpers.JourneyValidatedBottomSheet;
import com.dralevia.faxi.journeys.helpers.NotificationView;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.messaging.ConversationActivity;
import com.dralevia.faxi.messaging.MessagesFragment;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.ConversationsHolder;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Place;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.bottomSheets.CommunityDetailsBottomSheet;
import com.dralevia.faxi.navigation.bottomSheets.JoinCommunityBottomSheet;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.net.responses.OrganisationResponse;
import com.dralevia.faxi.onboarding.OnboardingV2;
import com.dralevia.faxi.pocs.CommuteUtils;
import com.dralevia.faxi.scheduler.Scheduler;
import com.dralevia.faxi.tickets.TicketsActivity;
import com.dralevia.faxi.utils.Constants;
import com.dralevia.faxi.utils.DeviceUtils;
import com.dralevia.faxi.utils.FaxiAnimationUtils;
import com.dralevia.faxi.utils.FaxiEncryptedSharedPreferences;
import com.dralevia.faxi.utils.NotificationParser;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.ConsentBottomSheet;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoBottomNav;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoNotificationView;
import com.dralevia.faxi.vodacom.AddMerchantID;
import com.dralevia.faxi.vodacom.VodacomEncryptedSharedPreferences;
import com.dralevia.faxi.vodacom.VodacomIntroductionTutorial;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationActivity extends LokaliseActivity {

    private static final String TAG = "NavigationActivity";
    /**
     * One manager drives every fragment transaction here, and each tab fragment is added to
     * R.id.container under a fixed tag ("DISCOVERYMAP", "CARPOOLSCHEDULE", "MESSAGES",
     * "USERPROFILE", "FAXIOFFERS"). replaceFragment looks fragments up by those tags, so a tag
     * must always be paired with the same field.
     */
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * The fragment currently shown in the container. It is null before the first tab is opened and
     * again after removeAllFragments. replaceFragment hides it before showing the next one, and
     * onSaveInstanceState maps its type back to a tag.
     */
    private Fragment activeFragment;
    private KintoBottomNav kintoBottomNav;
    private NotificationView notificationView;
    private TacPrivacyDialog tacPrivacyDialog;
    private JourneyValidatedBottomSheet journeyValidatedBottomSheet;
    private ConsentBottomSheet consentBottomSheet;
    private JoinCommunityBottomSheet joinCommunityBottomSheet;
    private CommunityDetailsBottomSheet communityDetailsBottomSheet;

    /**
     * Set only by checkServices and read inverted by getServicesState. They start as false, so
     * getServicesState reports all three services as missing until checkServices has run at least
     * once.
     */
    private boolean enabledLocation, enabledData, enabledBluetooth;
    /**
     * Built in onCreate and unregistered in onDestroy. serviceReceiver and ticketReceiver are
     * registered through LocalBroadcastManager, so they must be unregistered through it as well,
     * while newMessageReceiver uses the activity's own registerReceiver.
     */
    private BroadcastReceiver newMessageReceiver, serviceReceiver, ticketReceiver;
    /**
     * Kept as fields so the builders can skip creating a second copy while one is showing, and so
     * onDestroy can cancel any that are still open.
     */
    private KintoDialog rateDialog, signOutDialog, carparkTicketDialog;
    private  VodacomIntroductionTutorial vodacomIntroductionTutorial;

    /**
     * Default instances for the five tabs. onCreate swaps each one for a fragment restored by the
     * manager under the same tag, and removeAllFragments replaces all of them with new instances
     * on sign-out.
     */
    private Fragment mapFragment = new DiscoveryMapV2();
    private Fragment journeysFragment = new Journeys();
    private Fragment messagesFragment = new MessagesFragment();
    private Fragment accountFragment = new AccountFragment();
    private Fragment offersFragment = new FaxiOffersFragment();


    /**
     * Request codes matched in onActivityResult. Other codes arriving there (the update flow's
     * 6666, 55, 88, 888, 66, 1 and the Journeys codes) are literals or come from other classes.
     */
    private static final int CONVERSATION_REQ_CODE = 555;
    private static final int ONBOARDING_REQ_CODE = 662;
    public static final  int SELECTOR_ACTIVITY_REQUEST = 735;

    /**
     * Passed to startResolutionForResult in askToTurnOnTheLocation as the request code for the
     * system location-settings dialog.
     */
    private static final int REQUEST_SHOW_SETTINGS_GPS = 104;
    private NotificationParser mNotificationParser;

    public void hideNotificationView () {
        notificationView.hideNotificationView();
    }

    public void showNotificationWithOneAction(int type, String description, String actionButtonTitle, String analyticsLabel) {
        notificationView.showNotificationWithOneAction(type, description, actionButtonTitle, analyticsLabel);
    }

    public void showNotificationWithTwoActions(int type) {
        notificationView.showNotificationWithTwoActions(type);
    }

    /**
     * Hides the banner only when it is visible and shows the given error type, so a banner of a
     * different type that replaced it is left in place.
     */
    public void hideErrorNotification(int type) {
        if(notificationView.getVisibility() == View.VISIBLE && notificationView.getErrorType() == type) {
            notificationView.hideNotificationView();
        }
    }

    /**
     * Unlike hideErrorNotification, this tolerates a null notificationView, so it returns false
     * instead of throwing when it is called before initNotificationView has run.
     */
    public boolean checkErrorNotificationVisibility(int type) {
        return notificationView != null && notificationView.getVisibility() == View.VISIBLE && notificationView.getErrorType() == type;
    }

    public int getBottomNavHeight() {
        return kintoBottomNav.getBottomNavHeight();
    }

    /**
     * Each service type first checks its permission. Without that permission it asks for
     * permissions instead of opening settings. LOCATION goes through the in-app location-settings
     * dialog rather than a settings page, and DATA opens the roaming settings with no permission
     * check.
     */
    public void onOpenMissingServicesSettings(KintoNotificationView.ServiceNotificationType type) {
        switch (type) {
            case GENERAL:
                if (DeviceUtils.checkPermissions(this)) {
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(settingsIntent);
                } else {
                    DeviceUtils.askForPermissions(this);
                }
                break;
            case LOCATION:
                if(DeviceUtils.checkPermissions(this)) {
                    askToTurnOnTheLocation();
                } else {
                    DeviceUtils.askForPermissions(this);
                }
                break;
            case BLUETOOTH:
                if(DeviceUtils.checkBluetoothPermission(this)) {
                    Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(bluetoothIntent);
                } else {
                    DeviceUtils.askForPermissions(this);
                }
                break;
            case DATA:
                Intent dataRoamingIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                startActivity(dataRoamingIntent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView, so the layout is
        // inflated with AppTheme.
        setTheme(R.style.AppTheme);

        // After recreation the fragment manager brings back previously added fragments under their
        // tags. Reusing them keeps a second copy of the same tab from being added to the
        // container. This must run before anything calls replaceFragment.
        mapFragment = restoredOr("DISCOVERYMAP", mapFragment);
        journeysFragment = restoredOr("CARPOOLSCHEDULE", journeysFragment);
        messagesFragment = restoredOr("MESSAGES", messagesFragment);
        accountFragment = restoredOr("USERPROFILE", accountFragment);
        offersFragment = restoredOr("FAXIOFFERS", offersFragment);

        setContentView(R.layout.activity_bottom_navigation);

        // The three receivers are registered on the activity and paired with unregisterReceiver
        // calls in onDestroy. Bluetooth and location-mode changes both lead to checkStatus, and
        // the working-hours action shows the two-action banner.
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter locationFilter  = new IntentFilter("android.location.MODE_CHANGED");
        IntentFilter workingHoursFilter = new IntentFilter("WORKING_HOURS_ACTION");

        registerReceiver(bluetoothReceiver, bluetoothFilter);
        registerReceiver(locationReceiver, locationFilter);
        registerReceiver(workingHoursReceiver, workingHoursFilter);

        // The mobile-data observer is only registered on single-SIM devices. checkServices
        // likewise treats data as enabled on dual-SIM devices without reading it.
        if (!DeviceUtils.isDualSim(NavigationActivity.this)) {
            Uri mobileData = Settings.Global.getUriFor("mobile_data");
            getContentResolver().registerContentObserver(mobileData, true, mObserver);
        }

        // The bottom nav and notification parser must exist before the launch intent is handed to
        // the parser below, because the parser's callbacks call replaceFragment and
        // kintoBottomNav.navItemTapped.
        initBottomNavView();
        initNotificationParser();
        initNotificationView();

        // Launch-intent notifications and deep links are processed only when the Play services
        // check passes.
        if (Utils.checkPlayServices(this)) {
            mNotificationParser.handleAPPOPAndDeepLinkingNotifications(getIntent(), this);
        }

        // The rating prompt counter and the storage permission check only run for a signed-in
        // user.
        if (UserHelper.getUser() != null) {
            checkAppRate();
            DeviceUtils.checkStoragePermission(this);
        }

        Logger.info(TAG, StaticConstants.getUserAgentString());

        // When the messages tab is attached, the new message is handed to it directly. Otherwise
        // only the unread state is refreshed through checkForUnreadMessages, which updates the
        // badges on success.
        newMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (messagesFragment != null && messagesFragment.isAdded()) {
                    ((MessagesFragment) messagesFragment).handleNewMessageReceived(intent);
                } else {
                    checkForUnreadMessages();
                }

            }
        };

        // SERVICE_STARTED_BROADCAST switches the journeys tab into active-journey mode unless it
        // already shows it, and puts the active-journey label on the nav bar when that tab is not
        // on screen. SERVICE_ENDED_BROADCAST resets the tab if it is attached and always removes
        // the label.
        serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                Logger.e(TAG, "onReceive " + intent.getAction());

                // The transportMode extra defaults to 0 when the broadcast carries none.
                if ("SERVICE_STARTED_BROADCAST".equals(intent.getAction())) {
                    if(journeysFragment.isAdded() && !((Journeys) journeysFragment).isActiveJourneyVisible()) {
                        ((Journeys) journeysFragment).updateUIForActiveJourney(intent.getIntExtra("transportMode", 0));
                    }
                    if(!journeysFragment.isVisible()) {
                        kintoBottomNav.showActiveJourneyLabel();
                    }
                } else if ("SERVICE_ENDED_BROADCAST".equals(intent.getAction())) {
                    Logger.debug(TAG, "Trying to handle STOP journey");
                    if(journeysFragment.isAdded()) {
                        Logger.debug(TAG, "JourneyFragment is added!");
                        ((Journeys) journeysFragment).updateUIWhenJourneyEnds();
                    } else {
                        Logger.debug(TAG, "JourneyFragment is not added!!!");
                    }
                    kintoBottomNav.hideActiveJourneyLabel();
                }
            }
        };

        ticketReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if ("TICKET_INTENT".equals(intent.getAction())) {
                    showJourneyValidated(intent);
                }
            }
        };

        // New-message broadcasts use the activity's registerReceiver rather than
        // LocalBroadcastManager, so they must be unregistered the same way in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralevia.faxi.FcmService.MSG_ACTION");
        registerReceiver(newMessageReceiver, intentFilter);

        IntentFilter serviceFilter = new IntentFilter();
        serviceFilter.addAction("SERVICE_STARTED_BROADCAST");
        serviceFilter.addAction("SERVICE_ENDED_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, serviceFilter);

        IntentFilter ticketFilter = new IntentFilter("TICKET_INTENT");
        LocalBroadcastManager.getInstance(this).registerReceiver(ticketReceiver, ticketFilter);

        // Covers a ticket intent that launched the activity. onNewIntent handles the same action
        // when it arrives while the activity already exists.
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null && intent.getAction().equals("TICKET_INTENT")) {
            showJourneyValidated(intent);
        }

        vodacomIntroductionTutorial = findViewById(R.id.vodacom_introduction_tutorial);
        // Creating an account opens the in-app web view on the configured URL. Linking an account
        // opens the merchant-ID screen with its forms shown, and the result comes back under
        // Journeys.MERCHANT_ID_REQ_CODE.
        vodacomIntroductionTutorial.setVodacomIntroductionTutorialInterface(new VodacomIntroductionTutorial.VodacomIntroductionTutorialInterface() {
            @Override
            public void onCreateAccountClicked() {
                Intent intent = new Intent(NavigationActivity.this, FaxiWebViewActivity.class);
                intent.putExtra("TITLE", getString(R.string.vodacom_create_an_account));
                intent.putExtra("TYPE", "WebView - Vodacom");
                intent.putExtra("URL", StaticConstants.vodacom_url);
                startActivity(intent);
            }

            @Override
            public void onLinkAccountClicked() {
                openAddMerchantID(true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sync account and the pending-upload check both assume a signed-in user, so they are
        // skipped when UserHelper has none.
        if(UserHelper.getUser() != null) {
            AccountUtils.CreateSyncAccount(this);
            CommuteUtils.checkUnsentTrax(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The "playservices" preference defaults to true. When it has been stored as false, Play
        // services are checked again on every resume.
        Boolean playservices = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("playservices", true);

        if (!playservices) {
            Utils.checkPlayServices(this);
        }

        // The update check and badge refresh run on every resume. The journeys camera is started
        // here and stopped in onPause, so the two calls stay paired with the activity's
        // visibility.
        checkForNewVersion();
        checkBadges();
        if(journeysFragment != null && journeysFragment.isAdded()) {
            ((Journeys)journeysFragment).startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(journeysFragment != null && journeysFragment.isAdded()) {
            ((Journeys)journeysFragment).stopCamera();
        }
    }

    /**
     * Returns the fragment the manager already holds under the tag, or the given fallback when
     * there is none. For example, after a recreate with the map added, "DISCOVERYMAP" yields the
     * restored map instead of the new DiscoveryMapV2 built at field initialisation.
     */
    private Fragment restoredOr(String tag, Fragment fallback) {
        Fragment restored = fragmentManager.findFragmentByTag(tag);
        return restored != null ? restored : fallback;
    }

    /**
     * Unlike onCreate, this hands an intent to the notification parser only when it carries a data
     * URI. A ticket action is handled in either case.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "onNewIntent, Intent action: " + intent.getAction());
        if (intent.getAction() != null && intent.getAction().equals("TICKET_INTENT")) {
            showJourneyValidated(intent);
        }
        if (intent.getData() != null) {
            mNotificationParser.handleAPPOPAndDeepLinkingNotifications(intent, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are cancelled so they do not outlive the activity's window.
        // consentBottomSheet is nulled so the late consent callback in getSpecificConsent skips
        // showing it.
        super.onDestroy();
        Logger.e(TAG, "onDestroy");
        consentBottomSheet = null;
        if (carparkTicketDialog != null && carparkTicketDialog.isShowing()) {
            carparkTicketDialog.cancel();
        }
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.cancel();
        }
        if (signOutDialog != null && signOutDialog.isShowing()) {
            signOutDialog.cancel();
        }

        // Undoes every registration made in onCreate. The mobile-data observer is unregistered
        // unconditionally, including on dual-SIM devices where it was never registered.
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(locationReceiver);
        unregisterReceiver(newMessageReceiver);
        unregisterReceiver(workingHoursReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ticketReceiver);
        getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Back presses are consumed in priority order: web history inside the visible offers tab, then
     * an expanded QR code view, then an expanded map bottom sheet. Only when none apply does
     * finishAffinity close this activity and those below it in the task.
     */
    @Override
    public void onBackPressed() {
        if(offersFragment.isAdded() && !offersFragment.isHidden() && ((FaxiOffersFragment)offersFragment).canGoBack()) {
            ((FaxiOffersFragment)offersFragment).goBack();
        } else if (((Journeys)journeysFragment).isQRCodeExpanded()) {
            ((Journeys)journeysFragment).hideQRCodeView();
        } else if(((DiscoveryMapV2) mapFragment).isBottomSheetExpanded()) {
            ((DiscoveryMapV2) mapFragment).hideBottomSheet();
        } else {
            finishAffinity();
        }
    }

    /**
     * Recreates the activity when the configuration changes.
     *
     * All fragments are removed first; recreate is called once the transaction has been committed with commitNow().
     * On SDK 23+ the status bar icon colour is also updated for the current day/night mode.
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Remove all fragments from fragment manager
        // use runOnCommit to recreate activity after all fragments are removed
        fragmentManager.beginTransaction()
                .remove(journeysFragment)
                .remove(mapFragment)
                .remove(messagesFragment)
                .remove(accountFragment)
                .remove(offersFragment)
                .runOnCommit(this::recreate)
                .commitNow();

        // Update status bar icons color
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && Constants.IS_DARK_MODE_ENABLED) {
            // Only update status bar icons for SDK 23+ and if dark theme is supported
            Logger.debug(TAG, "Update statusbar mode!");
            if (!DeviceUtils.isDarkModeEnabled(this)) {
                // In day mode: status bar has light background, make the icons dark
                View decor = getWindow().getDecorView();
                // OR-ing in SYSTEM_UI_FLAG_LIGHT_STATUS_BAR sets that one bit and keeps the other
                // system UI flags as they were.
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // In night mode: status bar has dark background, make the icons bright
                View decor = getWindow().getDecorView();
                // AND-ing with the complement clears only the light-status-bar bit and leaves the
                // other flags untouched.
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * Saves the tag of the visible tab so that onRestoreInstanceState can reopen it. For example,
     * with the messages tab active, "MESSAGES" is stored and the third nav item is selected again
     * on restore. Nothing is saved when no tab has been opened.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if(activeFragment != null) {
            if (activeFragment instanceof Journeys) {
                outState.putString("fragmentTag", "CARPOOLSCHEDULE");
            }
            if (activeFragment instanceof DiscoveryMapV2) {
                outState.putString("fragmentTag", "DISCOVERYMAP");
            }
            if (activeFragment instanceof MessagesFragment) {
                outState.putString("fragmentTag", "MESSAGES");
            }
            if (activeFragment instanceof AccountFragment) {
                outState.putString("fragmentTag", "USERPROFILE");
            }
            if (activeFragment instanceof FaxiOffersFragment) {
                outState.putString("fragmentTag", "FAXIOFFERS");
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Because containsKey is checked first, the "MESSAGES" default applies only if the stored
        // value itself is null.
        if (savedInstanceState.containsKey("fragmentTag")) {
            replaceFragmentWithBundle(savedInstanceState.getString("fragmentTag", "MESSAGES"), null);
        }
    }

    /**
     * route the user to the correct page depending on the scenario
     */
    public void openInitialPage(){

        // A stored fastcode is discarded on every entry. Without a user or any organisations the
        // user goes to onboarding, and so does a user whose getEmailv value is anything other than
        // "Y".
        SharedPreferences welcomePrefs = getSharedPreferences(StaticConstants.Welcome_Prefs, 0);

        if (welcomePrefs.contains("fastcode")) {
            welcomePrefs.edit().remove("fastcode").apply();
        }

        if (UserHelper.getUser() == null || UserHelper.getOrganisations().size() <= 0) {
            openOnboarding(null, null, null, null, null);
        } else {

            if (UserHelper.getUser().getEmailv().equals("Y")) {

                // oid stays 0 when there is no selected organisation, and that 0 is what the
                // user-data request receives.
                int oid = 0;
                Organisation selectedOrganisation = UserHelper.getSelectedOrganisation();

                if (selectedOrganisation != null) {
                    oid = selectedOrganisation.getId();
                }

                // The callbacks below need an effectively final copy, because oid is reassigned
                // above.
                int finalOid = oid;

                // Both outcomes select the organisation without reloading it, so the tabs are
                // notified even when the details request fails.
                getUserInOrganizationDetails(oid, new NavigationActivityUserInOrganizationCallback() {
                    @Override
                    public void onSuccess() {
                        selectOrganisation(finalOid, false,null);
                    }

                    @Override
                    public void onFailed(VolleyError volleyError) {
                        selectOrganisation(finalOid, false, null);
                    }
                });
                // These steps do not wait for the details request. The journeys tab opens at once
                // with "from_open_initial_page" set in its arguments while the request is still in
                // flight.
                checkForUnreadMessages();

                Bundle bundle = new Bundle();
                bundle.putBoolean("from_open_initial_page", true);

                replaceFragmentWithBundle("CARPOOLSCHEDULE", bundle);
                kintoBottomNav.navItemTapped(KintoBottomNav.SECOND_TAB);
                NetworkController.getInstance().getListOfPlatforms(null);

            } else {

                openOnboarding(null, null, null, null, null);
            }
        }
    }

    public void buildSignOutDialog() {

        // A new dialog is built only when none is showing, so repeated sign-out taps produce a
        // single dialog. "Yes" runs logOut and "No" just closes it.
        if(signOutDialog == null || !signOutDialog.isShowing()) {
            signOutDialog = new KintoDialog.KintoDialogBuilder(this)
                    .setTitle(getString(R.string.mSign_out))
                    .setMessage(getString(R.string.Sign_out_desc))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), "sign_out_dialog_yes", () -> logOut())
                    .setNegativeButton(getString(R.string.no), "sign_out_dialog_no", null)
                    .create();
            signOutDialog.show();
        }

    }

    private void carparkTicketErrorDialog() {
        // Same single-instance guard as the sign-out dialog. The positive button switches to the
        // account tab and then opens TicketsActivity on top of it.
        if (carparkTicketDialog == null || !carparkTicketDialog.isShowing()) {
            carparkTicketDialog = new KintoDialog.KintoDialogBuilder(this)
                    .setTitle(getString(R.string.error_ticket))
                    .setMessage(getString(R.string.cpt_ticket_error_msg))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.mTickets), "ticket_error_dialog_permit",
                            () -> startActivityAndReplaceFragment(TicketsActivity.class, "USERPROFILE"))
                    .setNegativeButton(getString(R.string.Cancel), "ticket_error_dialog_cancel", null)
                    .create();
            carparkTicketDialog.show();
        }
    }

    /**
     * Shows the two-action banner of type 7. Its first action is handled by the type 7 case in
     * initNotificationView.
     */
    private final BroadcastReceiver workingHoursReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("WORKING_HOURS_ACTION")) {
                showNotificationWithTwoActions(7);
            }
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();
      // Every Bluetooth state change, on or off, triggers the same full checkStatus refresh.
      if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
          checkStatus();
      }
    }
  };

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Logger.info(TAG, "LOCATION RECEIVER, ACTION: " + intent.getAction());
            Logger.info(TAG, "LOCATION SETTINGS ENABLED: " + DeviceUtils.isLocationServiceEnabled(NavigationActivity.this));
            checkStatus();

        }
    };

    /**
     * The Handler is created while the activity is constructed on the main thread, so onChange,
     * and with it checkStatus, runs on that thread's looper.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            checkStatus();
    }
  };

    /**
     * Runs on every onResume. It starts an immediate update when one is available and allowed, or
     * resumes an immediate update already in progress. The flow's result comes back under request
     * code 6666, where it is only logged.
     */
    private void checkForNewVersion() {

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if ((appUpdateInfo.updateAvailability()
                    == UpdateAvailability.UPDATE_AVAILABLE
                    // For a flexible update, use AppUpdateType.FLEXIBLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                    || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    // Request the update.
                    Logger.debug(TAG, "Update available. Requesting update...");
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,this, 6666);

                } catch (IntentSender.SendIntentException e) {
                    Logger.error(TAG, "SendIntentException: " + e.toString());
                    // Try again later.
                }
            } else {
                Logger.debug(TAG, "Update is not available");
            }

        });


    }

    public void logOut() {

        // The terms dialog is dismissed only when it is still attached under "TACDIALOG", because
        // dismissing one that is not attached is pointless.
        if(tacPrivacyDialog != null && getSupportFragmentManager().findFragmentByTag("TACDIALOG") != null) {
            tacPrivacyDialog.dismiss();
        }
        CommuteUtils.stopJourney(this, "LOGOUT-STOP");

        Instabug.logoutUser();
        // removeAllFragments runs before the user data is cleared, so the next sign-in starts with
        // fresh tab fragments instead of ones built for the previous account.
        removeAllFragments();
        AccountUtils.RemoveSyncAccount(this);
        Scheduler.handlePNRReminder(this, true);
        // Geofences are read from UserHelper, so this must run before clearUsers below.
        GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), this);
        Logger.info(TAG, "Geofences removed.");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);

        // The sign-out email is read here to prefill onboarding, so this call must also stay
        // before clearUsers. It passes null when there is no user or no email.
        openOnboarding((UserHelper.getUser() != null && UserHelper.getUser().getEmail() != null) ? UserHelper.getUser().getEmail() : null, null, null, null,null);

        UserHelper.clearUsers();

        // Each address, time, coordinate and reminder key is removed separately and only when
        // present. Keys not listed here survive sign-out.
        SharedPreferences welcomePrefs = getSharedPreferences(StaticConstants.Welcome_Prefs, 0);
        if (welcomePrefs.contains("workAddress")) {
            welcomePrefs.edit().remove("workAddress").apply();
        }
        if (welcomePrefs.contains("homeAddress")) {
            welcomePrefs.edit().remove("homeAddress").apply();
        }
        if (welcomePrefs.contains("nWorkAddress")) {
            welcomePrefs.edit().remove("nWorkAddress").apply();
        }
        if (welcomePrefs.contains("nHomeAddress")) {
            welcomePrefs.edit().remove("nHomeAddress").apply();
        }
        if (welcomePrefs.contains("workTime")) {
            welcomePrefs.edit().remove("workTime").apply();
        }
        if (welcomePrefs.contains("homeTime")) {
            welcomePrefs.edit().remove("homeTime").apply();
        }
        if (welcomePrefs.contains("workLat")) {
            welcomePrefs.edit().remove("workLat").apply();
        }
        if (welcomePrefs.contains("workLng")) {
            welcomePrefs.edit().remove("workLng").apply();
        }
        if (welcomePrefs.contains("homeLat")) {
            welcomePrefs.edit().remove("homeLat").apply();
        }
        if (welcomePrefs.contains("homeLng")) {
            welcomePrefs.edit().remove("homeLng").apply();
        }
        if (welcomePrefs.contains("workLNScheduled")) {
            welcomePrefs.edit().remove("workLNScheduled").apply();
        }
        if (welcomePrefs.contains("homeLNScheduled")) {
            welcomePrefs.edit().remove("homeLNScheduled").apply();
        }
        if (welcomePrefs.contains("scheduleWorkLN")) {
            welcomePrefs.edit().remove("scheduleWorkLN").apply();
        }
        if (welcomePrefs.contains("scheduleHomeLN")) {
            welcomePrefs.edit().remove("scheduleHomeLN").apply();
        }

        // The first encrypted preferences singleton may not exist, so it is cleared only when
        // present. The second one is cleared directly.
        if (VodacomEncryptedSharedPreferences.getInstance() != null) {
            VodacomEncryptedSharedPreferences.getInstance().clearEncryptedPrefs();
        }
        FaxiEncryptedSharedPreferences.getInstance().clearEncryptedPrefs();

        // These four preference files are wiped completely, unlike the selective key removal from
        // the welcome preferences above.
        SharedPreferences discoveryMapPrefs = getSharedPreferences("DiscoveryMap_Prefs", 0);
        discoveryMapPrefs.edit().clear().apply();

        SharedPreferences journeyInfoShared = getSharedPreferences("Journey_info_shared_prefs", 0);
        journeyInfoShared.edit().clear().apply();

        SharedPreferences travelTimesPrefs = getSharedPreferences("Travel_times_dialog_prefs", 0);
        travelTimesPrefs.edit().clear().apply();

        SharedPreferences reminderPrefs = getSharedPreferences("Reminder_Prefs", 0);
        reminderPrefs.edit().clear().apply();

        FirebaseEvents.trackSignOut();
        Logger.debug(TAG, "User logged out.");
    }

    private void removeAllFragments() {
        // commitNow removes all five fragments synchronously, so the manager holds none of the old
        // instances by the time the fields are replaced below.
        fragmentManager.beginTransaction()
                .remove(journeysFragment)
                .remove(mapFragment)
                .remove(messagesFragment)
                .remove(accountFragment)
                .remove(offersFragment)
                .commitNow();

        // With activeFragment null and no tags registered, the next replaceFragment takes the
        // add-without-hide branch for the fresh instances.
        activeFragment = null;
        mapFragment = new DiscoveryMapV2();
        journeysFragment = new Journeys();
        messagesFragment = new MessagesFragment();
        accountFragment = new AccountFragment();
        offersFragment = new FaxiOffersFragment();
    }

    /**
     * Switches the visible tab in one synchronous transaction. For example, going from map to
     * messages for the first time finds no "MESSAGES" tag, so messages is added and the map is
     * hidden together. Later switches only hide and show. A null target or the already-active
     * fragment returns early with no transaction.
     */
    public void replaceFragment(Fragment fragment, String fragmentTag) {

        if(fragment == null || activeFragment == fragment)
            return;

        if(activeFragment != null) {
            // A fragment found under the tag is taken to be the same object as the fragment
            // argument. The show call therefore depends on each tag always being used with its own
            // field.
            if(fragmentManager.findFragmentByTag(fragmentTag) != null) {
                fragmentManager.beginTransaction().hide(activeFragment).show(fragment).commitNow();
            } else {
                fragmentManager.beginTransaction().add(R.id.container, fragment, fragmentTag).hide(activeFragment).commitNow();
            }
        } else {
            if(fragmentManager.findFragmentByTag(fragmentTag) != null) {
                fragmentManager.beginTransaction().show(fragment).commitNow();
            } else {
                fragmentManager.beginTransaction().add(R.id.container, fragment, fragmentTag).commitNow();
            }
        }

        activeFragment = fragment;
    }

    /**
     * Shows the tab for the tag, sets its arguments and selects the matching nav item. Arguments
     * are set after the synchronous show, and a null bundle replaces any earlier arguments with
     * null. Unknown tags do nothing, including no nav change.
     */
    public void replaceFragmentWithBundle(String tag, Bundle bundle) {
        switch (tag) {
            case "CARPOOLSCHEDULE":
                replaceFragment(journeysFragment, tag);
                journeysFragment.setArguments(bundle);
                kintoBottomNav.navItemTapped(KintoBottomNav.SECOND_TAB);

                break;
            case "DISCOVERYMAP":
                replaceFragment(mapFragment, tag);
                mapFragment.setArguments(bundle);
                kintoBottomNav.navItemTapped(KintoBottomNav.FIRST_TAB);

                break;
            case "MESSAGES":
                replaceFragment(messagesFragment, tag);
                messagesFragment.setArguments(bundle);
                kintoBottomNav.navItemTapped(KintoBottomNav.THIRD_TAB);


                break;
            case "USERPROFILE":
                replaceFragment(accountFragment, tag);
                accountFragment.setArguments(bundle);
                kintoBottomNav.navItemTapped(KintoBottomNav.FOURTH_TAB);

                break;
            case "FAXIOFFERS":
                replaceFragment(offersFragment, tag);
                offersFragment.setArguments(bundle);
                kintoBottomNav.navItemTapped(KintoBottomNav.OFFERS_TAB);

                break;
            default:
                break;
        }
    }

    /**
     * Switches the tab first, so that tab is already showing when the user returns from the
     * started activity. overridePendingTransition(0, 0) suppresses the transition animation.
     */
    private void startActivityAndReplaceFragment(Class<?> activity, String tag) {
        replaceFragmentWithBundle(tag, null);

        startActivity(new Intent(this, activity));
        overridePendingTransition(0,0);
    }

    /**
     * Stores the new selection and wipes the discovery map preferences. With reload, the map and
     * the callback are notified only after the user data has been fetched, and a failed fetch
     * notifies neither. Without reload, the map is notified at once. The account tab is always
     * notified immediately, before any reload completes.
     */
    public void selectOrganisation(int oid, boolean reload, OrganiationLoadedCallback loadedCallback) {

        UserHelper.updateSelectedOrganisation(oid);
        SharedPreferences discoveryMapPrefs = getSharedPreferences("DiscoveryMap_Prefs", 0);
        discoveryMapPrefs.edit().clear().apply();

        if (reload) {
            getUserInOrganizationDetails(oid, new NavigationActivityUserInOrganizationCallback() {
                @Override
                public void onSuccess() {
                    if(mapFragment.isAdded()) {
                        ((DiscoveryMapV2)mapFragment).organisationChanged();
                    }
                    if (loadedCallback != null) {
                        loadedCallback.onSuccessResponse();
                    }
                }
                @Override
                public void onFailed(VolleyError volleyError) {
                }
            });
        } else {
            if(mapFragment.isAdded())
            ((DiscoveryMapV2)mapFragment).organisationChanged();
        }

        if(accountFragment.isAdded()) {
            ((AccountFragment)accountFragment).organisationChanged();
        }

        checkBadges();
    }

    public void transportationModeChanged() {
        // Only a hidden, attached account tab is notified. A visible one, or one not yet added, is
        // skipped.
        if(accountFragment.isAdded() && accountFragment.isHidden()) {
            ((AccountFragment)accountFragment).transportationModeChanged();
        }
    }

    /**
     * Prompts for a rating once the app has started more than nine times and either the month
     * number has gone up or at least two days have passed. For example, stored Day 5 and Month 3
     * with today being the 7th of the same month and App_starts reaching 10 gives newDay - oldDay
     * = 2, so the dialog shows.
     */
    private void checkAppRate() {

        SharedPreferences sharedPreferences = getSharedPreferences("Rating_prefs", 0);

        boolean rating_enabled = true;

        if (sharedPreferences.contains("Rating_enabled")) {
            rating_enabled = sharedPreferences.getBoolean("Rating_enabled", true);

        } else {
            sharedPreferences.edit().putBoolean("Rating_enabled", true).apply();
        }

        if (rating_enabled) {
            Calendar calendar = Calendar.getInstance();

            int newDay = calendar.get(Calendar.DATE);
            int newMonth = calendar.get(Calendar.MONTH);

            int appStarts;
            int oldDay;
            int oldMonth;

            // App_starts is incremented and saved on each signed-in onCreate. On the very first
            // run it becomes 1, which cannot pass the greater-than-nine check.
            if (sharedPreferences.contains("App_starts")) {
                appStarts = sharedPreferences.getInt("App_starts", 1);
                appStarts++;
                sharedPreferences.edit().putInt("App_starts", appStarts).apply();
            } else {
                sharedPreferences.edit().putInt("App_starts", 1).apply();
                appStarts = 1;
            }

            if (sharedPreferences.contains("Day")) {
                oldDay = sharedPreferences.getInt("Day", 1);
            } else {
                // On the first run today's date and month are stored, but this pass compares
                // against 1. That is harmless because App_starts is still 1.
                sharedPreferences.edit().putInt("Day", calendar.get(Calendar.DATE)).apply();
                oldDay = 1;
            }
            if (sharedPreferences.contains("Month")) {
                oldMonth = sharedPreferences.getInt("Month", 1);
            } else {
                sharedPreferences.edit().putInt("Month", calendar.get(Calendar.MONTH)).apply();
                oldMonth = 1;
            }

            if (newMonth > oldMonth && appStarts > 9) {
                showRateDialog();
            } else if (appStarts > 9 && (newDay - oldDay) >= 2) {
                showRateDialog();
            }
        }
    }

    private void showRateDialog() {
        // "Yes" and "No" both turn prompting off for good. "Yes" also opens the store page through
        // a market URI built from the package name. "Remind me later" resets App_starts to 1 and
        // the stored date to today, so ten more starts are needed before the next prompt.
        rateDialog = new KintoDialog.KintoDialogBuilder(this)
                .setTitle(getString(R.string.Rate_faxi))
                .setMessage(getString(R.string.Rate_description))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), "rate_dialog_yes", () -> {
                    getApplicationContext().getSharedPreferences("Rating_prefs", 0).edit().putBoolean("Rating_enabled", false).apply();
                    String url = "market://details?id=" + getPackageName();
                    startActivity(new Intent("android.intent.action.VIEW",Uri.parse(url)));
                })
                .setNeutralButton(getString(R.string.Remind_me_later), "rate_dialog_remind_me_later", () -> {
                    Calendar calendar = Calendar.getInstance();
                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Rating_prefs", 0);
                    sharedPreferences.edit().putInt("App_starts", 1).apply();
                    sharedPreferences.edit().putInt("Day", calendar.get(Calendar.DATE)).apply();
                    sharedPreferences.edit().putInt("Month", calendar.get(Calendar.MONTH)).apply();
                })
                .setNegativeButton(getString(R.string.no), "rate_dialog_no", () -> {
                    getApplicationContext().getSharedPreferences("Rating_prefs", 0).edit().putBoolean("Rating_enabled", false).apply();
                })
                .create();
        rateDialog.show();
    }

    private void checkTaC() {

        // The terms dialog is shown only to a signed-in user who has not agreed, and only when
        // none is already attached under "TACDIALOG". The instance is created once, reused and
        // made non-cancelable so it cannot be dismissed by back or an outside tap.
        if(UserHelper.getUser()!=null && !Utils.checkTacAgreed() && (getSupportFragmentManager().findFragmentByTag("TACDIALOG") == null)) {

            if (tacPrivacyDialog == null) {
                tacPrivacyDialog = new TacPrivacyDialog();
                tacPrivacyDialog.setCancelable(false);
                tacPrivacyDialog.setDialogInterface(new TacPrivacyDialog.TacDialogInterface() {
                    @Override
                    public void agreeAndContinue() {
                        // Agreeing dismisses the dialog before the network call, so a failed
                        // update shows the error dialog with the terms dialog already closed.
                        tacPrivacyDialog.dismiss();
                        updateConsents();
                    }

                    @Override
                    public void viewTac() {
                        Intent intent = new Intent(NavigationActivity.this, FaxiWebViewActivity.class);
                        intent.putExtra("TITLE", getString(R.string.terms_and_conditions));
                        intent.putExtra("TYPE", "WebView - Terms and Conditions");
                        intent.putExtra("URL", Constants.getTermsAndConditionsURL(NavigationActivity.this, null));
                        startActivity(intent);
                    }

                    @Override
                    public void viewPrp() {
                        Intent intent = new Intent(NavigationActivity.this, FaxiWebViewActivity.class);
                        intent.putExtra("TITLE", getString(R.string.PrivacyPolicy));
                        intent.putExtra("TYPE", "WebView - PrivacyPolicy");
                        intent.putExtra("URL", Constants.getPrivacyPolicyURL(NavigationActivity.this, null));
                        startActivity(intent);
                    }

                    @Override
                    public void signOut() {
                        buildSignOutDialog();
                    }
                });
            }
            tacPrivacyDialog.show(getSupportFragmentManager(), "TACDIALOG");
        }
    }

    /**
     * Sends the single consent [{"key":"t&c","val":"Y"}] as a JSON string under "consent". On
     * success the organisation details are reloaded and ConsentActivity opens with its back button
     * hidden.
     */
    private void updateConsents() {
        //update user consents and show again

        JSONArray consentBody = new JSONArray();
        JSONObject value = new JSONObject();
        try {
            value.put("key", "t&c");
            value.put("val", "Y");
            consentBody.put(value);

            Map<String, String> consentMap = new HashMap<>();
            consentMap.put("consent", consentBody.toString());

            NetworkController.StringServerCallback stringServerCallback = new NetworkController.StringServerCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    Organisation organisation = UserHelper.getSelectedOrganisation();

                    int oid = 0;

                    if(organisation != null) {
                        oid =  organisation.getId();
                    }

                    // The reload is only for its side effects in getUserInOrganizationDetails
                    // (badges, device registration, terms check). Both callbacks are empty, and
                    // ConsentActivity opens without waiting for it.
                    getUserInOrganizationDetails(oid, new NavigationActivityUserInOrganizationCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailed(VolleyError error) {
                        }
                    });
                    Intent intent = new Intent(NavigationActivity.this, ConsentActivity.class);
                    intent.putExtra("hideBackButton", true);
                    startActivity(intent);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError userError = (FaxiAPIError) error;
                        Logger.error(TAG, "updateUserInfo ERROR: rc: " + userError.getErrc() + ", msg: " + userError.getMessage());
                        MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(NavigationActivity.this, userError.getErrc()));
                    } else {
                        Logger.error(TAG, "updateUserInfo Connection error");
                        MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                    }
                }
            };

            NetworkController.getInstance().updateUserInfo(consentMap, stringServerCallback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each non-null argument becomes an intent extra and null ones are left out. The result
     * returns under ONBOARDING_REQ_CODE and is handled in onActivityResult.
     */
    public void openOnboarding(String email, String receivedToken, String activationCode, String fastcode,String
            notificationVerification) {

        Intent intent = new Intent(NavigationActivity.this, OnboardingV2.class);
        if(email != null) {
            intent.putExtra("EMAIL", email);
        }
        if(receivedToken != null) {
            intent.putExtra("received_token",receivedToken);
        }
        if(activationCode != null) {
            intent.putExtra("activation_code",activationCode);
        }
        if(fastcode != null) {
            intent.putExtra("FASTCODE",fastcode);
        }
        if(notificationVerification != null) {
            Logger.e(TAG, "NOTIFICATION_VERIFICATION");
            intent.putExtra("NOTIFICATION_VERIFICATION", notificationVerification);
        }
        startActivityForResult(intent, ONBOARDING_REQ_CODE);

        overridePendingTransition(0,0);
    }

    public void checkBadges() {
        kintoBottomNav.checkBadges();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    Logger.e(TAG, "onActivityResult");

        // After a successful onboarding, the extras decide the path: "registered", "fastcode" and
        // "adminOnlyOid" each load organisation details and show the map. Any other result replays
        // the launch intent through the notification parser and may open consents.
        if (requestCode == ONBOARDING_REQ_CODE) {
            if (resultCode == RESULT_OK) {



                Logger.debug(TAG, "onActivityResult - Onboarding OK");

                DeviceUtils.checkStoragePermission(this);

                if(kintoBottomNav != null){
                    kintoBottomNav.refreshOffersButton();
                }
                if(UserHelper.getUser() != null) {
                    Instabug.identifyUser(UserHelper.getUser().getLogin(), UserHelper.getUser().getEmail());
                }


                // The result intent is read without a null check, so an OK onboarding result must
                // come back with an intent.
                if (intent.hasExtra("registered")) {
                    Logger.debug(TAG, "onActivityResut - Onboarding registered");
                    Organisation organisation = UserHelper.getSelectedOrganisation();
                    int oid = 0;

                    if(organisation != null) {
                        oid =  organisation.getId();
                    }

                    int finalOid = oid;
                    getUserInOrganizationDetails(oid, new NavigationActivityUserInOrganizationCallback() {
                        @Override
                        public void onSuccess() {
                            selectOrganisation(finalOid, false, null);
                            replaceFragment(mapFragment, "DISCOVERYMAP");
                        }

                        @Override
                        public void onFailed(VolleyError volleyError) {
                            selectOrganisation(finalOid, false, null);
                            replaceFragment(mapFragment, "DISCOVERYMAP");
                        }
                    });
                    // The map tab is highlighted at once while the details request is still
                    // running. The map fragment itself is shown from the callback.
                    kintoBottomNav.navItemTapped(KintoBottomNav.FIRST_TAB);
                    checkForUnreadMessages();

                    // The static email and password fields on the application class are blanked
                    // once registration has been handled.
                    FaxiApp.userEmail = "";
                    FaxiApp.userPassword = "";
                } else if (intent.hasExtra("fastcode")){
                    checkForUnreadMessages();

                    String fastcode = intent.getStringExtra("fastcode");
                    Organisation organisation = UserHelper.getSelectedOrganisation();
                    int oid = 0;

                    if(organisation != null) {
                        oid =  organisation.getId();
                    }

                    int finalOid = oid;

                    getUserInOrganizationDetails(oid, new NavigationActivityUserInOrganizationCallback() {
                        @Override
                        public void onSuccess() {
                            selectOrganisation(finalOid, false, null);
                            replaceFragment(mapFragment, "DISCOVERYMAP");
                            kintoBottomNav.navItemTapped(KintoBottomNav.FIRST_TAB);
                        }

                        @Override
                        public void onFailed(VolleyError volleyError) {
                            selectOrganisation(finalOid, false, null);
                            replaceFragment(mapFragment, "DISCOVERYMAP");
                            kintoBottomNav.navItemTapped(KintoBottomNav.FIRST_TAB);
                        }
                    });

                    // The fastcode lookup runs in parallel with the details request and may open
                    // the join-community sheet once its own response arrives.
                    getOrganisationByFastcode(fastcode);
                } else if (intent.hasExtra("adminOnlyOid")) {
                    checkForUnreadMessages();

                    // The organisation id comes from the result itself instead of the current
                    // selection. It defaults to 0 when the extra is missing.
                    int oid = intent.getIntExtra("adminOnlyOid", 0);

                    getUserInOrganizationDetails(oid, new NavigationActivityUserInOrganizationCallback() {
                        @Override
                        public void onSuccess() {
                            selectOrganisation(oid, false, null);
                            replaceFragment(mapFragment, "DISCOVERYMAP");
                        }

                        @Override
                        public void onFailed(VolleyError volleyError) {
                            selectOrganisation(oid, false, null);
                            replaceFragment(mapFragment, "DISCOVERYMAP");
                        }
                    });

                } else {
                    // getIntent is the intent that launched this activity, not the onboarding
                    // result, so a deep link that arrived before sign-in is processed now.
                    mNotificationParser.handleAPPOPAndDeepLinkingNotifications(getIntent(), this);

                    if (intent.hasExtra("openConsents")) {
                        Intent consentIntent = new Intent(this, ConsentActivity.class);
                        consentIntent.putExtra("hideBackButton", true);
                        startActivity(consentIntent);
                    }
                }
            }
        } else if (requestCode == CONVERSATION_REQ_CODE && resultCode == RESULT_OK) {

            // A visible messages tab refreshes its list. Otherwise the tab is switched to, and in
            // both cases the nav bar is brought back if it was hidden.
            if (messagesFragment != null && messagesFragment.isVisible()) {
                ((MessagesFragment) messagesFragment).refreshConversations();
            } else {
                replaceFragment(messagesFragment, "MESSAGES");
            }

            kintoBottomNav.navItemTapped(KintoBottomNav.THIRD_TAB);

            slideUpBottomNavBarIfNeeded();

        } else if (requestCode == 6666) {
            if (resultCode != RESULT_OK) {
                Logger.error(TAG, "Update flow failed! Result code: " + resultCode);
            } else {
                Logger.debug(TAG, "Update flow result OK!");
            }
        } else if (requestCode == SELECTOR_ACTIVITY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // "oid" selects that organisation with a reload, falling back to the current id or
                // -1 when there is no selection. "need" clears two stored connection search keys
                // and notifies the account tab.
                if (intent.hasExtra("oid")) {
                    Organisation organisation = UserHelper.getSelectedOrganisation();
                    selectOrganisation(intent.getIntExtra("oid", organisation != null ? organisation.getId() : -1), true, null);
                } else if (intent.hasExtra("need")) {
                    SharedPreferences selectedConnectionPrefs = getSharedPreferences("Connections_Prefs", 0);
                    selectedConnectionPrefs.edit().remove("searchFor").apply();
                    selectedConnectionPrefs.edit().remove("dedicatedDriverSelected").apply();

                    transportationModeChanged();
                }
            }
        } else if(requestCode == 55 || requestCode == 88 || requestCode == 888 || requestCode == 66) {
            if (resultCode == RESULT_OK) {
                // EXTRA_ACTION "map" opens the map with its carpool list. For example, with
                // organisation 12 selected and EXTRA_OID 30, organisation 30 is reloaded first and
                // the map opens from the callback. An EXTRA_OID of 0 or 12 opens the map directly.
                if (intent.hasExtra("EXTRA_ACTION") && intent.getStringExtra("EXTRA_ACTION").equals("map")) {
                    try {

                        int oid = intent.getIntExtra("EXTRA_OID", 0);

                        if (UserHelper.getSelectedOrganisation().getId() != oid && oid != 0) {
                            selectOrganisation(oid, true, () -> {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("OPEN_CARPOOL_LIST", true);
                                bundle.putInt("CARPOOL_ID", intent.getIntExtra("EXTRA_UCID", 0));
                                replaceFragmentWithBundle("DISCOVERYMAP", bundle);

                            });
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("OPEN_CARPOOL_LIST", true);
                            bundle.putInt("CARPOOL_ID", intent.getIntExtra("EXTRA_UCID", 0));
                            replaceFragmentWithBundle("DISCOVERYMAP", bundle);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

            }
        } else if (requestCode == Journeys.TOP_UP_REQUEST) {
            ((Journeys) journeysFragment).checkBalance();
        }    else if (requestCode == Journeys.MERCHANT_ID_REQ_CODE && resultCode == RESULT_OK) {


            // After a successful merchant-ID link, the journeys tab is shown and highlighted
            // before it is asked to recheck the linked account.
            replaceFragment(journeysFragment, "CARPOOLSCHEDULE");
            kintoBottomNav.navItemTapped(KintoBottomNav.SECOND_TAB);
            ((Journeys) journeysFragment).checkVodacomAccountLinked();

        } else if (requestCode == Journeys.HOURS_REQ_CODE && resultCode == RESULT_OK) {

            showNotificationWithOneAction(6, getString(R.string.notification_car_added_title), getString(R.string.notification_car_added_description), "car_added");

            // registrationRemoved defaults to true, so a result without the extra still refreshes
            // the account tab when it is attached.
            boolean registrationRemoved = intent.getBooleanExtra("registrationRemoved", true);

            if(registrationRemoved && accountFragment.isAdded()) {
                ((AccountFragment) accountFragment).updateUI();
            }
        } else if (requestCode == 1) {
            if(DeviceUtils.isGPSEnabled(this)) {
                checkStatus();
            } else {
                askToTurnOnTheLocation();
            }
        }

    }

    /**
     * Builds a high-accuracy request with 3000 ms intervals only to check the device's location
     * settings against it. setAlwaysShow asks for the resolution dialog to be shown. Without
     * location permission it requests permissions instead.
     */
    public void askToTurnOnTheLocation() {

        if (DeviceUtils.checkLocationPermission(this)) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(3000);
            locationRequest.setFastestInterval(3000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            SettingsClient client = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnCompleteListener(task1 -> {
                try {
                    // getResult rethrows the task's failure as ApiException, so the catch can read
                    // its status code. When the settings already satisfy the request nothing
                    // further happens.
                    task1.getResult(ApiException.class);
                } catch (ApiException exception) {
                    // Only RESOLUTION_REQUIRED is acted on. Any other status code is ignored, and
                    // so are failures to start the resolution.
                    if (exception.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            FirebaseEvents.trackButtonClick("location_enable");
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            resolvable.startResolutionForResult(
                                    NavigationActivity.this,
                                    REQUEST_SHOW_SETTINGS_GPS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        } catch (ClassCastException e) {
                            // Ignore, should be an impossible error.
                        }
                    }
                }
            });
        } else {
            DeviceUtils.askForPermissions(this);
        }
    }

    /**
     * Shows the bottom navigation bar with a slide-up animation if it is currently gone.
     */
    public void slideUpBottomNavBarIfNeeded() {

        // Only a GONE bar is made visible and animated. An INVISIBLE bar is left as it is.
        if (kintoBottomNav.getVisibility() == View.GONE) {
            kintoBottomNav.setVisibility(View.VISIBLE);
            kintoBottomNav.startAnimation(FaxiAnimationUtils.slideUp(this));
        }
    }

    /**
     * Does nothing when the visibility is unchanged. VISIBLE slides the bar up, GONE slides it
     * down, and INVISIBLE is applied without animation.
     */
    public void changeNavigationVisibility(int visibility) {
        if(visibility != kintoBottomNav.getVisibility()) {
            kintoBottomNav.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                kintoBottomNav.startAnimation(FaxiAnimationUtils.slideUp(this));
            } else if (visibility == View.GONE) {
                kintoBottomNav.startAnimation(FaxiAnimationUtils.slideDown(this));
            }
        }
    }

    /**
     * Applies the visibility directly with no animation and no check against the current state.
     */
    public void setBottomNavVisibility(int visibility) {
        kintoBottomNav.setVisibility(visibility);
    }

    public int getNavigationVisibility() {
        return kintoBottomNav.getVisibility();
    }

    /**
     * Loads the user's data for the organisation. On success it refreshes badges for a signed-in
     * user, registers the device, checks the terms agreement and only then calls back. Errors go
     * straight to onFailed and skip those steps.
     */
    public void getUserInOrganizationDetails(int oid, NavigationActivityUserInOrganizationCallback callback) {
        NetworkController.getInstance().getUserData(oid, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity response) {

                if (UserHelper.getUser() != null) {
                    checkBadges();
                }

                DeviceRegistration deviceReg= new DeviceRegistration(NavigationActivity.this);
                deviceReg.register();
                checkTaC();
                callback.onSuccess();
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFailed(error);
            }
        });
    }

    private void initNotificationView() {
        notificationView = (NotificationView) findViewById(R.id.navigation_notification);

        // The first action is dispatched by banner type. Only types 7 and 4 hide the banner
        // themselves, and types not listed here do nothing. The second action always just hides
        // it.
        notificationView.setOnCurrentStatusListener(new NotificationView.OnCurrentStatusListener() {
            @Override
            public void onActionFirstClick(int type) {

                switch (type) {

                    case 7:
                        // If the journeys tab is on screen, working hours open in place. Otherwise
                        // the tab is opened with "open_working_hours" in its arguments.
                        if(journeysFragment.isAdded() && !journeysFragment.isHidden()) {
                            ((Journeys)journeysFragment).openWorkingHours();
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("open_working_hours", true);
                            replaceFragmentWithBundle("CARPOOLSCHEDULE", bundle);
                        }
                        notificationView.hideNotificationView();
                        break;
                    case 1:
                        if(DeviceUtils.checkPermissions(NavigationActivity.this)) {
                            askToTurnOnTheLocation();
                        } else {
                            DeviceUtils.askForPermissions(NavigationActivity.this);
                        }
                        break;
                    case 2:
                        Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(bluetoothIntent);
                        break;
                    // Casts journeysFragment to Journeys and expands its QR code sheet, even if
                    // that fragment has not been added yet.
                    case 4:
                        ((Journeys)journeysFragment).expandQrCodeBottomSheet();
                        notificationView.hideNotificationView();
                        break;
                    case 3:
                        Utils.broadcastResetSearchDiscovery(NavigationActivity.this);
                        break;
                    case 0:
                        Intent dataRoamingIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        startActivity(dataRoamingIntent);
                        break;
                }
            }

            @Override
            public void onActionSecond(int type) {
                notificationView.hideNotificationView();
            }
        });
    }

    private void initNotificationParser() {
        mNotificationParser = new NotificationParser();
        // Routes parsed notifications and deep links to navigation, onboarding, dialogs and
        // organisation changes in this activity. Several callbacks switch to the journeys or map
        // tab only when that fragment has not been added yet.
        mNotificationParser.setNotificationParserInterface(new NotificationParser.NotificationParserInterface() {
            @Override
            public void onOpenInitialPage() {
                openInitialPage();
            }

            @Override
            public void onReplaceFragment(String fragmentTag) {
                // Unlike replaceFragmentWithBundle, this switches the tab and nav item without
                // changing the fragment's arguments.
                switch (fragmentTag) {

                    case "CARPOOLSCHEDULE":
                        replaceFragment(journeysFragment, "CARPOOLSCHEDULE");
                        kintoBottomNav.navItemTapped(KintoBottomNav.SECOND_TAB);
                        break;
                    case "DISCOVERYMAP":
                        replaceFragment(mapFragment, "DISCOVERYMAP");
                        kintoBottomNav.navItemTapped(KintoBottomNav.FIRST_TAB);
                        break;
                    case "USERPROFILE":
                        replaceFragment(accountFragment, "USERPROFILE");
                        kintoBottomNav.navItemTapped(KintoBottomNav.FOURTH_TAB);

                        break;
                    case "MESSAGES":
                        replaceFragment(messagesFragment, "MESSAGES");
                        kintoBottomNav.navItemTapped(KintoBottomNav.THIRD_TAB);

                        break;
                    case "FAXIOFFERS":
                        replaceFragment(offersFragment, "FAXIOFFERS");
                        kintoBottomNav.navItemTapped(KintoBottomNav.OFFERS_TAB);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onReplaceFragmentWithBundle(String fragmentTag,
                                                    Bundle bundle) {
                replaceFragmentWithBundle(fragmentTag, bundle);
            }

            @Override
            public void onStartActivityAndReplaceFragment(Class<?> nextActivity, String fragmentTag) {
                startActivityAndReplaceFragment(nextActivity, fragmentTag);
            }

            @Override
            public void onStartConversationActivity(String name, String toID) {
                Intent intent = new Intent(NavigationActivity.this, ConversationActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("to_id", toID);

                // Started for CONVERSATION_REQ_CODE, so an OK result opens or refreshes the
                // messages tab.
                startActivityForResult(intent, CONVERSATION_REQ_CODE);
            }

            @Override
            public void onStartFaxiWebViewActivity(String url) {
                Intent intentWebView = new Intent(NavigationActivity.this, FaxiWebViewActivity.class);
                intentWebView.putExtra("URL", url);
                startActivity(intentWebView);

            }

            @Override
            public void onStartOnBoarding(String email, String receivedToken, String activationCode, String fastcode, String notificationVerification) {
                openOnboarding(email,receivedToken,activationCode,fastcode,notificationVerification);
            }

            @Override
            public void onStartOnBoardingFromNotification(String notificationVerification) {

                // Mirrors openInitialPage: with no user or no organisations the verification token
                // goes to onboarding. Otherwise the normal initial page opens and the token is not
                // passed on.
                if(UserHelper.getUser() == null || (UserHelper.getUser() != null && UserHelper.getOrganisations().size() == 0)) {
                    openOnboarding(null,null,null,null,notificationVerification);
                } else {
                    openInitialPage();
                }
            }



            @Override
            public void onStartCarparkTicketErrorDialog() {
                // The error dialog is shown first and the initial page then switches tabs
                // underneath it.
                carparkTicketErrorDialog();
                openInitialPage();

            }

            @Override
            public void onSelectOrganisation(int oid, boolean isClearLoadedRoutes) {
                selectOrganisation(oid, isClearLoadedRoutes, null);
            }

            @Override
            public void onGetUserInOrganizationDetails() {
                // Refreshes the selected organisation's details, or organisation 0 when none is
                // selected, only for the side effects inside getUserInOrganizationDetails.
                int oid = 0;
                Organisation organisation = UserHelper.getSelectedOrganisation();

                if(organisation != null) {
                    oid =  organisation.getId();
                }
                getUserInOrganizationDetails(oid, new NavigationActivityUserInOrganizationCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailed(VolleyError volleyError) {

                    }
                });
            }

            @Override
            public void onStillCommuting() {
                // Acts only when the journeys tab has never been added. Once it has been added,
                // this notification does not switch tabs.
                if(!journeysFragment.isAdded()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("still_commuting", true);
                    replaceFragmentWithBundle("CARPOOLSCHEDULE", bundle);
                }
            }

            @Override
            public void onStartFindCommunityActivity(String fastcode) {
                Logger.error("onStartFindCommunityActivity " + fastcode);

                // The map tab is shown first, so the join sheet found by the fastcode lookup opens
                // over the map.
                replaceFragmentWithBundle("DISCOVERYMAP", null);
                getOrganisationByFastcode(fastcode);

            }

            @Override
            public void onNewPassengerJoined(String jid, String rid, String puid) {
                // The parameters go under different keys: jid under "uid", rid under "jid" and
                // puid under "tid". Whatever reads this bundle must use those keys.
                if(!journeysFragment.isAdded()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("new_passenger_joined", true);
                    bundle.putString("uid", jid);
                    bundle.putString("jid", rid);
                    bundle.putString("tid", puid);

                    replaceFragmentWithBundle("CARPOOLSCHEDULE", bundle);
                }
            }

            @Override
            public void onNewPassengerToApprove(String jid, String rid, String puid) {
                if(!journeysFragment.isAdded()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("new_passenger_to_approve", true);
                    bundle.putString("uid", jid);
                    bundle.putString("jid", rid);
                    bundle.putString("tid", puid);

                    replaceFragmentWithBundle("CARPOOLSCHEDULE", bundle);
                }
            }

            @Override
            public void onDeclined(String jid, String rid) {

                if (!journeysFragment.isAdded()) {
                    Bundle bundle = new Bundle();
                    // Uses the same key mapping as the passenger-joined callbacks, without a "tid"
                    // entry.
                    bundle.putBoolean("passenger_declined", true);
                    bundle.putString("uid", jid);
                    bundle.putString("jid", rid);
                    replaceFragmentWithBundle("CARPOOLSCHEDULE", bundle);
                }
            }

            @Override
            public void onApprovedToJoin(String jid, String rid) {
                if (!journeysFragment.isAdded()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("approved_to_join", true);
                    bundle.putString("uid", jid);
                    bundle.putString("jid", rid);
                    replaceFragmentWithBundle("CARPOOLSCHEDULE", bundle);
                }
            }

            @Override
            public void onPassengerRemoved(String jid, String rid) {
                if (!journeysFragment.isAdded()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("passenger_removed", true);
                    bundle.putString("uid", jid);
                    bundle.putString("jid", rid);
                    replaceFragmentWithBundle("CARPOOLSCHEDULE", bundle);
                }
            }

            @Override
            public void onUserAbortJourney(String jid, String rid, String type, boolean isAdmin, boolean isDriver) {

                boolean isRunningJourney = false;

                // rid must be a decimal integer string when a journey is running, because it is
                // parsed and compared with the running journey's id. For example, a running jid of
                // 42 with rid "42" marks the journey as running.
                ActiveJourney activeJourney = UserHelper.getRunningJourney();

                if (activeJourney != null) {
                    if (activeJourney.getJid() == Integer.parseInt(rid)) {
                        isRunningJourney = true;
                    }
                }

                // For the running journey the abort details are passed only if the tab has not
                // been added yet. For any other journey the journeys tab is simply shown.
                if (isRunningJourney) {
                    if (!journeysFragment.isAdded()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("user_abort_journey", true);
                        bundle.putString("uid", jid);
                        bundle.putString("jid", rid);
                        bundle.putString("tid", type);
                        bundle.putBoolean("isDriver", isDriver);

                        replaceFragmentWithBundle("CARPOOLSCHEDULE", bundle);
                    }
                } else {
                    kintoBottomNav.navItemTapped(KintoBottomNav.SECOND_TAB);
                    replaceFragment(journeysFragment, "CARPOOLSCHEDULE");
                }
            }

            @Override
            public void onQrCode() {
                // Only when the map has not been added is the map opened with "qr_code" set.
                if(!mapFragment.isAdded()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("qr_code", true);
                    replaceFragmentWithBundle("DISCOVERYMAP", bundle);
                }
            }

            @Override
            public void onStartWorkingHours() {
                // Unlike the banner action, this always goes through replaceFragmentWithBundle, so
                // the journeys arguments are replaced even when the tab is already showing.
                Bundle bundle = new Bundle();
                bundle.putBoolean("open_working_hours", true);
                replaceFragmentWithBundle("CARPOOLSCHEDULE", bundle);
            }
        });
    }

    private void initBottomNavView() {
        kintoBottomNav = (KintoBottomNav) findViewById(R.id.bottom_nav);
        kintoBottomNav.setBottomNavInterface(new KintoBottomNav.BottomNavInterface() {
            @Override
            public void firstTabTapped() {
                replaceFragment(mapFragment, "DISCOVERYMAP");
                slideUpBottomNavBarIfNeeded();
            }

            @Override
            public void secondTabTapped() {
                replaceFragment(journeysFragment, "CARPOOLSCHEDULE");
                slideUpBottomNavBarIfNeeded();
            }

            @Override
            public void thirdTabTapped() {
                replaceFragment(messagesFragment, "MESSAGES");
                slideUpBottomNavBarIfNeeded();
            }

            @Override
            public void fourthTabTapped() {
                replaceFragment(accountFragment, "USERPROFILE");
                slideUpBottomNavBarIfNeeded();
            }

            @Override
            public void offersTabTapped() {

                // The offers tab opens only when the user already holds the "ins" consent.
                // Otherwise the consent is fetched and shown in the bottom sheet, whose confirm
                // action opens the tab.
                if(UserHelper.hasConsent("ins")) {
                    kintoBottomNav.navItemTapped(KintoBottomNav.OFFERS_TAB);
                    replaceFragment(offersFragment, "FAXIOFFERS");
                    slideUpBottomNavBarIfNeeded();
                } else {
                    getSpecificConsent("ins");
                }
            }

            @Override
            public void activeJourneyClickedTapped() {
                kintoBottomNav.navItemTapped(KintoBottomNav.SECOND_TAB);
                replaceFragment(journeysFragment, "CARPOOLSCHEDULE");
                slideUpBottomNavBarIfNeeded();
            }

            @Override
            public void onSizeChanged(int height) {
                // A zero height is ignored, so the map never gets zero bottom-sheet margins from a
                // layout pass before the bar is measured.
                if(height > 0) {
                    ((DiscoveryMapV2) mapFragment).setMarginsForBottomSheets(height);
                }
            }
        });

        // The sheet is built once per activity and cleared in onDestroy. Confirming with the
        // switch on opens the offers tab, and confirming with it off only hides the sheet.
        consentBottomSheet = new ConsentBottomSheet(this);

        consentBottomSheet.setConsentBottomSheetInterface(new ConsentBottomSheet.ConsentBottomSheetInterface() {
            @Override
            public void onConfirmClicked(boolean isChecked, SwitchCompat addTransactionsSwitch) {

                if(isChecked) {
                    kintoBottomNav.navItemTapped(KintoBottomNav.OFFERS_TAB);
                    consentBottomSheet.hide();
                    replaceFragment(offersFragment, "FAXIOFFERS");
                    slideUpBottomNavBarIfNeeded();
                } else {
                    consentBottomSheet.hide();
                }
            }

            @Override
            public void onStateCollapsed(SwitchCompat addTransactionsSwitch) { }
        });

    }

    /**
     * Badges are refreshed on every service change, but the service flags are recomputed only once
     * the journeys tab exists, since checkServices pushes them into it.
     */
    private void checkStatus() {
        kintoBottomNav.checkBadges();
        if (journeysFragment.isAdded()) {
            checkServices();
        }
    }

    private void checkForUnreadMessages () {

        // Both requests are skipped for a signed-out user. Only a successful conversations load
        // refreshes the badges, the recipients result is discarded and errors are ignored.
        if(UserHelper.getUser() != null) {
            NetworkController.getInstance().loadConversations(new NetworkController.ConversationsListServerCallback() {
                @Override
                public void onSuccessResponse(ConversationsHolder response) {
                    checkBadges();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }, 0);

            NetworkController.getInstance().loadMessageRecipients( new NetworkController.RecipientCallback() {
                @Override
                public void onSuccessResponse(List<Recipient> recipients) {
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
    }

    private void goToSettings() {
        // Opens this app's details page in system settings and returns under request code 1, where
        // GPS is rechecked.
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(myAppSettings, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 drives the QR code view from the camera result and 102 lets the account tab take its
        // picture. A cancelled request arrives with empty result arrays, which the length checks
        // treat as not granted.
        if (requestCode == 101) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                ((Journeys)journeysFragment).expandQrCodeBottomSheet();
            } else {
                // permission denied
                ((Journeys)journeysFragment).hideQRCodeView();
            }
        } else if (requestCode == 102) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                ((AccountFragment) accountFragment).takePictureAfterPermissionGranted();
            }

        } else if(requestCode == 1) {
            // For request 1, a grant checks GPS and offers the location dialog if it is off. A
            // denial with no rationale to show leads to the custom dialog that points to app
            // settings.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(DeviceUtils.isGPSEnabled(this)) {
                    checkStatus();
                } else {
                    askToTurnOnTheLocation();
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // shouldShowRequestPermissionRationale returns false after a denial when the
                    // system will no longer show its own prompt, so settings is the only remaining
                    // route.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        buildCustomPermissionDialog();
                    }
                }
            }
        }
    }

    private void getSpecificConsent(final String key) {
        NetworkController.getInstance().getConsents(new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {

                try {
                    // parseSpecificConsent looks for the key inside the "payloadData" string. A
                    // missing consent only logs, while a JSON failure shows the loading error
                    // dialog.
                    ConsentField consentField = ResponseParser.parseSpecificConsent(response.getString("payloadData"), key);
                    // The sheet is shown only when the consent exists in the response and the
                    // activity is still alive. Exceptions while filling the sheet are logged and
                    // an error message is shown.
                    if(consentField != null && consentBottomSheet != null && NavigationActivity.this != null && !NavigationActivity.this.isFinishing()) {
                        try {
                            consentBottomSheet.expand(consentField.getValue(), key, consentField.getRevokeConsentData().getTitle(),
                                    consentField.getRevokeConsentData().getText(),
                                    consentField.getRevokeConsentData().getSwitchTitleKey(), consentField.getAnalyticEventName(), null);
                            consentBottomSheet.show();
                        } catch (Exception e) {
                            Logger.error(TAG, "getSpecificConsent ERROR: " + e.toString());
                            MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), getString(R.string.error_loading_consents));
                        }
                    } else {
                        Logger.error("Missing consent: " + key);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), getString(R.string.error_loading_consents));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                // API errors are shown with the message mapped from their error code. Any other
                // Volley error shows the generic connection message.
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError userError = (FaxiAPIError) error;
                    MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(NavigationActivity.this, userError.getErrc()));
                } else {
                    MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                }
            }
        });
    }

    /**
     * Index 0 is location, 1 is Bluetooth and 2 is mobile data, and true means the service is
     * missing. For example, with location off and the others on, the result is {true, false,
     * false}.
     */
    public boolean[] getServicesState() {
        boolean[] booleanArray = new boolean[3];

        if(!enabledLocation) {
            booleanArray[0] =true;
        }
        if(!enabledBluetooth) {
            booleanArray[1] =true;
        }
        if(!enabledData) {
            booleanArray[2] =true;
        }

        return booleanArray;
    }

    public void checkServices() {
        boolean telephonySupported = DeviceUtils.isTelephonySupported(this);

        // Mobile data is only read on single-SIM devices with telephony. Dual-SIM devices and
        // devices without telephony count it as enabled.
        if(telephonySupported) {
            if(!DeviceUtils.isDualSim(this)){
               enabledData = DeviceUtils.is3GEnabled(this);
            } else {
                enabledData = true;
            }
        } else {
            enabledData = true;
        }

        // Location counts as enabled only when GPS is on and the permissions are granted.
        enabledLocation = DeviceUtils.isGPSEnabled(this) && DeviceUtils.checkPermissions(this);

        // Bluetooth counts as enabled only when the adapter is on and the Bluetooth permission is
        // granted.
        enabledBluetooth = !DeviceUtils.isBluetoothEnabled() || !DeviceUtils.checkBluetoothPermission(this) ? false : true;

        // Update dialog if visible

        if(journeysFragment != null && journeysFragment.isAdded() && ((Journeys) journeysFragment).isStartJourneyDialogVisible()) {
            ((Journeys) journeysFragment).updateDialogWithNotification(getServicesState());
        }

        // Both checks can be true at once, in which case the start dialog and the active journey
        // view each get the same state array.
        if(journeysFragment != null && journeysFragment.isAdded() && ((Journeys) journeysFragment).isActiveJourneyVisible()) {
            ((Journeys) journeysFragment).updateActiveJourneyWithNotification(getServicesState());
        }

    }

    public void showActiveJourneyLabel() {
        // The null check allows these to be called before initBottomNavView has run.
        if(kintoBottomNav != null) {
            kintoBottomNav.showActiveJourneyLabel();
        }
    }

    public void hideActiveJourneyLabel() {
        if(kintoBottomNav != null) {
            kintoBottomNav.hideActiveJourneyLabel();
        }
    }

    private void buildCustomPermissionDialog() {

        // The dialog cannot be cancelled by back or an outside tap. Cancel does nothing, and the
        // positive button opens the app's settings page.
        new KintoDialog.KintoDialogBuilder(this)
                .setMessage(getString(R.string.NSLocationWhenInUseUsageDescription))
                .setNegativeButton(getString(R.string.Cancel), "permission_cancel_clicked", () -> {})
                .setPositiveButton(getString(R.string.open_settings), "permission_settings_clicked",
                        () -> goToSettings()
                )
                .setCancelable(false)
                .create()
                .show();
    }

    private void getOrganisationByFastcode(String fastcode) {
        // The fastcode is URI-encoded into the query, so characters such as spaces or '&' cannot
        // break the parameter.
        String organisationURL = StaticConstants.getServer(this) + "/api/organisation?app=A&fastcode=" + Uri.encode(fastcode);

        NetworkController.getInstance().getOrganisations(organisationURL, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity response) {

            List<Organisation> organisations = ((OrganisationResponse) response).getOrganisations();

            // Only the first organisation is considered, and an empty list shows nothing. The
            // checks run in order: already a member, pending membership, a different platform id,
            // and otherwise the join sheet.
            if (organisations.size() > 0) {
                Organisation organisation = organisations.get(0);

                int organisationIdpltf  = organisation.getIdpltf();
                // With no user the platform id stays -1, so any organisation with a different id
                // takes the wrong-country branch.
                int userIdpltf          = -1;

                User user = UserHelper.getUser();
                if(user != null) {
                    userIdpltf = user.getIdpltf();
                }

                if (UserHelper.organisationExists(organisation.getId())) {
                    // The "{COMMUNITY}" placeholder in both strings is replaced with the
                    // organisation's name.
                    showFastLinkInfoDialog(getString(R.string.fastcode_popup_already_joined_title).replace("{COMMUNITY}", organisation.getName()), getString(R.string.fastcode_popup_already_joined_subtitle).replace("{COMMUNITY}", organisation.getName()), "fastcode_link_already_joined");
                }else if (UserHelper.organisation_NAExists(organisation.getId())) {
                    showFastLinkInfoDialog(getString(R.string.fastcode_popup_pending_join_title), getString(R.string.fastcode_popup_pending_join_subtitle).replace("{COMMUNITY}", organisation.getName()), "fastcode_link_pending");
                } else if (organisationIdpltf != userIdpltf) {
                    showFastLinkInfoDialog(getString(R.string.fastcode_popup_wrong_country_title), getString(R.string.fastcode_popup_wrong_country_subtitle), "fastcode_link_wrong_country");
                } else {
                    initJoinCommunityBottomSheet();
                    joinCommunityBottomSheet.expand(organisation);
                }

                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError userError = (FaxiAPIError) error;
                    Logger.error(TAG, "getOrganisationByFastcode ERROR: rc: " + userError.getErrc() + ", msg: " + userError.getMessage());
                    MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(NavigationActivity.this, userError.getErrc()));
                } else {
                    Logger.error(TAG, "getOrganisationByFastcode Connection error");
                    MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                }
            }

        });
    }

    /**
     * A single OK button that only closes the dialog and is tracked under the given analytics
     * label.
     */
    private void showFastLinkInfoDialog(String title, String message, String analyticsLabel) {
        new KintoDialog.KintoDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), analyticsLabel, null)
                .setCancelable(true)
                .create()
                .show();
    }

    private void initJoinCommunityBottomSheet() {

        // Called before every join sheet is shown, so both sheets are looked up again and their
        // listeners rebound each time.
        joinCommunityBottomSheet = (JoinCommunityBottomSheet)findViewById(R.id.join_community_bottom_sheet);
        joinCommunityBottomSheet.setJoinCommunityBottomSheetInterface(new JoinCommunityBottomSheet.JoinCommunityBottomSheetInterface() {

            @Override
            public void onJoinGroupClicked(Organisation organisation) {

                boolean carparksFound = false;
                boolean dataConsentFound = false;
                // The details sheet is needed when there is more than one carpark or when the
                // custom fields parse to at least one entry. For example, one carpark and empty
                // custom fields joins directly, while two carparks opens the details sheet with
                // carparksFound true.
                if(organisation.getCarparks() != null && organisation.getCarparks().size() > 1) {
                    carparksFound = true;
                }

                if(organisation.getCustom_fields() != null && !organisation.getCustom_fields().equals("")) {
                    if(ResponseParser.parseOrganisationCustomFieldsJson(organisation.getCustom_fields()).size()>0) {
                        dataConsentFound = true;
                    }
                }

                if(!dataConsentFound && !carparksFound) {
                    joinUserGroup(organisation);
                } else {
                    joinCommunityBottomSheet.hide();
                    communityDetailsBottomSheet.expand(String.valueOf(organisation.getId()), dataConsentFound, carparksFound);
                }
            }

            @Override
            public void onStateExpanded() { }

            @Override
            public void onStateCollapsed() { }

            @Override
            public void onStateHidden() { }
        });

        communityDetailsBottomSheet = (CommunityDetailsBottomSheet)findViewById(R.id.community_details_bottom_sheet);
        communityDetailsBottomSheet.setCommunityDetailsBottomSheetInterface(new CommunityDetailsBottomSheet.CommunityDetailsBottomSheetInterface() {
            @Override
            public void onJoinOrganisation(Organisation organisation) {
                joinUserGroup(organisation);
            }

            @Override
            public void onStateExpanded() { }

            @Override
            public void onStateCollapsed() { }

            @Override
            public void onStateHidden() { }
        });

    }

    /**
     * Posts the current user's profile as a join request to the organisation's rcode. Nothing
     * happens without a signed-in user. On success the returned "status" goes on to createPlace.
     */
    private void joinUserGroup(Organisation organisation) {

        User user = UserHelper.getUser();

        if(user != null) {

            Map<String, String> userDataMap = new HashMap<>();

            // A null user id is sent as an empty uid.
            String uid                    = "";
            String latitude               = "";
            String longitude              = "";

            if(user.getId() != null) {
                uid = user.getId();
            }

            userDataMap.put("orig", "android");
            userDataMap.put("login", user.getLogin());
            userDataMap.put("email", user.getEmail());
            userDataMap.put("country", user.getCountry());
            userDataMap.put("address1", user.getAddress1());
            userDataMap.put("postcode", user.getPostcode());
            userDataMap.put("city", user.getCity());

            Organisation selectedOrganisation = UserHelper.getSelectedOrganisation();

            // Coordinates come from the user's place in the currently selected organisation.
            // Without one, lat and lng are left out of this request and passed on as empty
            // strings.
            if(selectedOrganisation != null) {
                Place place = UserHelper.getPlaceInOrganisation(selectedOrganisation.getId());
                if(place != null) {
                    latitude = place.getLat().toString();
                    longitude = place.getLng().toString();
                    userDataMap.put("lat", latitude);
                    userDataMap.put("lng", longitude);
                }
            }

            userDataMap.put("need", "DP");
            userDataMap.put("rcode", organisation.getRcode());
            userDataMap.put("firstname", user.getFirstname());
            userDataMap.put("name", user.getName());
            userDataMap.put("phone", user.getPhone());

            final String finalLatitude = latitude;
            final String finalLongitude = longitude;

            NetworkController.getInstance().joinUserGroupNoPassword(userDataMap, uid, new NetworkController.JsonServerCallback() {

                @Override
                public void onSuccessResponse(JSONObject response) {
                    try {
                        // A response without "status" throws JSONException, which is only printed,
                        // so no place is created.
                        String responseStatus = response.getString("status");
                        createPlace(organisation, finalLatitude, finalLongitude, responseStatus);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError userError = (FaxiAPIError) error;
                        Logger.error(TAG, "joinUserGroup ERROR: rc: " + userError.getErrc() + ", msg: " + userError.getMessage());
                        MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(NavigationActivity.this, userError.getErrc()));
                    } else {
                        Logger.error(TAG, "joinUserGroup Connection error");
                        MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                    }
                }
            });
        }

    }

    /**
     * Creates a read-only "N" place named "Home" in the joined organisation, using the same
     * coordinates as the join request. Only an "rc" of "ok" continues to the registration dialog,
     * and any other value shows the response's "error" text.
     */
    private void createPlace(Organisation organisation, String latitude, String longitude, String status) {

        User user = UserHelper.getUser();

        if(user != null) {
            Map<String, String> userDataMap = new HashMap<>();

            userDataMap.put("uid", user.getId());
            userDataMap.put("readonly", "N");
            userDataMap.put("name", "Home");
            userDataMap.put("type", "Home");
            userDataMap.put("rcode", organisation.getRcode());
            userDataMap.put("country", user.getCountry());
            userDataMap.put("address", user.getAddress1());
            userDataMap.put("postcode", user.getPostcode());
            userDataMap.put("city", user.getCity());
            userDataMap.put("lat", latitude);
            userDataMap.put("lng", longitude);

            NetworkController.getInstance().createPlace(userDataMap, new NetworkController.StringServerCallback() {
                @Override
                public void onSuccessResponse(String response) {

                    try {
                        JSONObject root = new JSONObject(response);
                        String rc = root.getString("rc");
                        if(rc.equals("ok")) {
                            registered(status, organisation.getId());
                        } else {
                            MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), root.getString("error"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError userError = (FaxiAPIError) error;
                        MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(NavigationActivity.this, userError.getErrc()));
                    } else {
                        MessageDialog.buildDialog(NavigationActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                    }
                }
            });

        }

    }

    /**
     * Picks the message by join status. Any status other than the three listed leaves the message
     * empty. The dialog cannot be cancelled, so its button, which reloads user data before
     * closing, is the only way out.
     */
    private void registered(String status, int oid) {

        View view = View.inflate(this, R.layout.dialog_message, null);

        AlertDialog dialog = new AlertDialog.Builder(NavigationActivity.this).create();

        String message = "";

        switch (status) {
            case "domainApproval":
                message = getString(R.string.joinGroup_dialog_msg_domain);
                break;
            case "adminApproval":
                message = getString(R.string.joinGroup_dialog_msg_admin);
                break;
            case "activated":
                message = getString(R.string.joinGroup_dialog_msg_activated);
                break;
        }

        dialog.setCancelable(false);

        ((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.register_title));
        ((TextView) view.findViewById(R.id.dialog_message)).setText(message);
        ((KintoButtonPrimary) view.findViewById(R.id.dialog_button)).setOnClickListener((View v) -> {
            getUserData(oid, status);
            dialog.dismiss();
        });

        dialog.setView(view);
        dialog.show();

    }

    /**
     * Registers the device again. An "activated" join switches to the organisation with a reload
     * and hides both sheets once it has loaded. Other statuses hide the sheets at once. On error
     * nothing happens and the sheets stay open.
     */
    private void getUserData(int oid, String status) {
        NetworkController.getInstance().getUserData(oid, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity response) {

                DeviceRegistration deviceReg = new DeviceRegistration(NavigationActivity.this);
                deviceReg.register();

                if(status.equals("activated")) {
                    selectOrganisation(oid, true, () -> {
                        if(joinCommunityBottomSheet != null) {
                            joinCommunityBottomSheet.hide();
                        }
                        if(communityDetailsBottomSheet != null) {
                            communityDetailsBottomSheet.hide();
                        }
                    });
                } else {
                    if(joinCommunityBottomSheet != null) {
                        joinCommunityBottomSheet.hide();
                    }
                    if(communityDetailsBottomSheet != null) {
                        communityDetailsBottomSheet.hide();
                    }
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) { }
        });
    }

    /**
     * The sheet is created lazily on first use and reused for later tickets.
     */
    private void showJourneyValidated(Intent intent) {
        if(journeyValidatedBottomSheet == null) {
            journeyValidatedBottomSheet = new JourneyValidatedBottomSheet(this);
        }

        journeyValidatedBottomSheet.show(intent);
    }

    public void openVodacomTutorial() {
        vodacomIntroductionTutorial.show(this);
    }

    /**
     * The result comes back under Journeys.MERCHANT_ID_REQ_CODE, where an OK result opens the
     * journeys tab.
     */
    public void openAddMerchantID(boolean showForms) {
        Intent intent = new Intent(NavigationActivity.this, AddMerchantID.class);
        intent.putExtra("showForms", showForms);
        startActivityForResult(intent, Journeys.MERCHANT_ID_REQ_CODE);
    }

    /**
     * Result callback for getUserInOrganizationDetails. onFailed receives the Volley error
     * unchanged.
     */
    public interface NavigationActivityUserInOrganizationCallback{
        void onFailed(com.android.volley.VolleyError volleyError);
        void onSuccess();
    }

    /**
     * Invoked by selectOrganisation only after a reload succeeds. It is never called when the
     * reload fails.
     */
    public interface OrganiationLoadedCallback{
        void onSuccessResponse();
    }

}
