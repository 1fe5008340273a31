/*
 * Runs the screen where a user links a Vodacom merchant account by entering a merchant ID,
 * username, password and encryption key. On creation it chooses between the introduction and the
 * form, then loads any details saved on the backend into the fields. Authenticating is a chain of
 * two requests: verifyVodacom sends the entered values to authoriseVodacom, and on success
 * sendVodacomDetailsToServer posts them with the password and key AES-encrypted. Only after that
 * second success are the values saved to secure storage, the account marked linked and the
 * congratulations view shown. One progress dialog covers both requests and is closed by whichever
 * callback ends the chain.
 */
package com.dralevia.faxi.vodacom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.navigation.FaxiWebViewActivity;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonTertiary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoInputForm;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddMerchantID extends LokaliseActivity {
    private static final String TAG = "AddMerchantID";
    /**
     * Holds the layouts whose visibility switches between the introduction, the editable form and
     * the congratulations view.
     */
    private ConstraintLayout detailsHolderLayout, congratulationHolderLayout, introductionHolder, formHolder;
    private boolean showForms = false;
    private KintoInputForm merchantID, userName, password, encryptionKey;
    private KintoButtonPrimary authenticateButton, editDetailsButton;
    private LottieAnimationView lottieAnimationView;
    private ProgressDialog progressDialog;
    private Handler guiThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_merchant_id);
        // The extra can come from the launching intent to open straight into an editable form,
        // even when no account is linked yet.
        if (getIntent().hasExtra("showForms"))
            showForms = getIntent().getBooleanExtra("showForms", false);
        // Every view lookup and listener hookup happens here, before setupInitialState and
        // fillData touch the fields.
        initUI();
    }

    private void initUI() {
        detailsHolderLayout = findViewById(R.id.add_details_layout);
        congratulationHolderLayout = findViewById(R.id.add_congratulations_layout);
        introductionHolder = findViewById(R.id.add_introduction_holder);
        formHolder = findViewById(R.id.add_details_form_layout);
        merchantID = findViewById(R.id.add_merchant);
        userName = findViewById(R.id.add_username);
        password = findViewById(R.id.add_password);
        encryptionKey = findViewById(R.id.add_encryption);

        KintoButtonTertiary linkAccountButton = findViewById(R.id.add_link_account);
        KintoButtonPrimary createAccountButton = findViewById(R.id.add_sign_up_account);
        authenticateButton = findViewById(R.id.add_authenticate);
        editDetailsButton = findViewById(R.id.add_edit_details);

        // Opens the sign-up page in the app's web view, passing a title, an analytics type and the
        // URL as extras.
        createAccountButton.setOnClickListener(new TrackedViewOnClickListener(view -> {
            Intent webIntent = new Intent(this, FaxiWebViewActivity.class);
            webIntent.putExtra("TITLE", getString(R.string.vodacom_create_an_account));
            webIntent.putExtra("TYPE", "WebView - Vodacom");
            webIntent.putExtra("URL", "https://account-signup.example");
            startActivity(webIntent);
        }));

        // Switches from the introduction to the form and unlocks the fields for entry.
        linkAccountButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
            introductionHolder.setVisibility(View.GONE);
            formHolder.setVisibility(View.VISIBLE);
            changeEditState(true);
        }));

        // The dialog opened here stays up until one of the two requests fails or the second one
        // succeeds.
        authenticateButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
            Utils.hideKeyboard(AddMerchantID.this, authenticateButton);
            startProgressDialog("", "Authenticating your account");
            verifyVodacom();
        }));

        editDetailsButton.setOnClickListener(new TrackedViewOnClickListener(v -> changeEditState(true)));
        lottieAnimationView = findViewById(R.id.add_congratulations_confetti);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // All four fields must be non-empty. For example, three filled fields and an empty
                // key leave the button disabled.
                authenticateButton.setEnabled(merchantID.getText().length() > 0 && userName.getText().length() > 0
                        && password.getText().length() > 0 && encryptionKey.getText().length() > 0);
            }
        };
        merchantID.setTextWatcher(textWatcher);
        userName.setTextWatcher(textWatcher);
        password.setTextWatcher(textWatcher);
        encryptionKey.setTextWatcher(textWatcher);
        // Runs last because it reads showForms and sets the state of views found above.
        setupInitialState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackAddMerchantID(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the confetti, which repeats without end once showCongratulationsView starts it.
        lottieAnimationView.cancelAnimation();
    }

    private void setupInitialState() {
        // A linked account opened without the flag shows the form read-only, with only the edit
        // button visible. The flag unlocks the fields instead.
        if (ConfigurationUtils.isVodacomAccountLinked(this) || showForms) {
            introductionHolder.setVisibility(View.GONE);
            formHolder.setVisibility(View.VISIBLE);
            changeEditState(showForms);
            // Clearing the flag means it affects only this first setup.
            showForms = false;
        } else {
            formHolder.setVisibility(View.GONE);
            introductionHolder.setVisibility(View.VISIBLE);
        }
        // Runs in both branches, so the saved details are already loaded if the user moves from
        // the introduction to the form.
        fillData();
    }

    private void fillData() {
        NetworkController.getInstance().getVodacomData(new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                // A response without a "vodacom" object leaves every field untouched.
                JSONObject vodacom = response.optJSONObject("vodacom");
                if (vodacom != null) {
                    try {
                        // A missing key yields "-1". That value is not empty, so the checks below
                        // still put it in the field.
                        String supplierId = vodacom.optString("vodacom_supplier_id", "-1");
                        String username = vodacom.optString("vodacom_username", "-1");
                        String encryptedPassword = vodacom.optString("vodacom_password", "");
                        String encryptedEncryptionKey = vodacom.optString("vodacom_encryption_key", "");
                        // These stay "-1" when the server sends no encrypted value.
                        String decryptedPassword = "-1";
                        String decryptedEncryptionKey = "-1";
                        // Both decrypts run before any setText, so a failed decryption fills none
                        // of the fields.
                        if (!encryptedPassword.equals(""))
                            decryptedPassword = AESCrypt.decrypt(VodacomUtils.getAES256EncryptionKey(AddMerchantID.this), encryptedPassword);
                        if (!encryptedEncryptionKey.equals(""))
                            decryptedEncryptionKey = AESCrypt.decrypt(VodacomUtils.getAES256EncryptionKey(AddMerchantID.this), encryptedEncryptionKey);
                        if (!supplierId.equals(""))
                            merchantID.setText(supplierId);
                        if (!username.equals(""))
                            userName.setText(username);
                        // Secrets are only shown when they match the locally stored values
                        if (decryptedPassword.equals(VodacomUtils.getVodacomPasswordFromSecureStorage(AddMerchantID.this)))
                            password.setText(decryptedPassword);
                        if (decryptedEncryptionKey.equals(VodacomUtils.getVodacomEncryptionKeyFromSecureStorage(AddMerchantID.this)))
                            encryptionKey.setText(decryptedEncryptionKey);
                    } catch (Exception e) {
                        // Catches decoding, Base64 and cipher failures alike; the screen stays
                        // usable with whatever fields are empty.
                        Logger.error(TAG, "Error decoding vodacom data from backend: " + e.toString());
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Locks or unlocks all four fields together. Exactly one of the authenticate and edit buttons
     * stays visible.
     */
    private void changeEditState(boolean edit) {
        merchantID.setEnabled(edit);
        userName.setEnabled(edit);
        password.setEnabled(edit);
        encryptionKey.setEnabled(edit);
        if (edit) {
            authenticateButton.setVisibility(View.VISIBLE);
            editDetailsButton.setVisibility(View.GONE);
        } else {
            editDetailsButton.setVisibility(View.VISIBLE);
            authenticateButton.setVisibility(View.GONE);
        }
    }

    private void verifyVodacom() {
        // The entered values go to the authorisation request as typed, under the same field names
        // the backend uses when storing them.
        Map<String, String> vodacomKeys = new HashMap<>();
        vodacomKeys.put("vodacom_supplier_id", merchantID.getText());
        vodacomKeys.put("vodacom_username", userName.getText());
        vodacomKeys.put("vodacom_password", password.getText());
        vodacomKeys.put("vodacom_encryption_key", encryptionKey.getText());
        NetworkController.getInstance().authoriseVodacom(vodacomKeys, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                // The details are stored on the server only after the authorisation request
                // succeeds.
                sendVodacomDetailsToServer();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                // API errors carry a code that maps to a localised message. Any other Volley error
                // is reported as a connection problem.
                if (error instanceof FaxiAPIError) {
                    MessageDialog.buildDialog(
                            AddMerchantID.this,
                            getString(R.string.Error),
                            Utils.getStringResourceByErrorNumber(
                                    AddMerchantID.this,
                                    ((FaxiAPIError) error).getErrc()
                            )
                    );
                } else {
                    MessageDialog.buildDialog(
                            AddMerchantID.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error)
                    );
                }
            }
        });
    }

    private void sendVodacomDetailsToServer() {
        Map<String, String> vodacomAccountDetails = new HashMap<>();
        vodacomAccountDetails.put("vodacom_username", userName.getText());
        // These stay empty if encryption throws. If only the second call fails, the password is
        // still sent encrypted and the key empty.
        String encryptedPassword = "";
        String encryptedEncryptionKey = "";
        try {
            encryptedPassword = AESCrypt.encrypt(VodacomUtils.getAES256EncryptionKey(this), password.getText());
            encryptedEncryptionKey = AESCrypt.encrypt(VodacomUtils.getAES256EncryptionKey(this), encryptionKey.getText());
        } catch (GeneralSecurityException e) {
            Logger.error(TAG, "Error encrypting vodacom details: " + e.toString());
        }
        vodacomAccountDetails.put("vodacom_password", encryptedPassword);
        vodacomAccountDetails.put("vodacom_supplier_id", merchantID.getText());
        vodacomAccountDetails.put("vodacom_encryption_key", encryptedEncryptionKey);
        NetworkController.getInstance().sendVodacomDetailsToServer(vodacomAccountDetails, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                // The local copies are plain text. fillData compares decrypted server values
                // against them before showing the password and key.
                VodacomUtils.saveVodacomMerchantIDToSecureStorage(AddMerchantID.this, merchantID.getText());
                VodacomUtils.saveVodacomUsernameToSecureStorage(AddMerchantID.this, userName.getText());
                VodacomUtils.saveVodacomPasswordToSecureStorage(AddMerchantID.this, password.getText());
                VodacomUtils.saveEncryptionKeyToSecureStorage(AddMerchantID.this, encryptionKey.getText());
                // Setting the linked flag makes the next setupInitialState open straight to the
                // form.
                VodacomUtils.saveVodacomAccountLinkedToSecureStorage(AddMerchantID.this, true);
                // Closed before the congratulations view appears, so the dialog does not cover it.
                stopProgressDialog();
                showCongratulationsView();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                if (error instanceof FaxiAPIError) {
                    MessageDialog.buildDialog(
                            AddMerchantID.this,
                            getString(R.string.Error),
                            Utils.getStringResourceByErrorNumber(
                                    AddMerchantID.this,
                                    ((FaxiAPIError) error).getErrc()
                            )
                    );
                } else {
                    MessageDialog.buildDialog(
                            AddMerchantID.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error)
                    );
                }
            }
        });
    }

    private void showCongratulationsView() {
        detailsHolderLayout.setVisibility(View.GONE);
        congratulationHolderLayout.setVisibility(View.VISIBLE);
        lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
        // The listener removes itself and pauses the animation once it ends, so it acts only once.
        lottieAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                lottieAnimationView.removeAllAnimatorListeners();
                lottieAnimationView.pauseAnimation();

            }
        });
        lottieAnimationView.playAnimation();
        KintoButtonPrimary startJourney = findViewById(R.id.add_congratulations_start_journey);
        startJourney.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // The launching intent is reused as the result data, with "start_journey" set to true
            // for the caller.
            Intent i = getIntent();
            i.putExtra("start_journey", true);
            setResult(RESULT_OK, i);
            finish();
        }));
    }

    public void startProgressDialog(final String title, final String message) {
        // The Handler binds to the calling thread's looper, which is the main thread when called
        // from a click listener. stopProgressDialog posts to it.
        guiThread = new Handler();
        progressDialog = ProgressDialog.show(this, title, message);
        // ProgressDialog.show already displays the dialog, so the post runs only if that did not
        // happen.
        if (progressDialog != null && !progressDialog.isShowing())
            guiThread.post(() -> progressDialog.show());
    }

    public void stopProgressDialog() {
        // The null check covers a stop before any start, when both progressDialog and guiThread
        // are still null.
        if (progressDialog != null && progressDialog.isShowing())
            guiThread.post(() -> progressDialog.dismiss());
    }
}
