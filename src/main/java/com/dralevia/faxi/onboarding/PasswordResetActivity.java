/*
 * Lets the user choose a new password from a reset token. onStart reads the token from the
 * launching intent. The done button validates the two password fields, sends the token and
 * password through NetworkController, and runs a progress dialog while the request is out. On
 * success the returned email is kept, and a confirmation dialog closes the activity with that
 * email as its result. On failure the status banner shows the mapped error and the button is
 * enabled again; between sending and the error callback the button stays unclickable, which blocks
 * repeat submissions.
 */
package com.dralevia.faxi.onboarding;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays an activity for resetting user password
 */
public class PasswordResetActivity extends LokaliseActivity implements TextView.OnEditorActionListener {
    private static final String TAG = "PasswordResetActivity";
    private EditText mPassword;
    private EditText mPassword2;
    private KintoButtonSecondary mDone;
    private TextView mStatus;

    private Handler guiThread;
    private ProgressDialog progressDialog;

    /**
     * Reset token sent to the server; it stays empty unless the launching intent carries extras.
     */
    private String mToken = "";
    /**
     * Email from a successful response, returned to the caller under the EMAIL extra.
     */
    private String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        mPassword = findViewById(R.id.pwdResetPassword);
        mPassword2 = findViewById(R.id.pwdResetPassword2);

        mDone = findViewById(R.id.pwdResetDone);
        mDone.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (validate()) {
                resetPassword(mToken, mPassword.getText().toString());

                // The handler is bound to the UI thread the click runs on, and the progress
                // helpers post show and dismiss through it.
                guiThread = new Handler();
                progressDialog = ProgressDialog.show(PasswordResetActivity.this, "", getString(R.string.Connecting));
                startProgressDialog();
                // Blocks further taps until onErrorResponse re-enables the button; on success the
                // activity finishes instead.
                mDone.setClickable(false);
                Utils.hideKeyboard(PasswordResetActivity.this, mPassword);
            }
        }));
        mStatus = findViewById(R.id.pwdResetStatus);
        mStatus.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackPasswordResetActivity(this);
    }

    private boolean validate() {
        // Checks run in order and stop at the first failure, so an empty first field reports the
        // empty-password message even when the second field differs.
        if (mPassword.getText().toString().equals("")) {
            showError(getString(R.string.Password_reset_failed), getString(R.string.Password_reset_not_empty));
            return false;
        }
        if (!Utils.validatePassword(getApplicationContext(), mPassword.getText().toString())) {
            showError(getString(R.string.Password_reset_failed), getString(R.string.Password_reset_limitations));
            return false;
        }
        if (!mPassword2.getText().toString().equals(mPassword.getText().toString())) {
            showError(getString(R.string.Password_reset_failed), getString(R.string.Password_reset_not_match));
            return false;
        }
        return true;
    }

    /**
     * Shows an error message and updates TextView's drawable.
     */
    private void showError(String title, String description) {
        Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_error_outline);
        if (img != null) {
            // setCompoundDrawables draws the drawable with the bounds it already has, so a 100 by
            // 100 pixel box is set first; when the icon cannot be loaded, nothing in the banner
            // changes.
            img.setBounds(0, 0, 100, 100);
            mStatus.setCompoundDrawables(img, null, null, null);
            mStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.A1));
            // Renders the title in bold, with the description in small text on the next line.
            mStatus.setText(Utils.fromHtml("<b>" + title + "</b>" +
                    "<br /><small>" + description + "</small><br />"));
            mStatus.setVisibility(View.VISIBLE);
        }
    }

    private void resetPassword(String token, String pass) {
        NetworkController.getInstance().resetPassword(token, pass, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                stopProgressDialog();
                try {
                    // If the response lacks an email, the error is logged and the confirmation
                    // still appears, returning whatever email held before.
                    email = response.getString("email");
                } catch (JSONException e) {
                    Logger.error("FaxiAPIError: " + e.toString());
                    e.printStackTrace();
                }
                createConfirmationDialog();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = getString(R.string.Error);

                if (error instanceof FaxiAPIError) {
                    FaxiAPIError errorAPI = (FaxiAPIError) error;
                    // An API error is mapped to a localized string by its error number; any other
                    // failure keeps the generic error text.
                    msg = Utils.getStringResourceByErrorNumber(PasswordResetActivity.this, errorAPI.getErrc());
                    Logger.error(TAG, "passwordReset ERROR: rc: " + errorAPI.getErrc() + ", msg: " + errorAPI.getError());
                } else {
                    Logger.error(TAG, "passwordReset Connection error");
                }

                stopProgressDialog();
                showError(getString(R.string.Error), msg);
                mDone.setClickable(true);
            }
        });
    }

    private void startProgressDialog() {
        guiThread.post(() -> progressDialog.show());
    }

    private void stopProgressDialog() {
        guiThread.post(() -> progressDialog.dismiss());
    }

    private void createConfirmationDialog() {
        new KintoDialog.KintoDialogBuilder(this)
                .setTitle(getString(R.string.Password_reset))
                .setMessage(getString(R.string.Password_reset_success))
                .setPositiveButton(getString(R.string.ok), "password_reset_dialog_ok",
                        () -> {
                            // Returns the intent that started this activity, with the email added,
                            // as the RESULT_OK data. The dialog is not cancelable, so this button
                            // is the way out of it.
                            Intent result = getIntent();
                            result.putExtra("EMAIL", email);
                            setResult(Activity.RESULT_OK, result);
                            finish();
                        })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, after onCreate, so the token is in place before the done button can
        // be pressed.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mToken = extras.getString("received_token");
            Logger.info("Password reset token received");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Sends the current password when the keyboard's done action fires; returning false leaves
        // the action to the editor's default handling too.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            resetPassword(mToken, mPassword.getText().toString());
        }
        return false;
    }
}
