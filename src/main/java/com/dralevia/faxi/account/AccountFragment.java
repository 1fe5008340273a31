/*
 * Fragment for the account screen inside NavigationActivity: a menu of rows that open other
 * activities, with the user's name, role, community and statistics fetched from the server behind
 * a shimmer placeholder. It also manages the profile picture, a consent badge and a hidden
 * developer-options dialog. A new picture goes from camera or gallery through the crop library to
 * an upload, and a delete needs confirmation first. pictureUri and currentPhotoPath carry the
 * picture across those steps, and profilePicturePrefs keeps a per-user picture timestamp that
 * decides how the picture is loaded. onActivityResult matches each returning activity by request
 * code and usually refreshes the layout through setupLayout.
 */
package com.dralevia.faxi.account;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.instabug.bug.BugReporting;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.community.CommunityActivity;
import com.dralevia.faxi.account.consents.ConsentActivity;
import com.dralevia.faxi.account.statistics.StatisticsActivity;
import com.dralevia.faxi.account.statistics.StatisticsItem;
import com.dralevia.faxi.dialogs.DevOptionsDialog;
import com.dralevia.faxi.dialogs.DialogChangeTheme;
import com.dralevia.faxi.digitalWallet.DigitalWalletActivity;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.fastestRoute.FastestRouteActivity;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.FaxiWebViewActivity;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.navigation.SelectorActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.pocs.SimplePoCSService;
import com.dralevia.faxi.support.SupportActivity;
import com.dralevia.faxi.tickets.TicketsActivity;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.Constants;
import com.dralevia.faxi.utils.GlideHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by NavigationActivity, because onCreateView casts getActivity() to it and many
 * handlers call back into that activity to show labels, sign out, change organisation or request
 * permissions.
 */
public class AccountFragment extends Fragment {

    private static final String TAG = "AccountFragment";

    /**
     * Request codes that tell onActivityResult which launched activity returned. They must stay
     * distinct from each other, from 997 and 998 below, from the crop library's request code and
     * from the literal 1 that onActivityResult also handles.
     */
    private static final int PERSONAL_DETAILS_REQUEST = 10;
    private static final int TICKETS_REQUEST = 11;
    private static final int SELECTOR_ACTIVITY_REQUEST = 12;
    private static final int COMMUNITY_REQUEST = 13;
    private static final int CONSENTS_REQUEST = 14;
    private static final int VEHICLE_REQUEST = 15;
    private static final int WORKING_HOURS_REQUEST = 16;

    /**
     * Placeholder shown in place of statisticsHolder while statistics load; startShimmer and
     * stopShimmer swap the two views.
     */
    private ShimmerFrameLayout shimmerFrameLayout;

    /**
     * Filled by the statistics callback in setupLayout (trips, tickets, ranking and its unit) and
     * by the selected organisation (communityName).
     */
    private TextView statisticTrips, statisticTickets, statisticRanking,
            statisticRankingUnit, communityName;
    private TextView role;
    /**
     * Shows how many consents are still missing; set only through updateBadge.
     */
    private AppCompatTextView dataConsentBadge;
    private AppCompatTextView screenName;
    private LinearLayout statisticsHolder;
    private CircleImageView profilePicture;

    /**
     * Id of the current user, read once in initUI. It stays null if there is no user, and it is
     * used as the preferences key, in the picture URL and in the upload call.
     */
    private String uid;

    /**
     * Counts taps on the version text; it goes back to 0 on the seventh tap so the next seven taps
     * open the dialog again.
     */
    private int developerOptions = 0;

    private NavigationActivity navigationActivity;

    /**
     * Private preferences keyed by user id, holding the picture timestamp from the last successful
     * upload; deletePicture removes the entry.
     */
    SharedPreferences profilePicturePrefs;

