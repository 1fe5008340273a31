/*
 * Runs the sign-up and log-in screen: a two-tab form with email, password, an optional platform
 * spinner and a terms switch, where one check button either registers and then logs in, or logs in
 * directly. After a successful server login, handleLogin walks the user through the organisation,
 * working-place, consent and terms checks. It launches WorkingHoursActivity or ConsentActivity for
 * results that call logIn again, and it ends in loggedIn, which finishes with RESULT_OK. A
 * verification panel replaces the form when the server reports code 1005, or when an activation
 * link, a notification extra or an UPDATE_UI broadcast arrives. That panel has resend,
 * resend-disabled and continue states, and the resend cooldown deadline is kept per email in
 * shared preferences. The fields fastcode, organisationByFastCode and selectedPlatform carry state
 * between the asynchronous network callbacks.
 */
package com.dralevia.faxi.onboarding;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.WorkingHoursActivity;
import com.dralevia.faxi.account.consents.ConsentActivity;
import com.dralevia.faxi.backgroundSync.AccountUtils;
import com.dralevia.faxi.dialogs.DevOptionsDialog;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.dialogs.TacPrivacyDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.geofence.GeofenceController;
import com.dralevia.faxi.journeys.helpers.NotificationView;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Platform;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.FaxiWebViewActivity;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.responses.OrganisationResponse;
import com.dralevia.faxi.onboarding.platformSelector.PlatformSpinnerAdapter;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.Constants;
import com.dralevia.faxi.utils.DeviceUtils;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller gets its outcome only through setResult in loggedIn. No other path in this class
 * calls setResult or finish, and onBackPressed never finishes the activity.
 */
public class OnboardingV2 extends LokaliseActivity {
    private static final java.lang.String TAG = "OnBoardingV2";
    /**
     * Action name that updateUIReceiver listens for on the LocalBroadcastManager; receiving it
     * switches the screen to the verified panel.
     */
    public static java.lang.String UPDATE_UI = "UPDATE_UI";
    /**
     * Counts taps on the logo. The seventh tap opens the developer options dialog and resets the
     * count to zero, so every further seven taps open it again.
     */
    private int developerOptions = 0;

    private KintoButtonPrimary checkButton;
    private com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch tacSwitch;

    private RelativeLayout signUpLayout;
    private RelativeLayout logInLayout;
    private FrameLayout signUpIndicator;
    private FrameLayout logInIndicator;
    private LinearLayout prpHolder;
    private ConstraintLayout tacHolder;
    private ConstraintLayout verifyHolder;
    private ImageView verifyLogo;
    private TextView verifyTittle;
    private TextView verifyDescriptionFirst;
    private TextView verifyDescriptionSecond;
    private KintoButtonSecondary verifyResend;
    private KintoButtonPrimary verifyContinue;

    /**
     * Holds the most recent KintoDialog built by the forgotten-password link or by
     * showNotApprovedDialog; showNotApprovedDialog reads it to avoid opening a second dialog over
     * one still showing.
     */
    private com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog alert;
    /**
     * Set from the FASTCODE intent extra. While it is non-null, a successful logIn first looks up
     * the matching organisation. It is cleared when that lookup fails and before the re-login that
     * follows request codes 11 and 13.
     */
    private java.lang.String fastcode = null;

    /**
     * Package-private, unlike the other views; the listener lambdas and anonymous callbacks read
     * it directly or as OnboardingV2.this.email.
     */
    android.widget.EditText email;
    private androidx.appcompat.widget.AppCompatEditText password;
    private com.google.android.material.textfield.TextInputLayout passwordHolder;
    private android.widget.FrameLayout platformSelectorHolder;

    private android.widget.ScrollView onbScrollView;

    /**
     * Created on first use in startProgressDialog and then reused, so at most one progress dialog
     * exists for the activity.
     */
    private ProgressDialog progressDialog;
    private FaxiWalkthroughVew faxiWalkthroughVew;
    /**
     * Chooses which validation and action the check button runs; set to true by the sign-up tab
     * and to false by the log-in tab.
     */
    private boolean signUpSelected = false;
    /**
     * First organisation returned for the fastcode. Nothing in this class resets it, so it stays
     * set after fastcode itself is nulled and is still read by handleLogin and loggedIn.
     */
    private Organisation organisationByFastCode;
    /**
     * Set only when ConsentActivity returns OK (request code 11); loggedIn then adds the
     * "registered" extra.
     */
    private boolean loginAfterRegistration = false;
    /**
     * Runs the cooldown-end runnables posted by startHandlerForResend; setupVerifyForContinue
     * clears everything queued on it.
     */
    private Handler resendHandler;

    /**
     * Key inside a shared-preferences file named after the email address. The value is an
     * epoch-millisecond deadline for the next resend, or -1 when no cooldown is pending.
     */
    private final java.lang.String PREF_KEY = "DELAY";
    private NotificationView notificationView;

    /**
     * Every platform last received from the server or from the UserHelper cache;
     * updatePlatformSelectorUI derives the spinner list from it.
     */
    private ArrayList<Platform> platformsList = new ArrayList<>();
    /**
     * Spinner contents. Index 0 is always the placeholder entry, so spinner positions map directly
     * to indices here.
     */
    private ArrayList<Platform> platformsListToShow = new ArrayList<>();
    private Platform selectedPlatform = null;


    /**
     * Wraps platformsListToShow itself, so updatePlatformSelectorUI only has to refill that list
     * and call notifyDataSetChanged.
     */
    private PlatformSpinnerAdapter platformSpinnerAdapter;
    /**
     * Built once in showTac and reused; the fragment tag check in showTac keeps a second copy from
     * being added.
     */
    private TacPrivacyDialog tacPrivacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initUI must run after setContentView because every view lookup depends on the inflated
        // layout; initUI also parses the launch intent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_v2);
        initUI();
        FirebaseEvents.trackOnboardingOpened();
        DeviceUtils.checkStoragePermission(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog so it does not outlive the activity window, and removes
        // the receiver that initUI registered.
        super.onDestroy();
        stopProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateUIReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackOnboardingV2(this);
        // Each return to the foreground with the verify panel showing fires a silent login. If it
        // succeeds, the panel switches to its continue state without any user action.
        if (verifyHolder.getVisibility() == View.VISIBLE) {
            tryToLoginUser();
        }
    }

    /**
     * Last cooldown runnable posted. It is non-null once any cooldown has been scheduled, which is
     * the guard setupVerifyForContinue uses before clearing the handler.
     */
    private java.lang.Runnable resendRunnable = null;

