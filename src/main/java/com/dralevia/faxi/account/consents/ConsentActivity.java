/*
 * Shows the user's consent switches and, during onboarding, saves them and moves on to joining a
 * community. onCreate reads the launch extras and the stored user email. initUI then wires a
 * DynamicConsentsView, the continue button, an optional privacy-policy link and a
 * ConsentBottomSheet, and fetches the consent definitions that the rows are built from. On
 * continue, the collected values are sent in one request; on success, a community screen is
 * started with request code 11. When that screen returns RESULT_OK this activity finishes with
 * RESULT_OK too, while back and home finish with RESULT_CANCELED.
 */
package com.dralevia.faxi.account.consents;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.findCommunity.FindCommunityActivity;
import com.dralevia.faxi.findCommunity.JoinCommunityActivity;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.navigation.FaxiWebViewActivity;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.Constants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.ConsentBottomSheet;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoToolbar;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentActivity extends LokaliseActivity {

    private static final String TAG = "ConsentActivity";
	/**
	 * When true, the toolbar back arrow is hidden, continue just closes the screen without sending
	 * anything, and the privacy-policy link is shown.
	 */
	private boolean hideBackButton;
	/**
	 * When true, the continue button is hidden, the screen is tracked as the settings variant, and
	 * rows save changes as they are toggled.
	 */
	private boolean hideContinueButton;

	/**
	 * Chooses between the join route and the find-community route after consents are saved.
	 */
	boolean openJoin;

	String password;
	String email = "";
	/**
	 * Reassigned in onCreate from the extras, so it may be null despite this default; the join
	 * route checks for both null and empty.
	 */
	String organisationId = "";

    private DynamicConsentsView dynamicConsentsView;

    private ConsentBottomSheet consentBottomSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);
        hideBackButton = getIntent().getBooleanExtra("hideBackButton", false);
        hideContinueButton = getIntent().getBooleanExtra("hideContinueButton", false);

        KintoToolbar toolbar = findViewById(R.id.consent_toolbar);
        if (hideBackButton) {
            toolbar.hideBackButton();
        }

        openJoin = getIntent().getBooleanExtra("OPEN_JOIN", false);
        // Only forwarded to the next community screen, and null when no extra was passed.
        password = getIntent().getStringExtra("PWD");

        organisationId = getIntent().getStringExtra("OID");

        // The email stays empty when no user, or no email, is stored.
        if(UserHelper.getUser() != null && UserHelper.getUser().getEmail() != null){
            email = UserHelper.getUser().getEmail() ;
        }

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (hideContinueButton){
            FirebaseScreenHit.trackConsentActivity(this, "Consents - Settings");
        }else{
            FirebaseScreenHit.trackConsentActivity(this, "Consents - Onboarding");
        }

    }

    private void initUI() {
        // hideContinueButton doubles as the not-onboarding flag, which decides whether toggles are
        // saved immediately.
        dynamicConsentsView = new DynamicConsentsView(this, hideContinueButton);
        dynamicConsentsView.setDynamicConsentsViewInterface((value, id, title, text, switchTitleKey, analyticEventName, consentsSwitch) -> {
            // consentBottomSheet is read when a switch fires, not here, and it is assigned further
            // down before any rows exist.
            consentBottomSheet.expand(value, id, title, text, switchTitleKey, analyticEventName, consentsSwitch);
            consentBottomSheet.show();
        });


        KintoButtonSecondary guidelinesButton = findViewById(R.id.consent_act_continue);

        if (hideContinueButton){
            guidelinesButton.setVisibility(View.GONE);
        }else{
            guidelinesButton.setVisibility(View.VISIBLE);
            guidelinesButton.setOnClickListener(new TrackedViewOnClickListener(view -> {

                // With the back button hidden, continue only closes the screen, and the switch
                // values are not sent.
                if (hideBackButton) {
                    finish();
                } else {

                    // Holds every row built, including rows this screen does not show, packed into
                    // one consent parameter.
                    Map<String, String> listOfConsents = dynamicConsentsView.getListOfConsents();

                    NetworkController.getInstance().updateUserInfo(listOfConsents, new NetworkController.StringServerCallback() {

                        @Override
                        public void onSuccessResponse(String response) {
                            Intent intent;
                            // With an organisation id, the user goes to find-community with that
                            // id; without one, to join-community with the email. When not joining,
                            // the user goes to find-community with the NO_RESULTS flag passed
                            // through.
                            if (openJoin) {
                                if (organisationId != null && !organisationId.equals("")) {
                                    intent = new Intent(ConsentActivity.this, FindCommunityActivity.class);
                                    intent.putExtra("EXTRA_ORG_ID", organisationId);
                                    intent.putExtra("EXTRA_PWD", password);
                                    // Request code 11 is matched in onActivityResult, which closes
                                    // this screen once the next one succeeds.
                                    startActivityForResult(intent, 11);

                                } else {
                                    intent = new Intent(ConsentActivity.this, JoinCommunityActivity.class);
                                    intent.putExtra("EMAIL", email);
                                    intent.putExtra("PWD", password);
                                    startActivityForResult(intent, 11);
                                }
                            } else {
                                intent = new Intent(ConsentActivity.this, FindCommunityActivity.class);
                                intent.putExtra("NO_RESULTS", getIntent().getBooleanExtra("NO_RESULTS", false));
                                intent.putExtra("EXTRA_PWD", password);
                                startActivityForResult(intent, 11);
                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            // API errors show the message mapped from their error code; any other
                            // failure shows a generic connection error.
                            if(error instanceof FaxiAPIError) {
                                FaxiAPIError faxiError = (FaxiAPIError) error;
                                Logger.error(TAG, "updateUserInfo ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                                MessageDialog.buildDialog(ConsentActivity.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(ConsentActivity.this, faxiError.getErrc()));
                            } else {
                                Logger.error(TAG, "updateUserInfo Connection error");
                                MessageDialog.buildDialog(ConsentActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                            }
                        }
                    });
                }

            }));
        }

        LinearLayout prp = findViewById(R.id.tac_prpHolder);
        // The privacy-policy link keeps its layout visibility unless the back button is hidden.
        if (hideBackButton) {
            prp.setVisibility(View.VISIBLE);
            prp.setOnClickListener(new TrackedViewOnClickListener(view -> {
                Intent privacyPolicyIntent = new Intent(ConsentActivity.this, FaxiWebViewActivity.class);
                privacyPolicyIntent.putExtra("TITLE", getString(R.string.PrivacyPolicy));
                privacyPolicyIntent.putExtra("TYPE", "WebView - PrivacyPolicy");
                privacyPolicyIntent.putExtra("URL", Constants.getPrivacyPolicyURL(this, null));
                startActivity(privacyPolicyIntent);
            }));
        }

        consentBottomSheet = new ConsentBottomSheet(this);
        consentBottomSheet.setConsentBottomSheetInterface(new ConsentBottomSheet.ConsentBottomSheetInterface() {
            @Override
            public void onStateCollapsed(SwitchCompat consentsSwitch) {

                // Collapsing the sheet inverts the switch's current state. Because setChecked
                // notifies the row listener, the inverted state is handled like a user toggle.
                if(consentsSwitch != null){
                    consentsSwitch.setChecked(!consentsSwitch.isChecked());
                }

            }

            @Override
            public void onConfirmClicked(boolean value, SwitchCompat consentsSwitch) {
                // The switch is set to the confirmed value after hiding; setChecked notifies the
                // row listener only if the state actually changes.
                consentBottomSheet.hide();

                if(consentsSwitch != null){
                    consentsSwitch.setChecked(value);
                }
            }
        });

        LinearLayout dynamicContainer = findViewById(R.id.consent_holder);

        NetworkController.getInstance().getConsents(new NetworkController.JsonServerCallback(){

            @Override
            public void onSuccessResponse(JSONObject response) {
                String payloadData;
                try {
                    // The rows come from the payloadData string. The container must be set before
                    // initDynamicFields, which adds rows to it or hides it.
                    payloadData = response.getString("payloadData");
                    dynamicConsentsView.generateFieldList(payloadData);
                    dynamicConsentsView.setDynamicContainer(dynamicContainer);
                    dynamicConsentsView.initDynamicFields();
                } catch (JSONException e) {
                    // A missing payloadData key leaves no rows built and shows a loading error.
                    e.printStackTrace();
                    MessageDialog.buildDialog(ConsentActivity.this, getString(R.string.Error), getString(R.string.error_loading_consents));
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {

                if(error instanceof FaxiAPIError) {

                    FaxiAPIError faxiError = (FaxiAPIError) error;

                    MessageDialog.buildDialog(ConsentActivity.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(ConsentActivity.this, faxiError.getErrc()));
                } else {

                    MessageDialog.buildDialog(ConsentActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                }
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the community screen closes this one, passing the
        // launching intent back as the result data.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home and back both report RESULT_CANCELED, with the launching intent as data.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

}