    /**
     * Request codes for picking from the gallery and capturing with the camera, both handled in
     * onActivityResult.
     */
    private static final int REQUEST_IMAGE_GALLERY = 997;
    private static final int REQUEST_IMAGE_CAPTURE = 998;
    /**
     * Absolute path of the temp file handed to the camera. onActivityResult decodes it to learn
     * whether the camera actually wrote an image.
     */
    private String currentPhotoPath = "";
    /**
     * Uri of the image to crop: either the FileProvider Uri given to the camera or the Uri
     * returned by the gallery. It is saved in onSaveInstanceState and restored in onCreateView, so
     * it survives the fragment being recreated while the camera app is in front.
     */
    private Uri pictureUri;

    /**
     * Inflates the layout, restores pictureUri, records the screen hit when attached, and then
     * binds everything through initUI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        if (savedInstanceState != null) {
            // Restores the Uri written by onSaveInstanceState, so a camera result that arrives
            // after recreation can still be cropped.
            pictureUri = savedInstanceState.getParcelable("pictureUri");
        }
        // Null when not attached; several listeners check for null before calling into the
        // activity.
        navigationActivity = (NavigationActivity) getActivity();
        if (navigationActivity != null) {
            FirebaseScreenHit.trackAccount(navigationActivity);
        }
        initUI(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the active-journey label only while SimplePoCSService is running. Unlike
        // onHiddenChanged, this path does not null-check navigationActivity.
        if (Utils.isMyServiceRunning(navigationActivity, SimplePoCSService.class)) {
            navigationActivity.showActiveJourneyLabel();
        } else {
            navigationActivity.hideActiveJourneyLabel();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && navigationActivity != null) {
            if (Utils.isMyServiceRunning(navigationActivity, SimplePoCSService.class)) {
                navigationActivity.showActiveJourneyLabel();
            } else {
                navigationActivity.hideActiveJourneyLabel();
            }
            FirebaseScreenHit.trackAccount(navigationActivity);
            checkDataConsentBadge();
            if (navigationActivity.getNavigationVisibility() == View.GONE) {
                navigationActivity.changeNavigationVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds every view first, then fills the version text and runs setupLayout, because
     * setupLayout writes into the bound fields. It then wires the click listeners, reads uid
     * before loadProfilePicture needs it, and finally counts the consent badge.
     */
    private void initUI(final View view) {
        shimmerFrameLayout = view.findViewById(R.id.statistics_shimmer_layout);
        statisticsHolder = view.findViewById(R.id.account_statistics_holder);
        screenName = view.findViewById(R.id.account_screenname);
        role = view.findViewById(R.id.account_role);
        communityName = view.findViewById(R.id.account_community_name);
        statisticTrips = view.findViewById(R.id.account_trips);
        statisticTickets = view.findViewById(R.id.account_tickets);
        statisticRanking = view.findViewById(R.id.account_ranking);
        statisticRankingUnit = view.findViewById(R.id.account_ranking_unit);
        profilePicture = view.findViewById(R.id.account_photo);
        dataConsentBadge = view.findViewById(R.id.data_consent_badge);

        TextView appVersionText = view.findViewById(R.id.account_app_version_text);
        // requireNonNull throws if the fragment is not attached to a context when the view is
        // built.
        String appVersion = getString(R.string.App_version) + " " + Utils.getAppVersion(Objects.requireNonNull(getContext()));
        appVersionText.setText(appVersion);

        setupLayout();

        ConstraintLayout personalDetails = view.findViewById(R.id.account_personal_details);
        personalDetails.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent personalDetailsActivity = new Intent(getContext(), PersonalDetailsActivity.class);
            // The result comes back as PERSONAL_DETAILS_REQUEST; a true refreshLayout extra makes
            // onActivityResult rebuild the header.
            startActivityForResult(personalDetailsActivity, PERSONAL_DETAILS_REQUEST);
        }));

        ConstraintLayout community = view.findViewById(R.id.account_community);
        community.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent communityList = new Intent(getContext(), CommunityActivity.class);
            startActivityForResult(communityList, COMMUNITY_REQUEST);
        }));

        ConstraintLayout wallet = view.findViewById(R.id.account_wallet);
        wallet.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // The wallet opens only when the configuration enables it; otherwise a long "coming
            // soon" toast is shown.
            if (ConfigurationUtils.isWalletEnabled()) {
                Intent digitalWalletActivity = new Intent(getContext(), DigitalWalletActivity.class);
                startActivity(digitalWalletActivity);
            } else {
                Toast.makeText(getContext(), R.string.comming_soon, Toast.LENGTH_LONG).show();
            }
        }));

        ConstraintLayout vodacom = view.findViewById(R.id.account_vodacom);
        vodacom.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (navigationActivity != null)
                navigationActivity.openAddMerchantID(false);
        }));
        // The merchant-ID row is made visible only when the configuration enables it; otherwise it
        // keeps the visibility the layout gives it.
        if (ConfigurationUtils.isVodacomEnabled())
            vodacom.setVisibility(View.VISIBLE);

        ConstraintLayout parkingPermits = view.findViewById(R.id.account_parking_permits);
        parkingPermits.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent ticketsActivity = new Intent(getContext(), TicketsActivity.class);
            startActivityForResult(ticketsActivity, TICKETS_REQUEST);
        }));

        ConstraintLayout statisticsLayout = view.findViewById(R.id.account_statistics);
        statisticsLayout.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent statisticsActivity = new Intent(getContext(), StatisticsActivity.class);
            startActivity(statisticsActivity);
        }));

        ConstraintLayout workingHours = view.findViewById(R.id.account_working_hours);
        workingHours.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent workingHoursActivity = new Intent(getContext(), WorkingHoursActivity.class);
            // Opens working hours with registration hidden; onActivityResult inspects the
            // registrationRemoved extra on return.
            workingHoursActivity.putExtra("hideRegistration", true);
            startActivityForResult(workingHoursActivity, WORKING_HOURS_REQUEST);
        }));

        ConstraintLayout carpoolingPreferences = view.findViewById(R.id.account_carpooling_preferences);
        carpoolingPreferences.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent carpoolingPreferencesActivity = new Intent(getContext(), CarpoolingPreferencesActivity.class);
            startActivity(carpoolingPreferencesActivity);
        }));

        ConstraintLayout vehicleInformation = view.findViewById(R.id.account_vehicle_information);
        vehicleInformation.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent vehicleInformationActivity = new Intent(getContext(), VehicleInformationActivity.class);
            startActivityForResult(vehicleInformationActivity, VEHICLE_REQUEST);
        }));

        ConstraintLayout modeOfTransport = view.findViewById(R.id.account_mode_of_transport);
        modeOfTransport.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent transportationModesActivity = new Intent(getContext(), SelectorActivity.class);
            // The category makes SelectorActivity show transportation modes. A RESULT_OK carrying
            // a need extra then tells NavigationActivity and rebuilds this layout.
            transportationModesActivity.addCategory("showTransportationMode");
            startActivityForResult(transportationModesActivity, SELECTOR_ACTIVITY_REQUEST);
        }));

        ConstraintLayout fastestRoute = view.findViewById(R.id.account_fastest_route);
        fastestRoute.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent fastestRouteActivity = new Intent(getContext(), FastestRouteActivity.class);
            startActivity(fastestRouteActivity);
        }));

        ConstraintLayout faq = view.findViewById(R.id.account_faq);
        faq.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // When the build constant is set, the FAQ opens as a web page from Constants;
            // otherwise SupportActivity handles it.
            if (Constants.IS_KINTO_BUILD) {
                Intent faxiWebView = new Intent(getContext(), FaxiWebViewActivity.class);
                faxiWebView.putExtra("TITLE", getString(R.string.faqs));
                faxiWebView.putExtra("TYPE", "WebView - FAQ");
                faxiWebView.putExtra("URL", Constants.getFAQURL(getContext(), null));
                startActivity(faxiWebView);
            } else {
                Intent support = new Intent(getContext(), SupportActivity.class);
                startActivity(support);
            }
        }));

        ConstraintLayout contactUs = view.findViewById(R.id.account_feedback);
        contactUs.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // Opens the bug-reporting library's prompt directly, without launching an activity of
            // this app.
            BugReporting.show(0);
        }));

        ConstraintLayout notifications = view.findViewById(R.id.account_notifications);
        notifications.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent notifications1 = new Intent(getContext(), NotificationsActivity.class);
            startActivity(notifications1);
        }));

        // The theme row is shown only when the dark-mode constant is on and the API level is above
        // 28, i.e. Android 10 or later; otherwise it stays as the layout defines it and gets no
        // listener.
        if (Constants.IS_DARK_MODE_ENABLED && Build.VERSION.SDK_INT > 28) {
            ConstraintLayout apptheme = view.findViewById(R.id.account_apptheme);
            apptheme.setVisibility(View.VISIBLE);
            apptheme.setOnClickListener(new TrackedViewOnClickListener(v -> {
                DialogChangeTheme dialogChangeTheme = new DialogChangeTheme(getContext());
                dialogChangeTheme.show();
            }));
        }

        ConstraintLayout dataConsent = view.findViewById(R.id.account_data_consent);
        dataConsent.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent consentsIntent = new Intent(getContext(), ConsentActivity.class);
            // Opens consents without a continue button. Every CONSENTS_REQUEST result recounts the
            // badge, whatever the result code.
            consentsIntent.putExtra("hideContinueButton", true);
            startActivityForResult(consentsIntent, CONSENTS_REQUEST);
        }));

        ConstraintLayout termsAndCond = view.findViewById(R.id.account_terms_and_conditions);
        termsAndCond.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent faxiWebView = new Intent(getContext(), FaxiWebViewActivity.class);
            faxiWebView.putExtra("TITLE", getString(R.string.terms_and_conditions));
            faxiWebView.putExtra("TYPE", "WebView - Terms and Conditions");
            faxiWebView.putExtra("URL", Constants.getTermsAndConditionsURL(getContext(), null));
            startActivity(faxiWebView);
        }));

        ConstraintLayout privacyPolicy = view.findViewById(R.id.account_privacy_policy);
        privacyPolicy.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent faxiWebView = new Intent(getContext(), FaxiWebViewActivity.class);
            faxiWebView.putExtra("TITLE", getString(R.string.PrivacyPolicy));
            faxiWebView.putExtra("TYPE", "WebView - PrivacyPolicy");
            faxiWebView.putExtra("URL", Constants.getPrivacyPolicyURL(getContext(), null));
            startActivity(faxiWebView);
        }));

        ConstraintLayout lastActivity = view.findViewById(R.id.account_last_activity);
        lastActivity.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Intent accountLastActivity = new Intent(getContext(), AccountLastActivity.class);
            startActivity(accountLastActivity);
        }));

        ConstraintLayout signOut = view.findViewById(R.id.account_sign_out);
        signOut.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (navigationActivity != null)
                navigationActivity.buildSignOutDialog();
        }));

        ConstraintLayout changePhoto = view.findViewById(R.id.account_photo_holder);
        // Tapping the photo area opens the take / choose / delete / cancel dialog built in
        // selectImageOption.
        changePhoto.setOnClickListener(new TrackedViewOnClickListener(v -> selectImageOption()));

        try {
            // Throws inside requireNonNull when no user is stored; the catch only logs, so uid
            // stays null.
            uid = Objects.requireNonNull(UserHelper.getUser()).getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Logger.error(TAG, "NullPointerException: " + e.toString());
        }
        profilePicturePrefs = Objects.requireNonNull(getContext()).getSharedPreferences("Profile_picture_prefs", Context.MODE_PRIVATE);
        // Runs after uid is set because the picture URL and the preferences lookup both use it.
        loadProfilePicture();

        // Tapping the version text seven times opens the developer options
        appVersionText.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (++developerOptions == 7) {
                developerOptions = 0;
                showDeveloperOptions();
            }
        }, true));

        checkDataConsentBadge();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera or gallery Uri across recreation; onCreateView reads it back under the
        // same key.
        outState.putParcelable("pictureUri", pictureUri);
    }

    /**
     * Dispatches on the request code; most branches end in setupLayout or a follow-up activity,
     * and the picture branches chain capture or pick into crop and then upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PERSONAL_DETAILS_REQUEST) {
            // Both extras must be present, but only refreshLayout's value is read; reloadMap
            // merely has to exist.
            if (data != null && data.hasExtra("refreshLayout") && data.hasExtra("reloadMap")) {
                if (data.getBooleanExtra("refreshLayout", false)) {
                    setupLayout();
                }
            }
        } else if (requestCode == TICKETS_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // After RESULT_OK from tickets, a true topUp extra sends the user straight to the
                // digital wallet.
                if (data != null && data.hasExtra("topUp") && data.getBooleanExtra("topUp", false)) {
                    Intent digitalWalletActivity = new Intent(getContext(), DigitalWalletActivity.class);
                    startActivity(digitalWalletActivity);
                }
            }
        } else if (requestCode == SELECTOR_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("need")) {
                    if (navigationActivity != null)
                        navigationActivity.transportationModeChanged();
                    setupLayout();
                }
            }
        } else if (requestCode == COMMUNITY_REQUEST) {
            // Always rebuilds after the community screen, whatever the result code. It then
            // re-selects the currently stored organisation in NavigationActivity so the host
            // matches any change made there.
            setupLayout();
            if (navigationActivity != null) {
                Organisation organisation = UserHelper.getSelectedOrganisation();
                if (organisation != null) {
                    navigationActivity.selectOrganisation(organisation.getId(), false, null);
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // The result code is not checked here. Instead the temp file is decoded, and a null
            // bitmap (for example an empty file after a cancelled capture) skips cropping.
            Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath);
            if (bitmap != null) {
                cropImage(pictureUri);
            }
        } else if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK) {
            // The gallery returns the picked image's Uri in the result data, and that Uri goes to
            // the cropper.
            pictureUri = data.getData();
            cropImage(pictureUri);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropper returns to this fragment because cropImage starts it with this fragment.
            // On success the cropped image is shown at once and then uploaded, and uploadImage
            // reloads the server copy if the upload fails.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Bitmap bitmap;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), result.getUri());
                    profilePicture.setImageBitmap(bitmap);
                    if (result.getUri() != null)
                        uploadPhoto(result.getUri());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged, and the picture shown stays unchanged.
                Exception error = result.getError();
                Logger.error(TAG, error.getLocalizedMessage());
            }
        } else if (requestCode == CONSENTS_REQUEST) {
            checkDataConsentBadge();
        } else if (requestCode == WORKING_HOURS_REQUEST) {
            // The extra defaults to true, so the layout refreshes unless the activity explicitly
            // returns false; with null data nothing is refreshed.
            if (data != null && data.getBooleanExtra("registrationRemoved", true)) {
                setupLayout();
            }
        } else if (requestCode == VEHICLE_REQUEST) {
            setupLayout();
        } else if (requestCode == 1) {
            if (navigationActivity != null)
                navigationActivity.checkServices();
        }
    }

    /**
     * The three public refresh methods below all just rebuild the header and statistics through
     * setupLayout, for callers outside this fragment.
     */
    public void organisationChanged() {
        setupLayout();
    }

    public void transportationModeChanged() {
        setupLayout();
    }

    public void updateUI() {
        setupLayout();
    }

    /**
     * Starts the shimmer, fills in name, role and community, and then requests the statistics.
     * stopShimmer is called from both the success and the error callback.
     */
    private void setupLayout() {
        // The shimmer starts first. If there is no user, nothing below runs and stopShimmer is
        // never called, so the placeholder stays visible.
        startShimmer();
        User user = UserHelper.getUser();
        Organisation organisation = UserHelper.getSelectedOrganisation();
        if (user != null) {
            String name = "";
            // Builds the display name from first name and last name with one space. For example
            // "Ana" and "Lopez" give "Ana Lopez", only "Lopez" gives "Lopez", and neither gives
            // the login.
            if (user.getFirstname() != null && !user.getFirstname().equals("")) {
                name += user.getFirstname();
            }
            if (user.getName() != null && !user.getName().equals("")) {
                if (!name.equals(""))
                    name += " ";
                name += user.getName();
            }
            if (name.equals("")) {
                name = user.getLogin();
            }
            screenName.setText(name);

            // Maps the need code to a role label; a code outside these eight leaves the previous
            // role text untouched.
            String need = user.getNeed();
            if (need.equals("NA")) {
                role.setText(getString(R.string.Not_active));
            } else if (need.equals("D")) {
                role.setText(getString(R.string.A_driver));
            } else if (need.equals("P")) {
                role.setText(getString(R.string.A_passenger));
            } else if (need.equals("DP")) {
                role.setText(getString(R.string.A_driver_and_passenger));
            } else if (need.equals("W")) {
                role.setText(getString(R.string.A_walker));
            } else if (need.equals("C")) {
                role.setText(getString(R.string.A_cyclist));
            } else if (need.equals("T")) {
                role.setText(getString(R.string.Taking_public_transport));
            } else if (need.equals("X")) {
                role.setText(getString(R.string.Sharing_a_taxi));
            }

            // With no selected organisation, the community text keeps whatever it showed before.
            if (organisation != null) {
                communityName.setText(organisation.getName());
            }

            NetworkController.getInstance().getUserStatistics(user.getId(), false, true, new NetworkController.StatisticsItemListServerCallback() {
                @Override
                public void onSuccessResponse(List<StatisticsItem> statistics) {
                    // Walks a copy of the returned list. Types other than trip, ticket and leader
                    // are ignored, and a later item of the same type overwrites an earlier one.
                    List<StatisticsItem> copyStatistics = new ArrayList<>(statistics);
                    for (StatisticsItem item : copyStatistics) {
                        if (item.getType() == StatisticsItem.STATISTIC_TRIP) {
                            statisticTrips.setText(item.getValue());
                        } else if (item.getType() == StatisticsItem.STATISTIC_TICKET) {
                            statisticTickets.setText(item.getValue());
                        } else if (item.getType() == StatisticsItem.STATISTIC_LEADER) {
                            statisticRanking.setText(item.getValue());
                            statisticRankingUnit.setText(item.getUnit());
                        }
                    }
                    // Both the success and the error callback end the shimmer, so the statistics
                    // holder reappears even when the request fails.
                    stopShimmer();
                }

                @Override
                public void onErrorResponse(VolleyError response) {
                    Logger.error(TAG, "FaxiAPIError " + response);
                    stopShimmer();
                }
            });
        }
    }

    /**
     * Loads the user profile picture into the CircleImageView
     */
    private void loadProfilePicture() {
        User user = UserHelper.getUser();
        // Does nothing when the fragment is detached, since both the server lookup and the image
        // loader need a context.
        if (getContext() != null) {
            // The picture is fetched from the user endpoint with the PROFILEPIC file parameter,
            // built from uid.
            String profileImageRequest = StaticConstants.getServer(getContext()) + "/api/user/" + uid + "?file=PROFILEPIC";
            Logger.error(profileImageRequest);
            // Uses the larger of the stored timestamp and the user's tspic and passes it to
            // GlideHelper. For example, stored 1700 and user 1650 give 1700, while no stored entry
            // gives the user's value.
            if (user != null && user.getTspic() != null && user.getTspic() != 0) {
                long appropiateTspic;
                if (profilePicturePrefs.contains(uid)) {
                    if (profilePicturePrefs.getLong(uid, 0) < user.getTspic()) {
                        appropiateTspic = user.getTspic();
                    } else {
                        appropiateTspic = profilePicturePrefs.getLong(uid, 0);
                    }
                } else {
                    appropiateTspic = user.getTspic();
                }
                GlideHelper.cacheOrLoadProfileOrCarPicture(getContext(), profilePicture, profileImageRequest, appropiateTspic, true);
            } else
                profilePicture.setImageResource(R.drawable.ic_user_profile);
        }
    }

    /**
     * Only resets the view to the default icon; the server call and the stored data are handled in
     * deletePicture.
     */
    final void deleteProfilePicture() {
        profilePicture.setImageResource(R.drawable.ic_user_profile);
    }

    /**
     * Lets the host start the capture once camera permission is granted. The permission is
     * requested on navigationActivity with code 102, so its result reaches the activity, not this
     * fragment.
     */
    public void takePictureAfterPermissionGranted() {
        takePicture();
    }

    private void selectImageOption() {
        // Custom dialog whose four options each dismiss it after acting.
        View dialogView = View.inflate(getContext(), R.layout.profile_picture_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();

        TextView takePhotoView = dialogView.findViewById(R.id.pp_dialog_take_photo);
        TextView libraryView = dialogView.findViewById(R.id.pp_dialog_library);
        TextView deleteView = dialogView.findViewById(R.id.pp_dialog_delete);
        TextView cancelView = dialogView.findViewById(R.id.pp_dialog_cancel);

        takePhotoView.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                // 102: camera permission request code
                ActivityCompat.requestPermissions(navigationActivity, new String[]{Manifest.permission.CAMERA}, 102);
            }
            dialog.dismiss();
        }));

        libraryView.setOnClickListener(new TrackedViewOnClickListener(v -> {
            chooseFromGallery();
            dialog.dismiss();
        }));

        deleteView.setOnClickListener(new TrackedViewOnClickListener(v -> {
            deletePicture();
            dialog.dismiss();
        }));

        cancelView.setOnClickListener(new TrackedViewOnClickListener(v -> dialog.dismiss()));

        User user = UserHelper.getUser();
        if (user != null) {
            // Delete is offered only when the user has a non-zero picture timestamp. With no user,
            // the layout's default visibility is kept.
            if (user.getTspic() != null && user.getTspic() != 0) {
                deleteView.setVisibility(View.VISIBLE);
            } else {
                deleteView.setVisibility(View.GONE);
            }
        }

        dialog.setView(dialogView);
        dialog.show();
    }

    private void chooseFromGallery() {
        // Lets the user pick any image type; the result returns as REQUEST_IMAGE_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
    }

    private File createImageFile() {
        // The file name prefix has the form JPEG_yyyyMMdd_HHmmss_, and createTempFile adds a
        // unique suffix and .jpg in the app's external Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = null;
        try {
            imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            // The path is recorded only after the file is created. On IOException the method
            // returns null and currentPhotoPath keeps its old value.
            currentPhotoPath = imageFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }

    private void takePicture() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that can handle the capture intent, nothing happens and the user gets no
        // message.
        if (pictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            File photoFile;
            photoFile = createImageFile();
            if (photoFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pictureUri = FileProvider.getUriForFile(getContext(),
                            "com.dralevia.faxi" + ".fileprovider",
                            photoFile);
                } else {
                    pictureUri = Uri.fromFile(photoFile);
                }
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
                // Extras asking camera apps to open the front-facing camera; the capture is
                // written to pictureUri.
                pictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                pictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                pictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                startActivityForResult(pictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void cropImage(Uri imageUri) {
        // Crops to a 1:1 square saved as JPEG with a requested size of 512 by 512. The result
        // returns to onActivityResult as CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setRequestedSize(512, 512)
                .setAspectRatio(1, 1)
                .start(getContext(), this);
    }

    private void deletePicture() {
        // Runs only after the user confirms. On success it resets the view, drops the stored
        // timestamp and saves the user with tspic 0, so the delete option hides and
        // loadProfilePicture shows the default icon. On error it only logs.
        Runnable deletePhotoRunnable = new Runnable() {
            @Override
            public void run() {
                NetworkController.getInstance().deleteUserPicture("PROFILEPIC", new NetworkController.JsonServerCallback() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        deleteProfilePicture();
                        profilePicturePrefs.edit().remove(Objects.requireNonNull(UserHelper.getUser()).getId()).apply();
                        User user = UserHelper.getUser();
                        user.setTspic(0L);
                        UserHelper.updateUser(user);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error(TAG, "FaxiAPIError " + error);
                    }
                });
            }
        };
        showConfirmationDialog(getString(R.string.profile_picture_confirm_delete), deletePhotoRunnable);
    }

    private void uploadImage(final Bitmap imageBitmap) {
        // The preview was already set in onActivityResult. On success the server's tspic is stored
        // in the preferences and on the user; on a JSON or network error loadProfilePicture
        // restores the server copy.
        NetworkController.getInstance().uploadUserImage(uid, "PROFILEPIC", imageBitmap, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    User user = UserHelper.getUser();
                    if (user != null) {
                        JSONObject json = new JSONObject(response);
                        // getLong throws JSONException if the response has no numeric tspic, which
                        // sends control to the catch and its reload.
                        long new_tspic = json.getLong("tspic");
                        profilePicturePrefs.edit().putLong(user.getId(), new_tspic).apply();
                        user.setTspic(new_tspic);
                        UserHelper.updateUser(user);
                        profilePicture.setImageBitmap(imageBitmap);
                        FirebaseEvents.trackProfilePictureUploaded(user.getId());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "ERROR: " + e.getMessage());
                    loadProfilePicture();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "FaxiAPIError " + error);
                loadProfilePicture();
            }
        });
    }

    private void showConfirmationDialog(String text, final Runnable action) {
        // The dialog cannot be cancelled, so only yes or no close it; yes runs the action, and no
        // runs nothing.
        KintoDialog.KintoDialogBuilder dialogBuilder = new KintoDialog.KintoDialogBuilder(getContext());

        dialogBuilder
                .setMessage(text)
                .setPositiveButton(getString(R.string.yes), "remove_photo_dialog_yes", () -> {
                    action.run();
                })
                .setNegativeButton(getString(R.string.no), "remove_photo_dialog_no", null)
                .setCancelable(false)
                .create()
                .show();
    }

    private void uploadPhoto(Uri imageUri) {
        // Reads the cropped image back from its Uri and hands the bitmap to uploadImage; an
        // IOException while reading means nothing is uploaded.
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            uploadImage(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void checkDataConsentBadge() {
        User user = UserHelper.getUser();
        // The badge is counted only when consent details exist; otherwise it keeps its current
        // state. The count comes from the keys of the user's active platform consents.
        if (user != null && user.getConsent_det() != null && !user.getConsent_det().equals("")) {
            updateBadge(dataConsentBadge, Utils.checkMissingConsentBadges(ResponseParser.getActiveConsentsKeys(user.getPlatform_consents())));
        }
    }

    private void updateBadge(AppCompatTextView badge, int number) {
        // A positive count shows the badge, and zero or less hides it. For example, 5 shows "5",
        // 120 shows "99+", and 0 is hidden with text "0".
        if (number > 0) {
            badge.setVisibility(View.VISIBLE);
        } else
            badge.setVisibility(View.GONE);

        if (number > 99) {
            badge.setText("99+");
        } else {
            badge.setText(String.valueOf(number));
        }
    }

    private void showDeveloperOptions() {
        // A server change logs the user out, and a user switch returns to the initial page; a
        // platform configuration update needs no action here.
        DevOptionsDialog dialog = new DevOptionsDialog(navigationActivity);
        dialog.setDevOptionsListener(new DevOptionsDialog.DevOptionsInterface() {
            @Override
            public void onServerChanged() {
                if (navigationActivity != null)
                    navigationActivity.logOut();
            }

            @Override
            public void onUserHijacked() {
                if (navigationActivity != null)
                    navigationActivity.openInitialPage();
            }

            @Override
            public void onPlatformConfigurationUpdated() {

            }
        });
        dialog.show();
    }

    /**
     * startShimmer and stopShimmer are public so that code outside this fragment can toggle the
     * placeholder as well.
     */
    public void startShimmer() {
        statisticsHolder.setVisibility(View.GONE);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmer();
    }

    public void stopShimmer() {
        shimmerFrameLayout.stopShimmer();
        shimmerFrameLayout.setVisibility(View.GONE);
        statisticsHolder.setVisibility(View.VISIBLE);
    }
}
