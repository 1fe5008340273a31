/*
 * Shows and edits a user's carpooling preferences (gender, same-gender rides, quiet rides,
 * smoking) as radio groups, each stored as a one-letter code. fillData loads the stored user's
 * codes into the current* fields and checks the matching radios. Every radio click compares the
 * radios with those fields and shows the save/cancel bar only when something differs. Saving asks
 * for confirmation, sends only the changed fields, then on success fetches the user again and
 * reloads, so the current* fields are the baseline for both change detection and the request body.
 */
package com.dralevia.faxi.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CarpoolingPreferencesActivity extends LokaliseActivity {
    private static final String TAG = "CarpoolingPreferencesActivity";

    private AppCompatRadioButton femaleGenderRadio, maleGenderRadio, otherGenderRadio;
    private AppCompatRadioButton yesSameRadio, dontSameRadio;
    private AppCompatRadioButton yesQuietRadio, noQuietRadio, dontQuietRadio;
    private AppCompatRadioButton yesSmokingRadio, noSmokingRadio, dontSmokingRadio;

    private LinearLayout bottomButtons;
    private ProgressDialog progressDialog;

    /**
     * Last loaded codes. They are never null after fillData, which the equals calls in
     * checkIfTextChanged and update rely on, so fillData must run before any radio click or save.
     */
    private String currentGender, currentSameAsGender, currentQuiet, currentSmoking;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; showing and dismissing the progress dialog go through it.
     */
    private Handler guiThread = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carpooling_preferences);
        // initUI must run first, because fillData checks the radio fields that initUI looks up.
        initUI();
        fillData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so each return to the screen records another
        // screen hit.
        FirebaseScreenHit.trackCarpoolingPreferences(this);
    }

    private void initUI() {
        bottomButtons = findViewById(R.id.user_profile_bottom_layout);
        KintoButtonPrimary saveButton = findViewById(R.id.user_profile_save);
        KintoButtonPrimary cancelButton = findViewById(R.id.user_profile_cancel);

        femaleGenderRadio = findViewById(R.id.user_profile_gender_female);
        maleGenderRadio = findViewById(R.id.user_profile_gender_male);
        otherGenderRadio = findViewById(R.id.user_profile_gender_other);

        yesSameRadio = findViewById(R.id.user_profile_same_as_gender_yes);
        dontSameRadio = findViewById(R.id.user_profile_same_as_gender_dont_mind);

        yesQuietRadio = findViewById(R.id.user_profile_quiet_yes);
        noQuietRadio = findViewById(R.id.user_profile_quiet_no);
        dontQuietRadio = findViewById(R.id.user_profile_quiet_dont_mind);

        yesSmokingRadio = findViewById(R.id.user_profile_smoking_yes);
        noSmokingRadio = findViewById(R.id.user_profile_smoking_no);
        dontSmokingRadio = findViewById(R.id.user_profile_smoking_dont_mind);

        // One shared listener serves all eleven radios; any click reruns the full four-field
        // comparison rather than tracking which group changed.
        TrackedViewOnClickListener checkChangesListener = new TrackedViewOnClickListener(v -> checkIfTextChanged());
        femaleGenderRadio.setOnClickListener(checkChangesListener);
        maleGenderRadio.setOnClickListener(checkChangesListener);
        otherGenderRadio.setOnClickListener(checkChangesListener);

        yesSameRadio.setOnClickListener(checkChangesListener);
        dontSameRadio.setOnClickListener(checkChangesListener);

        yesQuietRadio.setOnClickListener(checkChangesListener);
        noQuietRadio.setOnClickListener(checkChangesListener);
        dontQuietRadio.setOnClickListener(checkChangesListener);

        yesSmokingRadio.setOnClickListener(checkChangesListener);
        noSmokingRadio.setOnClickListener(checkChangesListener);
        dontSmokingRadio.setOnClickListener(checkChangesListener);

        saveButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // Hides the keyboard only when some view has focus, then starts the save; update
            // itself does nothing if no field differs.
            View v1 = getCurrentFocus();
            if (v1 != null) Utils.hideKeyboard(this, v1);
            update();
        }));
        cancelButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // Restores the radios from the stored user and hides the bar, discarding unsaved
            // selections; the current* fields are re-read too, so they stay in step with the
            // radios.
            fillData();
            if (getCurrentFocus() != null) Utils.hideKeyboard(this, getCurrentFocus());
            bottomButtonsVisibility(false);
        }));
    }

    private void fillData() {
        // With no user, the current* fields keep whatever they held before; on the first call that
        // is null, so the defaults below apply.
        User user = UserHelper.getUser();
        if (user != null) {
            currentGender = user.getGender();
            currentSameAsGender = user.getSamegender();
            currentQuiet = user.getQuiet();
            currentSmoking = user.getSmoke();
        }

        // Null or empty codes become the don't-mind value D, and gender becomes O. For example, a
        // user with smoke "" gets the smoking don't-mind radio checked and currentSmoking "D", so
        // the UI reading back D does not count as a change.
        if (currentSmoking == null || currentSmoking.equals("")) currentSmoking = "D";
        if (currentQuiet == null || currentQuiet.equals("")) currentQuiet = "D";
        if (currentSameAsGender == null || currentSameAsGender.equals("")) currentSameAsGender = "D";
        if (currentGender == null || currentGender.equals("")) currentGender = "O";

        updateGenderUI(currentGender);
        updateSameAsGenderUI(currentSameAsGender);
        updateQuietUI(currentQuiet);
        updateSmokingUI(currentSmoking);
    }

    private void checkIfTextChanged() {
        // Example: loaded smoking is N and the user taps the yes radio, so getSmokingFromUI
        // returns Y, the first test fails and the bar is shown; tapping no again makes all four
        // equal and hides it.
        if (   currentSmoking.equals(getSmokingFromUI())
            && currentQuiet.equals(getQuietFromUI())
            && currentGender.equals(getGenderFromUI())
            && currentSameAsGender.equals(getSameAsGenderFromUI())
        ) {
            bottomButtonsVisibility(false);
        } else {
            bottomButtonsVisibility(true);
        }
    }

    private void update() {
        // Only fields whose radio code differs from the loaded one go into the body, keyed by the
        // server field names; changing just quiet from D to Y gives {quiet=Y}.
        Map<String, String> body = new HashMap<>();
        if (!currentGender.equals(getGenderFromUI())) {
            body.put("gender", getGenderFromUI());
        }
        if (!currentSameAsGender.equals(getSameAsGenderFromUI())) {
            body.put("samegender", getSameAsGenderFromUI());
        }
        if (!currentQuiet.equals(getQuietFromUI())) {
            body.put("quiet", getQuietFromUI());
        }
        if (!currentSmoking.equals(getSmokingFromUI())) {
            body.put("smoke", getSmokingFromUI());
        }

        // With nothing changed, no dialog appears. The Runnable runs only if the user confirms, so
        // the progress dialog and the request start after the yes tap.
        if (body.size() > 0) {
            Runnable updateUserInfoRunnable = () -> {
                startProgressDialog(getString(R.string.register_loading_user_title),
                        getString(R.string.register_loading_user_message));
                updateUserInfo(body);
            };
            showConfirmationDialog(
                    getString(R.string.CommuteDetails_saving_message),
                    updateUserInfoRunnable);
        }
    }

    private void updateUserInfo(final Map<String, String> body) {
        // The language code is added here, after the size check in update, so it never makes an
        // unchanged form look changed; it is written into the caller's map.
        body.put("lang", Utils.getLanguageCode());

        NetworkController.getInstance().updateUserInfo(body, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A successful HTTP reply can still carry rc "error", which is shown with the
                    // server's error text. Any other rc triggers a refetch, and the progress
                    // dialog stays up until getUserInfo finishes. A reply that is not JSON, or
                    // lacks rc or error, lands in the catch.
                    if (object.getString("rc").equals("error")) {
                        String msg = object.getString("error");
                        MessageDialog.buildDialog(CarpoolingPreferencesActivity.this,
                                getResources().getString(R.string.Error), msg);
                        stopProgressDialog();
                    } else {
                        getUserInfo();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    MessageDialog.buildDialog(CarpoolingPreferencesActivity.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error));
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                // FaxiAPIError carries a numeric code that is mapped to a localized string; any
                // other Volley error is shown as a connection problem. The bar stays visible, so
                // the user can press save again.
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "updateUserInfo ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(CarpoolingPreferencesActivity.this,
                            getString(R.string.Error),
                            Utils.getStringResourceByErrorNumber(CarpoolingPreferencesActivity.this,
                                    faxiAPIError.getErrc()));
                } else {
                    Logger.error(TAG, "updateUserInfo Connection error");
                    MessageDialog.buildDialog(CarpoolingPreferencesActivity.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error));
                }
            }
        });
    }

    private void getUserInfo() {
        // Falls back to 0 when there is no selected organisation: requireNonNull throws, the
        // exception is caught, and the request still goes out with id 0.
        int id = 0;
        try {
            id = Objects.requireNonNull(UserHelper.getSelectedOrganisation()).getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        NetworkController.getInstance().getUserData(id, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity result) {
                // fillData re-reads UserHelper's user, so the new baseline is whatever that holds
                // after this call; hiding the bar marks the form as saved.
                stopProgressDialog();
                fillData();
                bottomButtonsVisibility(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the dialog is closed; the radios and the save bar stay as the
                // user set them.
                stopProgressDialog();
            }
        });
    }

    private void bottomButtonsVisibility(boolean isVisible) {
        if (isVisible) bottomButtons.setVisibility(View.VISIBLE);
        else bottomButtons.setVisibility(View.GONE);
    }

    // Gender
    private void updateGenderUI(String gender) {
        // Any code other than F or M checks the other radio, and the getter returns O for it, so a
        // stored code outside F, M and O reads back as O and differs from currentGender.
        if (gender.equals("F")) femaleGenderRadio.setChecked(true);
        else if (gender.equals("M")) maleGenderRadio.setChecked(true);
        else otherGenderRadio.setChecked(true);
    }

    private String getGenderFromUI() {
        if (femaleGenderRadio.isChecked()) return "F";
        else if (maleGenderRadio.isChecked()) return "M";
        else return "O";
    }

    // Same as gender
    private void updateSameAsGenderUI(String sameAsGender) {
        // "N" selects the don't-mind radio because there is no "no" radio for this field. The
        // getter then reads back the stored "N", so an untouched field does not count as a change.
        if (sameAsGender.equals("Y")) yesSameRadio.setChecked(true);
        else if (sameAsGender.equals("N")) dontSameRadio.setChecked(true);
        else dontSameRadio.setChecked(true);
    }

    private String getSameAsGenderFromUI() {
        // "Y", or for the don't-mind radio the stored "N" if that is the loaded value, else "D".
        if (yesSameRadio.isChecked()) return "Y";
        else if ("N".equals(currentSameAsGender)) return "N";
        else return "D";
    }

    // Quiet
    private void updateQuietUI(String quiet) {
        // Same three-way mapping as smoking: Y, N, and anything else as the don't-mind D.
        if (quiet.equals("Y")) yesQuietRadio.setChecked(true);
        else if (quiet.equals("N")) noQuietRadio.setChecked(true);
        else dontQuietRadio.setChecked(true);
    }

    private String getQuietFromUI() {
        if (yesQuietRadio.isChecked()) return "Y";
        else if (noQuietRadio.isChecked()) return "N";
        else return "D";
    }

    // Smoking
    private void updateSmokingUI(String smoking) {
        if (smoking.equals("Y")) yesSmokingRadio.setChecked(true);
        else if (smoking.equals("N")) noSmokingRadio.setChecked(true);
        else dontSmokingRadio.setChecked(true);
    }

    private String getSmokingFromUI() {
        if (yesSmokingRadio.isChecked()) return "Y";
        else if (noSmokingRadio.isChecked()) return "N";
        else return "D";
    }

    private void startProgressDialog(final String title, final String message) {
        // ProgressDialog.show both builds and shows the dialog; the posted show only runs if the
        // dialog reports that it is not showing afterwards.
        progressDialog = ProgressDialog.show(this, title, message);
        if (progressDialog != null && !progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.show());
        }
    }

    private void stopProgressDialog() {
        // Dismiss is posted to the handler, so it runs later on that thread; the isShowing check
        // skips the post when no dialog is up.
        if (progressDialog != null && progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.dismiss());
        }
    }

    private void showConfirmationDialog(String message, final Runnable positiveButtonRunnable) {
        final Runnable runnable = () -> positiveButtonRunnable.run();

        // Not cancelable, so only yes or no close it; no has no action and leaves the edits and
        // the save bar in place.
        KintoDialog kintoDialog = new KintoDialog.KintoDialogBuilder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.yes), "carpooling_preferences_update_dialog_yes", runnable::run)
                .setNegativeButton(getString(R.string.no), "carpooling_preferences_update_dialog_abort", null)
                .setCancelable(false)
                .create();
        kintoDialog.show();
    }
}