    /**
     * Order matters here. Views are looked up first, the tab and button listeners are attached
     * next, then setupLoginLayout selects the log-in tab and parseIntent may override that. The
     * receiver is registered last. checkButton and onbScrollView are assigned further down than
     * some listeners that use them, which works because those listeners only dereference them when
     * they fire.
     */
    private void initUI() {
        final TextView forgottenPassword = (TextView) findViewById(R.id.onb_forgotten);
        email = (EditText) findViewById(R.id.onb_email);
        password = (AppCompatEditText) findViewById(R.id.onb_password);
        passwordHolder = (TextInputLayout) this.findViewById(R.id.onb_passwordParent);
        platformSelectorHolder = (FrameLayout) this.findViewById(R.id.onb_platform_holder);
        Spinner spinner = (Spinner) this.findViewById(R.id.onb_plaform_selector);

        signUpLayout = (RelativeLayout) findViewById(R.id.onb_signup_layout);
        logInLayout = (RelativeLayout) findViewById(R.id.onb_login_layout);
        signUpIndicator = (FrameLayout) findViewById(R.id.onb_signup_indicator);
        logInIndicator = (FrameLayout) findViewById(R.id.onb_login_indicator);
        tacHolder = (ConstraintLayout) findViewById(R.id.onb_tacHolder);
        prpHolder = (LinearLayout) findViewById(R.id.onb_prpHolder);
        tacSwitch = (KintoSwitch) findViewById(R.id.onb_tacSwitch);
        LinearLayout tacViewHolder = (LinearLayout) findViewById(R.id.onb_tacViewHolder);
        verifyHolder = (ConstraintLayout) findViewById(R.id.onb_verify_holder);
        verifyLogo = (ImageView) findViewById(R.id.onb_verify_logo);
        verifyTittle = (TextView) findViewById(R.id.onb_verify_tittle);
        verifyDescriptionFirst = (TextView) findViewById(R.id.onb_verify_description_first);
        verifyDescriptionSecond = (TextView) findViewById(R.id.onb_verify_description_second);
        verifyContinue = (KintoButtonPrimary) findViewById(R.id.onb_continue_button);
        // With both fields filled it logs in with isVerificationClick true, so handleLogin leaves
        // the verify panel in place. Otherwise it hides the panel and falls back to the log-in tab
        // so the user can type credentials.
        verifyContinue.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (password.getText() != null && password.getText().length() > 0 && email.getText().length() > 0) {
                logIn(true, false);
            } else {
                verifyHolder.setVisibility(View.GONE);
                onbScrollView.setVisibility(View.VISIBLE);
                logInLayout.callOnClick();
            }
        }));
        verifyResend = (KintoButtonSecondary) findViewById(R.id.onb_resend_button);
        // Asks the server to send the verification mail again for the typed email. An empty email
        // field makes the click do nothing.
        verifyResend.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (OnboardingV2.this.email.getText() != null && OnboardingV2.this.email.getText().length() > 0) {
                NetworkController.getInstance().resendEmail(OnboardingV2.this.email.getText().toString(), new NetworkController.JsonServerCallback() {
                    @Override
                    public void onSuccessResponse(@NonNull JSONObject result) {
                        MessageDialog.buildDialog(OnboardingV2.this, "", getString(R.string.verification_mail_sent));
                    }

                    @Override
                    public void onErrorResponse(@NonNull VolleyError error) {
                        // Code 9025 puts the panel in its disabled state and starts a cooldown.
                        // Other errors are ignored and leave the panel unchanged.
                        if (error instanceof FaxiAPIError && ((FaxiAPIError) error).getErrc() == 9025) {
                            MessageDialog.buildDialog(OnboardingV2.this, "", getString(R.string.verification_too_many_attempts_title) + "\n\n" + getString(R.string.verification_too_many_attempts_text));
                            setupVerifyForResendDisabled();
                            // An existing deadline is reused so repeated attempts do not push it
                            // further out. With no stored value the deadline is now plus 3,600,000
                            // ms, one hour; for example a now of 1,000,000 stores 3,601,000.
                            long resendDELAY = getSharedPreferences(email.getText().toString(), MODE_PRIVATE).getLong(PREF_KEY, -1);
                            if (resendDELAY == -1) {
                                resendDELAY = 60 * 60 * 1000 + System.currentTimeMillis();
                            }
                            getSharedPreferences(email.getText().toString(), MODE_PRIVATE).edit().putLong(PREF_KEY, resendDELAY).apply();
                            // the stored value is a timestamp, the handler needs the remaining time
                            startHandlerForResend(resendDELAY - System.currentTimeMillis(), email.getText().toString());
                        }
                    }
                });
            }
        }));
        ImageView logo = (ImageView) this.findViewById(R.id.onb_logo);
        // The second constructor argument true is passed only for this listener, unlike the other
        // TrackedViewOnClickListener uses in this file.
        logo.setOnClickListener(new TrackedViewOnClickListener(v -> {
            developerOptions++;
            if (developerOptions == 7) {
                developerOptions = 0;
                showDeveloperOptions();
            }
        }, true));

        // Puts the verify panel in its initial resend state before any intent handling can change
        // it.
        setupVerifyForResend();
        resendHandler = new Handler();

        // Both legal links need a chosen platform because Constants builds the terms and privacy
        // URLs from it; without one, the user gets an info dialog instead.
        tacViewHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            FirebaseEvents.trackTacLearnMore();
            if (selectedPlatform != null) {
                Intent intent = new Intent(this, FaxiWebViewActivity.class);
                intent.putExtra("TITLE", getString(R.string.terms_and_conditions));
                intent.putExtra("TYPE", "WebView - Terms and Conditions");
                intent.putExtra("URL", Constants.getTermsAndConditionsURL(this,selectedPlatform));
                startActivity(intent);
            } else {
                showInfoDialog(getString(R.string.onboarding_select_platform_error));
            }
        }));
        prpHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            FirebaseEvents.trackPrivacyPolicyLearnMore();
            if (selectedPlatform != null) {
                Intent intent = new Intent(this, FaxiWebViewActivity.class);
                intent.putExtra("TITLE", getString(R.string.PrivacyPolicy));
                intent.putExtra("TYPE", "WebView - PrivacyPolicy");
                intent.putExtra("URL", Constants.getPrivacyPolicyURL(this,selectedPlatform));
                startActivity(intent);
            } else {
                showInfoDialog(getString(R.string.onboarding_select_platform_error));
            }
        }));

        if (Constants.IS_KINTO_BUILD) {
            ((TextView) findViewById(R.id.onb_register_title)).setVisibility(View.GONE);
        }

        // The adapter starts on the empty list; initialisePlatformSelector fills it once the
        // platform request returns.
        spinner.setAdapter(platformSpinnerAdapter = new PlatformSpinnerAdapter(this, platformsListToShow));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // position 0 is the placeholder entry
                    selectedPlatform = null;
                    Logger.error(TAG, "selected dummy platform");
                } else {
                    // Valid because the adapter and this lookup share platformsListToShow, so
                    // position n names the platform at index n.
                    selectedPlatform = platformsListToShow.get(position);
                    Logger.error(TAG, "platformSelector onItemSelected(): " + position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Logger.error(TAG, "platformSelector onNothingSelected()");
            }
        });

        // Asynchronous; until its callback runs, the spinner holds nothing and selectedPlatform
        // stays null unless updatePlatformSelectorUI sets a default.
        initialisePlatformSelector();

        email.setOnClickListener(new TrackedViewOnClickListener(v -> FirebaseEvents.trackEmailClicked()));
        password.setOnClickListener(new TrackedViewOnClickListener(v -> FirebaseEvents.trackPasswordClicked()));

        // Sign-up mode shows the terms and privacy rows, hides the forgotten-password link and
        // relabels the check button. updatePlatformSelectorUI then shows or hides the spinner
        // according to SIGNUP_PLATFORM_SELECTOR.
        signUpLayout.setOnClickListener(new TrackedViewOnClickListener(v -> {
            signUpIndicator.setVisibility(View.VISIBLE);
            logInIndicator.setVisibility(View.INVISIBLE);
            forgottenPassword.setVisibility(View.GONE);
            tacHolder.setVisibility(View.VISIBLE);
            prpHolder.setVisibility(View.VISIBLE);
            checkButton.setText(getString(R.string.next));
            password.setHint(getString(R.string.Password));
            signUpSelected = true;
            if (email.getText().toString().length() > 0) {
                FirebaseEvents.trackSignUpTabClicked();
            } else {
                FirebaseEvents.trackSignUpTabClicked();
            }
            updatePlatformSelectorUI();
        }));

        // Log-in mode mirrors the sign-up tab. Because updatePlatformSelectorUI reads
        // logInIndicator's visibility, the indicator must be set before that call.
        logInLayout.setOnClickListener(new TrackedViewOnClickListener(v -> {
            signUpIndicator.setVisibility(View.INVISIBLE);
            logInIndicator.setVisibility(View.VISIBLE);
            forgottenPassword.setVisibility(View.VISIBLE);
            tacHolder.setVisibility(View.GONE);
            prpHolder.setVisibility(View.GONE);
            checkButton.setText(getString(R.string.new_onboarding_log_in));
            password.setHint(getString(R.string.Password));
            signUpSelected = false;
            if (email.getText().toString().length() > 0) {
                FirebaseEvents.trackLogInTabClicked();
            } else {
                FirebaseEvents.trackLogInTabClicked();
            }
            updatePlatformSelectorUI();
        }));

        // Assigned only after the tab listeners that relabel it; setupLoginLayout, which clicks
        // the log-in tab, runs later in this method so checkButton is set by then.
        checkButton = findViewById(R.id.onb_checkButton);
        checkButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Utils.hideKeyboard(OnboardingV2.this, password);
            if (signUpSelected) {
                // Sign-up checks run in order (email format, password rules, terms switch) and
                // stop at the first failure, so only one message shows per tap.
                if (!Utils.validateEmail(getApplicationContext(), email.getText().toString())) {
                    showInfoDialog(getString(R.string.register_error_valid_email));
                } else if (!Utils.validatePassword(getApplicationContext(), password.getText().toString())) {
                    showInfoDialog(getString(R.string.Password_reset_limitations));
                } else if (!tacSwitch.isChecked()) {
                    showInfoDialog(getString(R.string.register_error_terms));
                } else {
                    FirebaseEvents.trackSignUpAction();
                    register();
                }
            } else {
                // Log-in only checks that the fields are not empty; wrong credentials are reported
                // by the server's error code in logIn.
                if (email.getText().toString().isEmpty()) {
                    showInfoDialog(getString(R.string.register_error_valid_email));
                } else if (password.getText().toString().isEmpty()) {
                    showInfoDialog(getString(R.string.register_error_password));
                } else {
                    FirebaseEvents.trackLogInAction();
                    logIn(false, false);
                }
            }
        }));

        forgottenPassword.setText(getText(R.string.Forgotten_password));
        forgottenPassword.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // The reset flow needs a well-formed email because the mail goes to the typed address;
            // the confirm dialog only opens when it passes.
            if (!Utils.validateEmail(getApplicationContext(), email.getText().toString())) {
                showInfoDialog(getString(R.string.register_error_valid_email));
            } else {
                Utils.hideKeyboard(OnboardingV2.this, email);
                alert = new KintoDialog.KintoDialogBuilder(this)
                        .setTitle(getString(R.string.Reset_password_dialog_title))
                        .setMessage(getString(R.string.Reset_password_dialog_message))
                        .setCancelable(true)
                        .setPositiveButton(
                                getString(R.string.ok),
                                "reset_password_dialog_ok",
                                () -> {
                                    // The progress dialog opens before the request, and
                                    // resetPasswordRequest closes it on every exit, including its
                                    // early return when no platform is chosen.
                                    startProgressDialog("", getString(R.string.Sending_mail));
                                    resetPasswordRequest(email.getText().toString());
                                })
                        .setNegativeButton(
                                getString(R.string.Cancel),
                                "reset_password_dialog_no",
                                null)
                        .create();

                alert.show();
            }
        }));

        onbScrollView = (ScrollView) findViewById(R.id.onb_scroll);
        faxiWalkthroughVew = (FaxiWalkthroughVew) findViewById(R.id.onb_faxi_walkthrough);
        // Runs when the walkthrough closes. A platform-load failure that happened while the
        // walkthrough covered the screen was only flagged, and its reload dialog is shown here
        // once.
        faxiWalkthroughVew.setiFaxiWalkthroughVew(() -> {
            faxiWalkthroughVew.setVisibility(View.GONE);
            if (Constants.SIGNUP_PLATFORM_SELECTOR || Constants.LOGIN_PLATFORM_SELECTOR) {
                if (showPlatformErrorDialog) {
                    buildFaxiDialog();
                    showPlatformErrorDialog = false;
                }
            }

        });

        notificationView = findViewById(R.id.onb_notification);
        notificationView.setOnCurrentStatusListener(new NotificationView.OnCurrentStatusListener() {
            @Override
            public void onActionFirstClick(int action) {
                //nothing
            }

            @Override
            public void onActionSecond(int action) {
                // Action 8 is used by the fastcode notifications and -1 by the lockout
                // notification, so the second action closes both kinds.
                if (action == 8 || action == -1) {
                    notificationView.hideNotificationView();
                }
            }
        });

        // Selects the log-in tab as the default before parseIntent, so extras such as FASTCODE or
        // an activation code can switch to another view.
        setupLoginLayout();
        parseIntent(getIntent());

        // Paired with the unregister call in onDestroy; the receiver reacts only to UPDATE_UI.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_UI);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateUIReceiver, filter);
    }

    /**
     * Handles each extra on its own, so one intent carrying several extras runs several branches
     * in the order written. It is called from initUI and again from onNewIntent.
     */
    private void parseIntent(Intent intent) {
        if (intent.hasExtra("EMAIL")) {
            String intentEmail = intent.getStringExtra("EMAIL");
            email.setText(intentEmail);
        }
        // A password-reset token opens PasswordResetActivity under request code 12;
        // onActivityResult copies the email it returns into the form.
        if (intent.hasExtra("received_token")) {
            Logger.e(TAG, "StaticConstants.TOKEN_RECEIVED");
            setupLoginLayout();
            Intent passwordResetIntent = new Intent(OnboardingV2.this, PasswordResetActivity.class);
            passwordResetIntent.putExtra("received_token", intent.getStringExtra("received_token"));
            startActivityForResult(passwordResetIntent, 12);
        }
        if (intent.hasExtra("activation_code")) {
            Logger.e(TAG, "StaticConstants.ACTIVATION_CODE");
            // Credentials come from the FaxiApp static fields set by logIn when it received code
            // 1005, so Continue can log in without retyping.
            email.setText(FaxiApp.userEmail);
            password.setText(FaxiApp.userPassword);
            NetworkController.getInstance().verifyEmail(intent.getStringExtra("activation_code"), new NetworkController.JsonServerCallback() {
                @Override
                public void onSuccessResponse(@NonNull JSONObject result) {
                    faxiWalkthroughVew.setVisibility(View.GONE);
                    onbScrollView.setVisibility(View.GONE);
                    setupVerifyForContinue(false);
                    verifyHolder.setVisibility(View.VISIBLE);
                }

                @Override
                public void onErrorResponse(@NonNull VolleyError error) {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                        Logger.error(faxiAPIError.getError());
                        // Code 9023 still shows the verified panel, but with the second
                        // description hidden; any other error returns to the log-in form with a
                        // message.
                        if (faxiAPIError.getErrc() == 9023) {
                            faxiWalkthroughVew.setVisibility(View.GONE);
                            onbScrollView.setVisibility(View.GONE);
                            setupVerifyForContinue(true);
                            verifyHolder.setVisibility(View.VISIBLE);
                        } else {
                            showInfoDialog(Utils.getStringResourceByErrorNumber(OnboardingV2.this, faxiAPIError.getErrc()));
                            setupLoginLayout();
                        }
                    } else {
                        showInfoDialog(getString(R.string.connection_error));
                        setupLoginLayout();
                    }
                }
            });
        }
        if (intent.hasExtra("FASTCODE")) {
            faxiWalkthroughVew.setVisibility(View.GONE);
            onbScrollView.setVisibility(View.VISIBLE);
            fastcode = intent.getStringExtra("FASTCODE");
            // An empty or missing fastcode is ignored, though the form is already made visible. A
            // real one switches to sign-up and shows a notification whose action 8 closes it.
            if (fastcode != null && !fastcode.equals("")) {
                signUpLayout.callOnClick();
                notificationView.showNotificationWithOneAction(8, getString(R.string.fastcode_login_popup_title), getString(R.string.fastcode_login_popup_subtitle), "fastcode_login_popup_title");
            }
        }
        // Same outcome as a successful activation: credentials are refilled from FaxiApp and the
        // panel opens in its continue state.
        if (intent.hasExtra("NOTIFICATION_VERIFICATION")) {
            Logger.e(TAG, "OnBoarding - notification received, user verified");
            email.setText(FaxiApp.userEmail);
            password.setText(FaxiApp.userPassword);
            faxiWalkthroughVew.setVisibility(View.GONE);
            onbScrollView.setVisibility(View.GONE);
            setupVerifyForContinue(false);
            verifyHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The activity is reused here; without setIntent, getIntent still returns the original
        // intent, which is the one loggedIn later sends back.
        super.onNewIntent(intent);
        Logger.e(TAG, "onNewIntent - parseIntent");
        parseIntent(intent);
    }

    /**
     * used for unverified email to check if the user may have been virified via email but WE DIDNT GOT the message
     */
    private void tryToLoginUser() {
        // Does nothing unless both fields hold text. With LOGIN_PLATFORM_SELECTOR on and no
        // platform chosen, it shows the platform error dialog even though the user started
        // nothing.
        if (email.getText() != null && email.getText().length() > 0 && password.getText() != null && password.getText().length() > 0) {
            Integer selectedPlatformPid = null;
            String applicationKey = "Faxi";
            if (Constants.LOGIN_PLATFORM_SELECTOR) {
                if (selectedPlatform == null) {
                    showInfoDialog(getString(R.string.onboarding_select_platform_error));
                    return;
                }
                selectedPlatformPid = selectedPlatform.getPid();
                applicationKey = selectedPlatform.getService();
            }
            NetworkController.getInstance().logIn(email.getText().toString(), password.getText().toString(), false, selectedPlatformPid, applicationKey, new NetworkController.EntityServerCallback() {
                @Override
                public void onSuccessResponse(@NonNull Entity entity) {
                    // A successful login proves the address is now verified; the returned entity
                    // is not stored or used.
                    setupVerifyForContinue(false);
                }

                @Override
                public void onErrorResponse(@NonNull VolleyError error) {
                    // Only resets the panel when Resend is clickable, so a running cooldown shown
                    // by the disabled state is not undone.
                    if (verifyResend.isClickable()) {
                        setupVerifyForResend();
                    }
                }
            });
        }
    }

    /**
     * Clears stored users, then logs in with the typed credentials. Without the login platform
     * selector it sends a null platform id and the "Faxi" application key. isVerificationClick and
     * openConsents are only passed on to handleLogin.
     */
    private void logIn(final boolean isVerificationClick, final boolean openConsents) {
        UserHelper.clearUsers();
        Integer selectedPlatformPid = null;
        String applicationKey = "Faxi";
        if (Constants.LOGIN_PLATFORM_SELECTOR) {
            if (selectedPlatform == null) {
                showInfoDialog(getString(R.string.onboarding_select_platform_error));
                return;
            }
            selectedPlatformPid = selectedPlatform.getPid();
            applicationKey = selectedPlatform.getService();
        }

        startProgressDialog("", getString(R.string.Connecting));
        NetworkController.getInstance().logIn(email.getText().toString(), password.getText().toString(), false, selectedPlatformPid, applicationKey, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(@NonNull Entity logInResult) {
                User loggedUser = (User) logInResult;
                // With a fastcode the organisation is fetched before handleLogin runs, so
                // handleLogin can compare platforms and organisation ids.
                if (fastcode != null) {
                    getOrganisationByFastcode(fastcode, loggedUser, isVerificationClick, openConsents);
                } else {
                    handleLogin(loggedUser, isVerificationClick, openConsents);
                }
            }

            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                stopProgressDialog();
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    int errrorCode = faxiAPIError.getErrc();
                    Logger.error(TAG, faxiAPIError.getError());
                    // Code 1001 shows a not-recognised message; code 1005 replaces the form with
                    // the verify panel and stores the credentials in FaxiApp for the
                    // activation-link and broadcast paths.
                    if (errrorCode == 1001) {
                        showInfoDialog(getString(R.string.Error_email_not_recognised));
                    } else if (errrorCode == 1005) {
                        onbScrollView.setVisibility(View.GONE);
                        faxiWalkthroughVew.setVisibility(View.GONE);
                        verifyHolder.setVisibility(View.VISIBLE);
                        FaxiApp.userEmail = email.getText().toString();
                        FaxiApp.userPassword = password.getText().toString();
                        setupVerifyForResend();
                        // Resumes a cooldown left in preferences. For example a deadline of
                        // 5,000,000 checked at 2,000,000 leaves 3,000,000 ms, so Resend stays
                        // disabled for that long; a deadline already passed leaves the plain
                        // resend state.
                        long resendDELAY = getSharedPreferences(email.getText().toString(), MODE_PRIVATE).getLong(PREF_KEY, -1);
                        if (resendDELAY != -1) {
                            resendDELAY -= System.currentTimeMillis();
                            if (resendDELAY > 0) {
                                setupVerifyForResendDisabled();
                                startHandlerForResend(resendDELAY, email.getText().toString());
                            }
                        }
                    } else if (errrorCode == 1038 || errrorCode == 1039 || errrorCode == 1040) {
                        handleLoginLockError(faxiAPIError);
                    } else {
                        showInfoDialog(Utils.getStringResourceByErrorNumber(OnboardingV2.this, faxiAPIError.getErrc()));
                    }
                } else {
                    showInfoDialog(getString(R.string.connection_error));
                }
            }
        });

    }

    /**
     * Chooses the next step from the logged-in user. With approved organisations and a verified
     * email it checks fastcode platform, a missing "Home" place, then terms before loggedIn. With
     * only organisations_na it offers a consent flow or the not-approved dialog. With neither it
     * opens the fastcode consent or looks up organisations by the email domain.
     */
    private void handleLogin(User loggedUser, boolean isVerificationClick, boolean openConsents) {
        if (loggedUser.getOrganisations() != null && loggedUser.getOrganisations().size() > 0) {
            // An emailv of "N" stops the flow with the not-verified message. Only this branch and
            // the organisations_na branch check it.
            if (!loggedUser.getEmailv().equals("N")) {
                if (fastcode != null && organisationByFastCode != null) {
                    // A fastcode organisation on a different platform id from the user's account
                    // only shows the wrong-country dialog; no login finishes.
                    if (organisationByFastCode.getIdpltf() != loggedUser.getIdpltf()) {
                        stopProgressDialog();
                        showFastLinkInfoDialog(getString(R.string.fastcode_popup_wrong_country_title), getString(R.string.fastcode_popup_wrong_country_subtitle), "fastcode_link_wrong_country");
                    } else {
                        boolean shouldSetupWorkPlaces = false;
                        // Only the organisation matching the fastcode is checked for a "Home"
                        // place. Others missing one do not block login on this path.
                        for (Organisation organisation : loggedUser.getOrganisations()) {
                            if (organisation.getId() == organisationByFastCode.getId()) {
                                if (UserHelper.getPlaceInOrganisation("Home", organisation.getId()) == null) {
                                    shouldSetupWorkPlaces = true;
                                }
                            }
                        }
                        if (shouldSetupWorkPlaces) {
                            stopProgressDialog();
                            Intent intent = new Intent(OnboardingV2.this, WorkingHoursActivity.class);
                            intent.putExtra("EXTRA_ORG_ID", organisationByFastCode.getId() + "");
                            intent.putExtra("EXTRA_PWD", password.getText().toString());
                            intent.putExtra("adminOnly", true);
                            intent.putExtra("showContinueButton", true);
                            intent.putExtra("hideRegistration", true);
                            startActivityForResult(intent, 13);
                        } else {
                            // On this path loggedIn receives openConsents as its adminOnly
                            // argument, so adminOnlyOid is added only when openConsents is true.
                            loggedIn(fastcode != null, false, openConsents);
                        }
                    }
                } else {
                    // Opens WorkingHoursActivity under code 13 for the first organisation lacking
                    // a "Home" place; break keeps it to one launch. The result re-enters logIn,
                    // which repeats the check for the next organisation.
                    boolean workPlacesMissing = false;
                    for (Organisation organisation : loggedUser.getOrganisations()) {
                        if (UserHelper.getPlaceInOrganisation("Home", organisation.getId()) == null) {
                            stopProgressDialog();
                            Intent intent = new Intent(OnboardingV2.this, WorkingHoursActivity.class);
                            intent.putExtra("EXTRA_ORG_ID", organisation.getId() + "");
                            intent.putExtra("EXTRA_PWD", password.getText().toString());
                            intent.putExtra("adminOnly", true);
                            intent.putExtra("showContinueButton", true);
                            intent.putExtra("hideRegistration", true);
                            startActivityForResult(intent, 13);
                            workPlacesMissing = true;
                            break;
                        }
                    }
                    if (!workPlacesMissing) {
                        // Terms are checked only when every organisation already has a place;
                        // without agreement the TacPrivacyDialog takes over and finishes through
                        // updateConsents.
                        if (Utils.checkTacAgreed()) {
                            loggedIn(fastcode != null, false, openConsents);
                        } else {
                            stopProgressDialog();
                            showTac();
                        }
                    }
                }

            } else {
                stopProgressDialog();
                showInfoDialog(getString(R.string.onboarding_not_verified));
            }
        } else if (loggedUser.getOrganisations_na() != null && loggedUser.getOrganisations_na().size() > 0) {
            stopProgressDialog();
            if (loggedUser.getEmailv().equals("N")) {
                showInfoDialog(getString(R.string.onboarding_not_verified));
            } else if (fastcode != null && organisationByFastCode != null) {
                if (organisationByFastCode.getIdpltf() != loggedUser.getIdpltf()) {
                    showFastLinkInfoDialog(getString(R.string.fastcode_popup_wrong_country_title), getString(R.string.fastcode_popup_wrong_country_subtitle), "fastcode_link_wrong_country");
                } else {
                    Intent intent = new Intent(OnboardingV2.this, ConsentActivity.class);
                    intent.putExtra("PWD", password.getText().toString());
                    intent.putExtra("OPEN_JOIN", true);
                    intent.putExtra("OID", String.valueOf(organisationByFastCode.getId()));
                    // Request code 11 is handled in onActivityResult, which sets
                    // loginAfterRegistration and logs in again without the fastcode.
                    startActivityForResult(intent, 11);
                }
            } else {
                showNotApprovedDialog();
            }
        } else {
            stopProgressDialog();
            if (fastcode != null && organisationByFastCode != null) {
                if (organisationByFastCode.getIdpltf() != loggedUser.getIdpltf()) {
                    showFastLinkInfoDialog(getString(R.string.fastcode_popup_wrong_country_title), getString(R.string.fastcode_popup_wrong_country_subtitle), "fastcode_link_wrong_country");
                } else {
                    Intent intent = new Intent(OnboardingV2.this, ConsentActivity.class);
                    intent.putExtra("PWD", password.getText().toString());
                    intent.putExtra("OPEN_JOIN", true);
                    intent.putExtra("OID", String.valueOf(organisationByFastCode.getId()));
                    startActivityForResult(intent, 11);
                }
            } else {

                getOrganisations(email.getText().toString().substring(email.getText().toString().indexOf("@") + 1));
            }
        }
        // Runs after every branch above, even one that just started another activity, and resets
        // the screen to the log-in tab.
        if (!isVerificationClick) {
            verifyHolder.setVisibility(View.GONE);
            onbScrollView.setVisibility(View.VISIBLE);
            logInLayout.performClick();
        }
    }

    /**
     * Sends both consents as JSON, [{"key":"t&c","val":"Y"},{"key":"prp","val":"Y"}]; the terms
     * switch has already been checked by the button listener.
     */
    private void register() {
        UserHelper.clearUsers();
        JSONArray consentsJSON = new JSONArray();
        try {
            JSONObject tacConsent = new JSONObject();
            tacConsent.put("key", "t&c");
            tacConsent.put("val", "Y");
            consentsJSON.put(tacConsent);

            JSONObject prpConsent = new JSONObject();
            prpConsent.put("key", "prp");
            prpConsent.put("val", "Y");
            consentsJSON.put(prpConsent);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without SIGNUP_PLATFORM_SELECTOR the account is registered on platform id 1 and the
        // server setting is left as it is.
        int selectedPlatformPid = 1;
        if (Constants.SIGNUP_PLATFORM_SELECTOR) {
            if (selectedPlatform == null) {
                showInfoDialog(getString(R.string.onboarding_select_platform_error));
                return;
            }
            selectedPlatformPid = selectedPlatform.getPid();

            StaticConstants.updateSelectedServer(this, String.format(Locale.ROOT, "https://%s", selectedPlatform.getUrl()));
        }

        startProgressDialog("", getString(R.string.Connecting));
        NetworkController.getInstance().registerAccount(email.getText().toString(), password.getText().toString(), consentsJSON.toString(), selectedPlatformPid, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject result) {
                stopProgressDialog();
                // optString defaults to "error", so a reply without rc counts as a failure and
                // shows the reply's "error" text.
                if (result.optString("rc", "error").equals("ok")) {
                    logIn(false, false);
                } else {
                    showInfoDialog(result.optString("error"));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(faxiAPIError.getError());
                    int errorCode = faxiAPIError.getErrc();
                    // For codes 1026 and 1035 with a fastcode present, the flow logs in with the
                    // typed credentials instead. Without one, both codes show the 1035 message.
                    if (errorCode == 1026 || errorCode == 1035) {
                        if (fastcode != null) {
                            logIn(false, false);
                        } else {
                            showInfoDialog(Utils.getStringResourceByErrorNumber(OnboardingV2.this, 1035));
                        }
                    } else {
                        showInfoDialog(Utils.getStringResourceByErrorNumber(OnboardingV2.this, faxiAPIError.getErrc()));
                    }
                } else {
                    showInfoDialog(getString(R.string.connection_error));
                }
            }
        });
    }

    /**
     * Shows the notification for login lockout errors
     */
    private void handleLoginLockError(FaxiAPIError error) {
        int errorCode = error.getErrc();
        String message = Utils.getStringResourceByErrorNumber(OnboardingV2.this, errorCode);
        String title = getString(R.string.lockout_warning);
        if (error.getPlaceholder_value() != null) {
            switch (errorCode) {
                case 1040: {
                    // For 1040 the placeholder must parse as an int. A value of "15" becomes "15"
                    // plus the minutes_plural form chosen for 15, replacing the marker.
                    int minutes = Integer.parseInt(error.getPlaceholder_value());
                    String minutesUnit = getResources().getQuantityString(R.plurals.minutes_plural, minutes);
                    String placeholderValue = String.format(Locale.getDefault(), "%d %s", minutes, minutesUnit);
                    message = message.replace("%%PLACEHOLDER_VALUE%%", placeholderValue);
                    break;
                }
                case 1038: {
                    message = message.replace("%%PLACEHOLDER_VALUE%%", error.getPlaceholder_value());
                    break;

                }
            }
        }
        if (errorCode == 1040) {
            title = getString(R.string.error_1040_subtitle);
        }
        // The analytics tag is built from the code, for example "error_1040".
        notificationView.showNotificationWithOneAction(-1, title, message, String.format(Locale.getDefault(), "error_%d", errorCode));
    }

    /**
     * Records terms agreement only. Success and failure both finish through loggedIn, so a failed
     * update never holds the user on this screen.
     */
    private void updateConsents() {
        JSONArray consentsJSON = new JSONArray();

        JSONObject tacConsent = new JSONObject();
        try {
            tacConsent.put("key", "t&c");
            tacConsent.put("val", "Y");
            consentsJSON.put(tacConsent);

            Map<String, String> param = new HashMap<>();
            param.put("consent", consentsJSON.toString());
            NetworkController.getInstance().updateUserInfo(param, new NetworkController.StringServerCallback() {
                @Override
                public void onSuccessResponse(@NonNull String result) {
                    // openConsents follows Constants.IS_FAXI_BUILD, so the caller is asked to open
                    // consents only in that build.
                    loggedIn(fastcode != null, Constants.IS_FAXI_BUILD, false);
                }

                @Override
                public void onErrorResponse(@NonNull VolleyError error) {
                    error.printStackTrace();
                    loggedIn(fastcode != null, Constants.IS_FAXI_BUILD, false);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes this activity. It only leaves the verify panel when Continue is not
        // clickable, meaning the resend or disabled state; in the verified state or on the form it
        // does nothing.
        if (verifyHolder.getVisibility() == View.VISIBLE && !verifyContinue.isClickable()) {
            verifyHolder.setVisibility(View.GONE);
            onbScrollView.setVisibility(View.VISIBLE);
            logInLayout.performClick();
        }
    }

    /**
     * Request codes: 11 ConsentActivity, 12 PasswordResetActivity, 13 WorkingHoursActivity; 14
     * with RESULT_OK logs in again. Codes 11 and 13 drop the fastcode before logging in so the
     * fastcode lookup does not run a second time.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && resultCode == RESULT_OK) {
            loginAfterRegistration = true;
            if (fastcode != null) {
                fastcode = null;
            }
            logIn(false, false);
        }
        if (requestCode == 12 && resultCode == RESULT_OK && data.hasExtra("EMAIL")) {
            String intentEmail = data.getStringExtra("EMAIL");
            email.setText(intentEmail);
        }
        if (requestCode == 13 && resultCode == RESULT_OK) {
            if (fastcode != null) {
                fastcode = null;
            }
            // openConsents true reaches loggedIn as its adminOnly argument through handleLogin,
            // adding adminOnlyOid when organisationByFastCode is set.
            logIn(false, true);
        }

        if (requestCode == 14 && resultCode == RESULT_OK) {
            logIn(false, false);
        }
        // Runs for every result, including cancelled ones, so a visible verify panel is always
        // replaced by the log-in form.
        if (verifyHolder.getVisibility() == View.VISIBLE) {
            verifyHolder.setVisibility(View.GONE);
            onbScrollView.setVisibility(View.VISIBLE);
            logInLayout.performClick();
        }
    }

    /**
     * Ends the activity with RESULT_OK. The extras tell the caller whether a registration
     * happened, which fastcode was used, whether to open consents and which organisation is
     * admin-only. Every successful path and the developer hijack option end here.
     */
    private void loggedIn(boolean fastcode, boolean openConsents, boolean adminOnly) {
        // Reuses the launch intent as the result, so extras it carried (such as EMAIL or FASTCODE)
        // also reach the caller alongside the ones added here.
        Intent resultIntent = getIntent();
        resultIntent.putExtra("loggedIn", true);
        if (loginAfterRegistration) {
            resultIntent.putExtra("registered", true);
        }
        if (fastcode) {
            resultIntent.putExtra("fastcode", OnboardingV2.this.fastcode);
        }
        if (openConsents) {
            resultIntent.putExtra("openConsents", true);
        }
        if (adminOnly && organisationByFastCode != null) {
            resultIntent.putExtra("adminOnlyOid", organisationByFastCode.getId());
        }
        stopProgressDialog();
        OnboardingV2.this.setResult(RESULT_OK, resultIntent);
        // Passing zero for both animations makes the finish happen with no transition.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Queries the current server, for example ".../api/organisation?app=A&fastcode=ABC", and then
     * continues into handleLogin with the logged-in user.
     */
    private void getOrganisationByFastcode(String id, final User loggedUser, final boolean isVerificationClick, final boolean openConsents) {
        String url = StaticConstants.getServer(OnboardingV2.this) + "/api/organisation?app=A&fastcode=" + id;
        NetworkController.getInstance().getOrganisations(url, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(@NonNull Entity result) {
                List<Organisation> organisations = ((OrganisationResponse) result).getOrganisations();
                // Only the first organisation is kept. An empty list leaves organisationByFastCode
                // as it was, and handleLogin then takes its non-fastcode paths.
                if (organisations.size() > 0) {
                    organisationByFastCode = organisations.get(0);
                }
                handleLogin(loggedUser, isVerificationClick, openConsents);
            }

            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "getOrganisationByFastcode ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    notificationView.showNotificationWithOneAction(8, getString(R.string.Error), Utils.getStringResourceByErrorNumber(OnboardingV2.this, faxiAPIError.getErrc()), "fastcode_login_popup_invalid_fastcode");
                } else {
                    Logger.error(TAG, "getOrganisationByFastcode Connection error");
                    notificationView.showNotificationWithOneAction(8, getString(R.string.Error), getString(R.string.connection_error), "fastcode_login_popup_invalid_fastcode");
                }
                // On failure handleLogin is not called, so login does not finish. Nulling fastcode
                // makes the next attempt skip this lookup.
                stopProgressDialog();
                fastcode = null;
            }
        });
    }

    /**
     * Any organisation for the email domain leads to joinCommunity. An empty list or any error
     * leads to searchCommunity, so the user always reaches ConsentActivity.
     */
    private void getOrganisations(String domain) {
        String url = StaticConstants.getServer(OnboardingV2.this) + "/api/organisation?app=A&domain=" + domain;
        NetworkController.getInstance().getOrganisations(url, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(@NonNull Entity result) {
                List<Organisation> organisations = ((OrganisationResponse) result).getOrganisations();
                stopProgressDialog();

                if (organisations.size() > 0) {
                    joinCommunity();
                } else {
                    searchCommunity();
                }
            }

            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                stopProgressDialog();
                searchCommunity();
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error("FaxiApiError: " + faxiAPIError.getErrc());
                }
            }
        });
    }

    /**
     * Opens the consent screen in join mode under code 11, passing the typed password.
     */
    private void joinCommunity() {
        Intent intent = new Intent(OnboardingV2.this, ConsentActivity.class);
        intent.putExtra("PWD", password.getText().toString());
        intent.putExtra("OPEN_JOIN", true);
        startActivityForResult(intent, 11);
    }

    /**
     * Same as joinCommunity but in no-results mode; the result still returns under code 11.
     */
    private void searchCommunity() {
        Intent intent = new Intent(OnboardingV2.this, ConsentActivity.class);
        intent.putExtra("PWD", password.getText().toString());
        intent.putExtra("NO_RESULTS", true);
        intent.putExtra("OPEN_JOIN", false);
        startActivityForResult(intent, 11);
    }

    /**
     * URL-encodes the email and the server base with a trailing slash as UTF-8 before sending; if
     * encoding throws, both keep their initial values.
     */
    private void resetPasswordRequest(String email) {
        String encodedEmail = "";
        String myLink = "";

        try {
            encodedEmail = URLEncoder.encode(email, "UTF-8");
            myLink = URLEncoder.encode(StaticConstants.getServer(this) + "/", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(e.toString());
        }

        Logger.info("Encoded email: " + encodedEmail);
        Logger.info("Encoded link: " + myLink);

        if (this.email.getText().toString().length() > 0) {
            FirebaseEvents.trackResetPassword();
        } else {
            FirebaseEvents.trackResetPassword();
        }

        String applicationKey = "Faxi";
        // The platform check runs after the caller opened the progress dialog, which is why this
        // branch stops it before returning.
        if (Constants.LOGIN_PLATFORM_SELECTOR) {
            if (selectedPlatform == null) {
                stopProgressDialog();
                showInfoDialog(getString(R.string.onboarding_select_platform_error));
                return;
            }
            applicationKey = selectedPlatform.getService();
        }

        NetworkController.getInstance().requestPasswordReset(encodedEmail, myLink, applicationKey, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(@NonNull String result) {
                FirebaseEvents.trackForgottenPassword();
                showInfoDialog(getString(R.string.Email_sent_message));
                stopProgressDialog();
            }

            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                stopProgressDialog();
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error("Error: " + faxiAPIError.getErrc());
                    if (faxiAPIError.getErrc() == 1009) {
                        showInfoDialog(getString(R.string.Error_email_not_recognised));
                    } else {
                        showInfoDialog(Utils.getStringResourceByErrorNumber(OnboardingV2.this, faxiAPIError.getErrc()));
                    }
                } else {
                    Logger.error("Error: " + error);
                    showInfoDialog(getString(R.string.Error_unknown));
                }
            }
        });
    }


    /**
     * Shows a cancelable message with one OK button; the tag labels the button and the click has
     * no action beyond closing.
     */
    private void showFastLinkInfoDialog(String title, String message, String tag) {
        KintoDialog alert = new KintoDialog.KintoDialogBuilder(OnboardingV2.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        OnboardingV2.this.getString(R.string.ok),
                        tag,
                        null)
                .setCancelable(true)
                .create();
        alert.show();
    }

    /**
     * Reuses the consent dialog layout with only the text, the close icon and the request-sent
     * button left visible. The dialog is not cancelable, so one of those two controls must dismiss
     * it.
     */
    private void showInfoDialog(String message) {
        View dialogViewGroup = View.inflate(this, R.layout.dialog_consent, null);
        AlertDialog instructionDialog = new AlertDialog.Builder(this).create();

        ImageView instructionImage = (ImageView) dialogViewGroup.findViewById(R.id.dialog_consent_icon);
        ImageView instructionClose = (ImageView) dialogViewGroup.findViewById(R.id.dialog_consent_close_button);
        TextView instructionTitle = (TextView) dialogViewGroup.findViewById(R.id.dialog_consent_title);
        TextView instructionText = (TextView) dialogViewGroup.findViewById(R.id.dialog_consent_text);
        KintoButtonSecondary cancelButton = (KintoButtonSecondary) dialogViewGroup.findViewById(R.id.dialog_consent_cancel);
        KintoButtonPrimary checkButton = (KintoButtonPrimary) dialogViewGroup.findViewById(R.id.dialog_consent_confirm);
        KintoButtonPrimary requestSent = (KintoButtonPrimary) dialogViewGroup.findViewById(R.id.dialog_consent_confirm_request_sent);

        cancelButton.setVisibility(View.GONE);
        checkButton.setVisibility(View.GONE);
        requestSent.setVisibility(View.VISIBLE);
        instructionImage.setVisibility(View.GONE);
        instructionTitle.setVisibility(View.GONE);

        instructionText.setText(message);
        instructionClose.setOnClickListener(v -> instructionDialog.dismiss());
        requestSent.setOnClickListener(v -> instructionDialog.dismiss());

        instructionDialog.setView(dialogViewGroup);
        instructionDialog.setCancelable(false);

        // Skipped while the activity is finishing, so messages raised by late callbacks are
        // dropped.
        if (!isFinishing()) {
            instructionDialog.show();
        }

    }

    private BroadcastReceiver updateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same steps as the NOTIFICATION_VERIFICATION branch of parseIntent, driven by a local
            // broadcast while the activity is running.
            email.setText(FaxiApp.userEmail);
            password.setText(FaxiApp.userPassword);
            faxiWalkthroughVew.setVisibility(View.GONE);
            onbScrollView.setVisibility(View.GONE);
            setupVerifyForContinue(false);
            verifyHolder.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Updates the one shared dialog and shows it only when it is not already showing and the
     * activity is alive, so nested calls just change its message.
     */
    private void startProgressDialog(String title, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(OnboardingV2.this);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        if (progressDialog != null && !progressDialog.isShowing() && !isDestroyed() && !isFinishing()) {
            progressDialog.show();
        }
    }

    private void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A new not-approved dialog replaces alert unless the previous one is still showing; "yes"
     * leads to joinCommunity and "no" only closes it.
     */
    private void showNotApprovedDialog() {
        if (alert != null) {
            if (!alert.isShowing()) {
                alert = new KintoDialog.KintoDialogBuilder(OnboardingV2.this)
                        .setTitle(getString(R.string.onboarding_not_approved_title))
                        .setMessage(getString(R.string.onboarding_not_approved))
                        .setCancelable(false)
                        .setNegativeButton(
                                getString(R.string.no),
                                "not_approved_dialog_no",
                                null)
                        .setPositiveButton(
                                getString(R.string.yes),
                                "not_approved_dialog_yes",
                                () -> joinCommunity())
                        .create();
                alert.show();
            }
        } else {
            alert = new KintoDialog.KintoDialogBuilder(OnboardingV2.this)
                    .setTitle(getString(R.string.onboarding_not_approved_title))
                    .setMessage(getString(R.string.onboarding_not_approved))
                    .setCancelable(false)
                    .setNegativeButton(
                            getString(R.string.no),
                            "not_approved_dialog_no",
                            null)
                    .setPositiveButton(
                            getString(R.string.yes),
                            "not_approved_dialog_yes",
                            () -> joinCommunity())
                    .create();
            alert.show();
        }
    }

    /**
     * The "TACDIALOG" fragment tag keeps a second dialog from being added while one is attached.
     */
    private void showTac() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.findFragmentByTag("TACDIALOG") == null) {
            if (tacPrivacyDialog == null) {
                tacPrivacyDialog = new TacPrivacyDialog();
                tacPrivacyDialog.setCancelable(false);
                tacPrivacyDialog.setDialogInterface(new TacPrivacyDialog.TacDialogInterface() {
                    @Override
                    public void agreeAndContinue() {
                        // Agreement closes the dialog, shows progress and sends the consent;
                        // updateConsents then finishes through loggedIn.
                        tacPrivacyDialog.dismiss();
                        startProgressDialog("", getString(R.string.Connecting));
                        updateConsents();
                    }

                    @Override
                    public void viewTac() {
                        if (selectedPlatform != null) {
                            Intent intent = new Intent(OnboardingV2.this, FaxiWebViewActivity.class);
                            intent.putExtra("TITLE", getString(R.string.terms_and_conditions));
                            intent.putExtra("TYPE", "WebView - Terms and Conditions");
                            intent.putExtra("URL", Constants.getTermsAndConditionsURL(OnboardingV2.this,selectedPlatform));
                            startActivity(intent);
                        } else {
                            showInfoDialog(getString(R.string.onboarding_select_platform_error));
                        }
                    }

                    @Override
                    public void viewPrp() {
                        if (selectedPlatform != null) {
                            Intent intent = new Intent(OnboardingV2.this, FaxiWebViewActivity.class);
                            intent.putExtra("TITLE", getString(R.string.PrivacyPolicy));
                            intent.putExtra("TYPE", "WebView - PrivacyPolicy");
                            intent.putExtra("URL", Constants.getPrivacyPolicyURL(OnboardingV2.this,selectedPlatform));
                            startActivity(intent);
                        } else {
                            showInfoDialog(getString(R.string.onboarding_select_platform_error));
                        }
                    }

                    @Override
                    public void signOut() {
                        // Clears the stored users, sync account and geofences and closes the
                        // dialog; the user stays on this screen.
                        UserHelper.clearUsers();
                        AccountUtils.RemoveSyncAccount(OnboardingV2.this);
                        GeofenceController.getInstance().removeGeofences(UserHelper.getOriginGeofences(), OnboardingV2.this);
                        tacPrivacyDialog.dismiss();
                    }
                });
            }
            tacPrivacyDialog.show(getSupportFragmentManager(), "TACDIALOG");

        }
    }

    /**
     * Initial verify state: Resend active, Continue dimmed and not clickable. onBackPressed reads
     * that unclickable Continue to allow leaving the panel.
     */
    private void setupVerifyForResend() {
        verifyLogo.setBackgroundResource(R.drawable.ic_email);
        verifyLogo.setAlpha(1f);
        verifyTittle.setText(R.string.verify_your_email);
        verifyDescriptionFirst.setText(R.string.verify_text_1);
        verifyDescriptionSecond.setText(R.string.verify_text_2);
        verifyResend.setVisibility(View.VISIBLE);
        verifyResend.setAlpha(1);
        verifyResend.setClickable(true);
        verifyContinue.setAlpha(0.6F);
        verifyContinue.setClickable(false);
    }

    /**
     * Verified state: Resend hidden and Continue active. The flag hides the second description for
     * the 9023 activation case.
     */
    private void setupVerifyForContinue(boolean activationCodeForVerifiedUsed) {
        verifyLogo.setBackgroundResource(R.drawable.ic_email_verified);
        verifyLogo.setAlpha(1f);
        verifyTittle.setText(R.string.title_verified);
        verifyDescriptionFirst.setText(R.string.verified_text1);
        verifyDescriptionSecond.setText(R.string.verified_text2);
        verifyResend.setVisibility(View.GONE);
        verifyContinue.setAlpha(1);
        verifyContinue.setClickable(true);
        if (activationCodeForVerifiedUsed) {
            verifyDescriptionSecond.setVisibility(View.GONE);
        }
        // Removes every pending cooldown end so none can switch the verified screen back to the
        // resend state.
        if (resendRunnable != null) {
            resendHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Cooldown state: both buttons dimmed and not clickable until the runnable from
     * startHandlerForResend calls setupVerifyForResend.
     */
    final void setupVerifyForResendDisabled() {
        verifyLogo.setBackgroundResource(R.drawable.ic_email);
        verifyLogo.setAlpha(0.6F);
        verifyTittle.setText(R.string.verify_your_email);
        verifyDescriptionFirst.setText(R.string.resend_text1);
        verifyDescriptionSecond.setText(R.string.resend_text2);
        verifyResend.setVisibility(View.VISIBLE);
        verifyResend.setClickable(false);
        verifyResend.setAlpha(0.6F);
        verifyContinue.setAlpha(0.6F);
        verifyContinue.setClickable(false);
    }

    /**
     * Shows the form and clicks the log-in tab, whose listener sets the log-in state and refreshes
     * the platform selector.
     */
    private void setupLoginLayout() {
        onbScrollView.setVisibility(View.VISIBLE);
        logInLayout.performClick();
    }

    /**
     * Schedules the end of a cooldown only while the verify panel is showing. When it fires, it
     * resets the stored deadline for that email to -1 and re-enables Resend. Each call posts one
     * more runnable, and setupVerifyForContinue clears them all.
     */
    final void startHandlerForResend(long delay, String email) {
        if (verifyHolder.getVisibility() == View.VISIBLE) {
            resendRunnable = () -> {
                getSharedPreferences(email, MODE_PRIVATE).edit().putLong(PREF_KEY, -1).apply();
                setupVerifyForResend();
            };
            resendHandler.postDelayed(resendRunnable, delay);
        }
    }

    /**
     * Fetches the platform list. On success the list is replaced. A server error shows a message.
     * Other errors fall back to cached platforms. With no cache and a selector flag on, a reload
     * dialog is shown now, or after the walkthrough closes if it is still visible.
     */
    private void initialisePlatformSelector() {
        NetworkController.getInstance().getListOfPlatforms(new NetworkController.PlatformsCallback() {
            @Override
            public void onSuccessResponse(@NonNull List<Platform> result) {
                stopProgressDialog();
                platformsList.clear();
                platformsList.addAll(result);
                updatePlatformSelectorUI();
            }

            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                stopProgressDialog();
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    MessageDialog.buildDialog(OnboardingV2.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(OnboardingV2.this, faxiAPIError.getErrc()));

                } else {
                    List<Platform> platforms = UserHelper.getPlatforms();
                    if (platforms.size() > 0) {
                        platformsList.clear();
                        platformsList.addAll(platforms);
                        updatePlatformSelectorUI();
                    } else if (Constants.SIGNUP_PLATFORM_SELECTOR || Constants.LOGIN_PLATFORM_SELECTOR) {
                        if (faxiWalkthroughVew.getVisibility() == View.GONE) {
                            buildFaxiDialog();
                        } else {
                            showPlatformErrorDialog = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the spinner list as the placeholder followed by every platform, or only those
     * ConfigurationUtils returns for the service. It then shows the selector for the current tab
     * and picks the background drawable so the password field's bottom edge matches.
     */
    private void updatePlatformSelectorUI() {
        platformsListToShow.clear();
        Platform dummyPlatform = new Platform();
        dummyPlatform.setName(getString(R.string.onboarding_select_platform));
        platformsListToShow.add(dummyPlatform);
        if (Constants.SHOW_ALL_PLATFORMS) {
            platformsListToShow.addAll(platformsList);
        } else {
            platformsListToShow.addAll(ConfigurationUtils.getPlaformsPerService(platformsList));
        }
        platformSpinnerAdapter.notifyDataSetChanged();
        boolean showPlatformSelector = true;
        if (logInIndicator.getVisibility() == View.VISIBLE) {
            showPlatformSelector = Constants.LOGIN_PLATFORM_SELECTOR;
        } else {
            showPlatformSelector = Constants.SIGNUP_PLATFORM_SELECTOR;
        }
        // platformsListToShow always holds the placeholder at this point, so only the flag for the
        // current tab decides visibility.
        if (showPlatformSelector && platformsListToShow.size() > 0) {
            platformSelectorHolder.setVisibility(View.VISIBLE);
            passwordHolder.setBackgroundResource(R.drawable.onb_white_background_middle);
        } else {
            platformSelectorHolder.setVisibility(View.GONE);
            passwordHolder.setBackgroundResource(R.drawable.onb_white_background_bottom);
        }

        // Without SIGNUP_PLATFORM_SELECTOR this runs on every tab switch and list reload and sets
        // selectedPlatform to platform id 1 from UserHelper, replacing any spinner choice.
        if (!Constants.SIGNUP_PLATFORM_SELECTOR) {
            selectedPlatform = UserHelper.getPlatform(1);
        }
    }

    /**
     * A server change reloads platforms behind a progress dialog that the platform callback
     * closes. A configuration update reloads without one. A hijacked user finishes at once through
     * loggedIn.
     */
    private void showDeveloperOptions() {
        DevOptionsDialog devOptionsDialog = new DevOptionsDialog(this);
        devOptionsDialog.setDevOptionsListener(new DevOptionsDialog.DevOptionsInterface() {
            @Override
            public void onServerChanged() {
                startProgressDialog("", getString(R.string.loading));
                initialisePlatformSelector();
            }

            @Override
            public void onPlatformConfigurationUpdated() {
                initialisePlatformSelector();

            }

            @Override
            public void onUserHijacked() {
                loggedIn(false, false, false);

            }
        });
        devOptionsDialog.show();
    }

    /**
     * Set when the platform load fails while the walkthrough is visible; the walkthrough's close
     * listener shows the reload dialog and clears this flag.
     */
    private boolean showPlatformErrorDialog = false;

    /**
     * Not cancelable, so the only way out is Reload, which calls initialisePlatformSelector again;
     * further failures can show the dialog again.
     */
    private void buildFaxiDialog() {
        OnboardingV2 activity = this;
        KintoDialog.KintoDialogBuilder dialogBuilder = new KintoDialog.KintoDialogBuilder(activity);
        KintoDialog dialog = dialogBuilder.setTitle(getString(R.string.onboarding_platform_retrieval_error_title)).setMessage(getString(R.string.onboarding_platform_retrieval_error_text)).setPositiveButton(getString(R.string.onboarding_platform_reload), "tag_reload_platforms", () -> {
            activity.initialisePlatformSelector();
        }).setCancelable(false).create();
        dialog.show();
    }
}
