/*
 * Runs the step that collects a user's home address and commute preferences, sends them to the
 * server, and then either opens the next join screen or finishes the sign-up here. onCreate loads
 * the organisation by id. Pressing Next runs validateData, which calls loadCoords to geocode the
 * typed address. loadCoords fills the shared address fields and lat/lng, then calls
 * updateUserInfo. On success, updateUserInfo starts JoinCommunityEssentialsActivity for result,
 * or, for admin-only joins without multiple car parks, calls createPlace, registered and
 * getUserData. One progress dialog and its handler are shared by every step, and each exit path
 * closes it.
 */
package com.dralevia.faxi.findCommunity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.fcm.DeviceRegistration;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.net.responses.OrganisationResponse;
import com.dralevia.faxi.utils.OrganisationField;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finishes with RESULT_OK when the next screen reports success or the admin-only path completes.
 * It finishes with RESULT_CANCELED on back or up navigation, always returning the intent it was
 * started with.
 */
public class PlanCommuteActivity extends LokaliseActivity {

    private static final String TAG = "PlanCommuteActivity";

    private KintoSwitch canDriveSwitch;
    private AppCompatRadioButton genderFemale;
    private AppCompatRadioButton genderMale;
    private AppCompatRadioButton sameGenderYes;
    private AppCompatRadioButton quietYes;
    private AppCompatRadioButton quietNo;
    private AppCompatRadioButton smokingYes;
    private AppCompatRadioButton smokingNo;
    private Organisation organisation;
    /**
     * Taken from the EXTRA_PWD extra and only passed through to the next screen; it is never read
     * here otherwise.
     */
    private String password;
    /**
     * Taken from the TIMES extra; when it is non-null and non-empty, updateUserInfo sends it under
     * the "api" key.
     */
    private String times;
    private ProgressDialog progressDialog;
    /**
     * Replaced with a new Handler on each startProgressDialog call, so stopProgressDialog posts
     * the dismissal through the handler of the most recent start.
     */
    private Handler guiThread;
    /**
     * Decimal strings from the geocoder's location, written by loadCoords just before
     * updateUserInfo reads them.
     */
    private String lat;
    private String lng;
    private AppCompatEditText addressEditText;
    private AppCompatEditText registrationEditText;
    private TextView registrationLabel;
    /**
     * These are fields, not locals. Each geocoder result clears them before reading its
     * components.
     */
    String country = "";
    String postcode = "";
    String address1 = "";
    String city = "";
    /**
     * Set only when the organisation's custom fields parse to at least one entry; it stays false
     * when the organisation has none or adminOnly is set, because adminOnly overrides it when the
     * flag is forwarded.
     */
    private boolean areThereDynamicFields = false;
    private boolean adminOnly = false;
    /**
     * Picks the message in registered; this file only ever sets it to "activated", and only on the
     * admin-only path.
     */
    private String status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_commute);
        // The organisation id is not kept in a field; validateData reads it again from the intent
        // if the first load did not produce an organisation.
        String organisationId = getIntent().getStringExtra("EXTRA_ORG_ID");
        password = getIntent().getStringExtra("EXTRA_PWD");
        times = getIntent().getStringExtra("TIMES");
        adminOnly = getIntent().getBooleanExtra("adminOnly", false);
        initUI();
        // The dialog is shown before the request starts; both callbacks of getOrganisation close
        // it.
        startProgressDialog(this.getString(R.string.loading), this.getString(R.string.ga_loading_getting_group));
        getOrganisation(organisationId);
        FirebaseEvents.trackPlanCommuteOpened();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackPlanCommuteActivity(this);
    }

    private void initUI() {
        addressEditText  = findViewById(R.id.pc_address_edittext);
        // The listener fires on both gaining and losing focus; only gaining focus is tracked.
        addressEditText.setOnFocusChangeListener((view, b) -> {
            if(b) FirebaseEvents.trackChangeHome();
        });
        registrationEditText = findViewById(R.id.pc_registration_edittext);
        registrationLabel = findViewById(R.id.pc_registration_label);
        canDriveSwitch = findViewById(R.id.pc_can_drive_switch);
        // Registration input is shown only while the switch is on. This matches validateData and
        // updateUserInfo, which check the plate only in that state.
        canDriveSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            FirebaseEvents.trackChangeHaveCar();
            if(isChecked){
                registrationEditText.setVisibility(View.VISIBLE);
                registrationLabel.setVisibility(View.VISIBLE);
            }else{
                registrationEditText.setVisibility(View.GONE);
                registrationLabel.setVisibility(View.GONE);
            }
        });
        genderFemale = findViewById(R.id.pc_gender_female);
        genderMale = findViewById(R.id.pc_gender_male);
        RadioGroup genderGroup = findViewById(R.id.pc_gender_group);
        genderGroup.setOnCheckedChangeListener((group, id) -> FirebaseEvents.trackChangeGender());

        sameGenderYes = findViewById(R.id.pc_same_as_gender_yes);
        RadioGroup sameGenderGroup = findViewById(R.id.pc_same_as_gender_group);
        sameGenderGroup.setOnCheckedChangeListener((group, id) -> FirebaseEvents.trackChangeSameGender());

        quietYes = findViewById(R.id.pc_quiet_yes);
        quietNo = findViewById(R.id.pc_quiet_no);
        RadioGroup quietGroup = findViewById(R.id.pc_quiet_group);
        quietGroup.setOnCheckedChangeListener((group, id) -> FirebaseEvents.trackChangeQuietCommute());

        smokingYes = findViewById(R.id.pc_smoking_yes);
        smokingNo = findViewById(R.id.pc_smoking_no);
        RadioGroup smokingGroup = findViewById(R.id.pc_smoking_group);
        smokingGroup.setOnCheckedChangeListener((group, id) -> FirebaseEvents.trackChangeSmoking());

        KintoButtonSecondary nextButton = findViewById(R.id.pc_next_button);
        // Next never submits directly; every press goes through validateData's checks first.
        nextButton.setOnClickListener(new TrackedViewOnClickListener( view -> {
            FirebaseEvents.trackPlannCommuteNext();
            validateData();
        }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 759 is the request code used when updateUserInfo starts JoinCommunityEssentialsActivity.
        // A success there is passed up and this screen closes, while any other result leaves the
        // user here.
        if(requestCode == 759 && resultCode == RESULT_OK){
            // Returns the starting intent unchanged as the result data.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                setResult(RESULT_CANCELED, getIntent());
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        this.finish();
    }

    private void getOrganisation(String organisationId) {
        //API CALL
        NetworkController.getInstance().getOrganisationById(organisationId, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity response) {
                // Takes only the first organisation in the response list; any others are ignored.
                organisation = ((OrganisationResponse) response).getOrganisations().get(0);

                //Dynamic Fields Info
                if (organisation.getCustom_fields() != null && !organisation.getCustom_fields().equals("")){
                    ArrayList<OrganisationField> organisationFields = ResponseParser.parseOrganisationCustomFieldsJson(organisation.getCustom_fields());
                    areThereDynamicFields = organisationFields.size() > 0;
                }
                stopProgressDialog();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                // API errors are shown with the message mapped from their error code, while any
                // other Volley error is reported as a connection error.
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "getOrganisationById ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(PlanCommuteActivity.this,
                            getString(R.string.Error), Utils.getStringResourceByErrorNumber(PlanCommuteActivity.this, faxiAPIError.getErrc()));
                } else {
                    Logger.error(TAG, "getOrganisationById Connection error");
                    MessageDialog.buildDialog(PlanCommuteActivity.this,
                            getString(R.string.Error), getString(R.string.connection_error));
                }
            }
        });
    }

    private void loadCoords(String url) {
        NetworkController networkController = NetworkController.getInstance();
        networkController.genericRequestGetJson(url, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    // If results is empty, getJSONObject(0) throws JSONException. The catch below
                    // then shows the no-matching-address dialog, so an unknown address ends here.
                    JSONArray results = new JSONArray(response.getString("results"));
                    JSONObject result = results.getJSONObject(0);

                    JSONObject geometry = new JSONObject(result.getString("geometry"));
                    JSONObject location = new JSONObject(geometry.getString("location"));
                    JSONArray addressComponents = new JSONArray(result.getString("address_components"));

                    // street and streetNumber are locals, but the four shared fields are reset
                    // here so values from an earlier Next press cannot leak into this one.
                    String street = "";
                    String streetNumber = "";
                    country = "";
                    postcode = "";
                    address1 = "";
                    city = "";

                    // Each component can carry several types, so every type string is tested and
                    // one component may set more than one field, e.g. a component typed both
                    // locality and postal_town sets city once per match.
                    for ( int i = 0; i < addressComponents.length(); i++ ) {
                        JSONObject addressComponent = addressComponents.getJSONObject(i);
                        JSONArray types = addressComponent.getJSONArray("types");

                        for ( int j = 0; j < types.length(); j++ ) {
                            if (types.getString(j).equals("route"))
                                street = addressComponent.getString("long_name");

                            if (types.getString(j).equals("street_number"))
                                streetNumber = " " + addressComponent.getString("long_name");

                            if (types.getString(j).equals("postal_code"))
                                postcode = addressComponent.getString("long_name");

                            // postal_town and locality both write city, so whichever comes later
                            // in the component list wins.
                            if (types.getString(j).equals("locality") || types.getString(j).equals("postal_town"))
                                city = addressComponent.getString("long_name");

                            if(types.getString(j).equals("country")) {
                                String countryCode = addressComponent.getString("short_name");
                                // The geocoder's two-letter short_name is kept only if it appears
                                // in register_country_code_array. Otherwise country becomes "-",
                                // which is non-empty and is still sent by updateUserInfo.
                                String[] countryCodes = getResources().getStringArray(R.array.register_country_code_array);
                                boolean countryCodeFound = false;
                                for (String code:countryCodes) {
                                    if (code.equals(countryCode)){
                                        countryCodeFound = true;
                                        break;
                                    }
                                }
                                if(countryCodeFound) country = countryCode;
                                else country = "-";
                            }

                            // address1 is rebuilt after every type of every component, so the
                            // final value holds both street and number whatever order they arrive
                            // in. If there are no components it stays "".
                            address1 = street + streetNumber;
                        }
                    }

                    // Coordinates are converted to strings here because the request map and the
                    // intent extras both carry them as text.
                    lat = String.valueOf(location.getDouble("lat"));
                    lng = String.valueOf(location.getDouble("lng"));

                    // Only reached after all parsing succeeded, so the progress dialog stays open
                    // into the user update.
                    updateUserInfo();

                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    MessageDialog.buildDialog(PlanCommuteActivity.this,
                            getString(R.string.Error),getString(R.string.plan_commute_no_matching_address));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed geocoder request closes the dialog without any message to the user.
                error.printStackTrace();
                stopProgressDialog();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure: empty address, then a missing plate while
     * driving, then an invalid plate, then an organisation that has not loaded.
     */
    private void validateData() {
        if (addressEditText.getText().length() == 0) {
            MessageDialog.buildDialog(PlanCommuteActivity.this,
                    getString(R.string.Error),getString(R.string.plan_commute_empty_addres));
        }else if(canDriveSwitch.isChecked() && registrationEditText.getText().toString().isEmpty()){
            MessageDialog.buildDialog(PlanCommuteActivity.this,
                    getString(R.string.Error),getString(R.string.enter_vehicle_reg));
        }else if(canDriveSwitch.isChecked() && !Utils.validateVRM(PlanCommuteActivity.this, registrationEditText.getText().toString())){
            MessageDialog.buildDialog(PlanCommuteActivity.this,
                    getString(R.string.Error),getString(R.string.VRM_invalid));
        }else if (organisation == null) {
            startProgressDialog(this.getString(R.string.loading), this.getString(R.string.ga_loading_getting_group));
            getOrganisation(getIntent().getStringExtra("EXTRA_ORG_ID"));
        }else {
            String geocoderUrl = Utils.getGeocoderUrl(addressEditText.getText().toString());
            loadCoords(geocoderUrl);
            // The dialog is opened after the request is issued. It is closed by the geocoder's
            // error path or JSON failure, or later by updateUserInfo.
            startProgressDialog(this.getString(R.string.register_loading_reg_title),this.getString(R.string.register_loading_reg_message));
        }
    }

    /**
     * Builds the profile map from the geocoded address and the form. Address parts are sent only
     * when non-empty, while lat, lng, lang, candrive, need, gender, samegender, quiet and smoke
     * are always sent.
     */
    private void updateUserInfo(){
        Map<String, String> map = new HashMap<>();
        map.put("lat","" + lat);
        map.put("lng","" + lng);
        if(!country.equals("")) map.put("country", country);
        if(!postcode.equals("")) map.put("postcode", postcode);
        if(!address1.equals("")) map.put("address1", address1);
        if(!city.equals("")) map.put("city", city);
        map.put("lang", Utils.getLanguageCode());
        // A driver is sent candrive "Y" with need "DP"; a non-driver is sent "N" with "P".
        if (canDriveSwitch.isChecked()) {
            map.put("candrive", "Y");
            map.put("need", "DP");
        }else{
            map.put("candrive", "N");
            map.put("need", "P");
        }
        // With neither gender button checked, "O" is sent.
        if (genderFemale.isChecked()) {
            map.put("gender", "F");
        } else if (genderMale.isChecked()) {
            map.put("gender", "M");
        } else {
            map.put("gender", "O");
        }
        // The "same gender" question has only a Yes button here, so any other state is sent as
        // "D".
        if (sameGenderYes.isChecked()) {
            map.put("samegender", "Y");
        } else {
            map.put("samegender", "D");
        }
        // Quiet and smoking each map to Y, N, or D when neither button is checked.
        if (quietYes.isChecked()) {
            map.put("quiet", "Y");
        } else if (quietNo.isChecked()) {
            map.put("quiet", "N");
        } else {
            map.put("quiet", "D");
        }
        if (smokingYes.isChecked()) {
            map.put("smoke", "Y");
        } else if (smokingNo.isChecked()) {
            map.put("smoke", "N");
        } else {
            map.put("smoke", "D");
        }

        // A car park id is sent only when the organisation has exactly one; with several, the
        // choice is left to the next screen through EXTRA_CARPARK.
        if (organisation.getCarparks() != null){
            if (organisation.getCarparks().size() == 1) {
                map.put("idocp", String.valueOf(organisation.getCarparks().get(0).getId()));
            }
        }

        // The plate was already validated in validateData, so a non-empty value here is the
        // checked one.
        if(canDriveSwitch.isChecked() && registrationEditText.getText().length() > 0){
            map.put("vrm", registrationEditText.getText().toString());
        }

        if (times != null && !times.equals(""))
            map.put("api", times);

        NetworkController.getInstance().updateUserInfo(map, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    JSONObject innerResponse = new JSONObject(response);

                    // The server can reply with a successful HTTP status but rc other than "ok".
                    // In that case its "error" text is shown as is.
                    if (innerResponse.getString("rc").equals("ok")) {
                        // The dialog is closed before either branch. On the admin-only path
                        // createPlace runs without a visible progress dialog.
                        stopProgressDialog();
                        Intent joinCommunityEssentialsIntent = new Intent(PlanCommuteActivity.this, JoinCommunityEssentialsActivity.class);
                        joinCommunityEssentialsIntent.putExtra("EXTRA_ADDRESS", address1);
                        joinCommunityEssentialsIntent.putExtra("EXTRA_POSTCODE", postcode);
                        joinCommunityEssentialsIntent.putExtra("EXTRA_CITY", city);
                        joinCommunityEssentialsIntent.putExtra("EXTRA_COUNTRY", country);
                        joinCommunityEssentialsIntent.putExtra("EXTRA_LAT", lat);
                        joinCommunityEssentialsIntent.putExtra("EXTRA_LNG", lng);
                        // The id is sent as a string, built from the loaded organisation, not from
                        // the original extra.
                        joinCommunityEssentialsIntent.putExtra("EXTRA_ORG_ID", "" + organisation.getId());
                        joinCommunityEssentialsIntent.putExtra("EXTRA_PWD", password);
                        // Admin-only joins never ask the next screen for custom fields, whatever
                        // the organisation defines.
                        if(adminOnly) joinCommunityEssentialsIntent.putExtra("EXTRA_DYNAMIC_FIELDS", false);
                        else joinCommunityEssentialsIntent.putExtra("EXTRA_DYNAMIC_FIELDS", areThereDynamicFields);

                        boolean multipleCarparks = organisation.getCarparks() != null && organisation.getCarparks().size() > 1;

                        joinCommunityEssentialsIntent.putExtra("EXTRA_CARPARK", multipleCarparks);
                        joinCommunityEssentialsIntent.putExtra("adminOnly", adminOnly);

                        // Admin-only users with zero or one car park skip the next screen. They
                        // create the home place here and are treated as activated straight away.
                        if(adminOnly && !multipleCarparks){
                            status = "activated";
                            createPlace(organisation, lat, lng);
                        }else{
                            // The result comes back through onActivityResult with request code
                            // 759.
                            startActivityForResult(joinCommunityEssentialsIntent, 759);
                        }

                    } else {
                        stopProgressDialog();
                        MessageDialog.buildDialog(PlanCommuteActivity.this,
                                getString(R.string.Error), innerResponse.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON only closes the dialog; no message is shown.
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "updateUserInfo ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(PlanCommuteActivity.this,
                            getString(R.string.Error), Utils.getStringResourceByErrorNumber(PlanCommuteActivity.this, faxiAPIError.getErrc()));
                } else {
                    Logger.error(TAG, "updateUserInfo Connection error");
                    MessageDialog.buildDialog(PlanCommuteActivity.this,
                            getString(R.string.Error), getString(R.string.connection_error));
                }
            }
        });
    }

    /**
     * ProgressDialog.show both creates and shows the dialog. The posted show only runs if it is
     * somehow not showing, and it uses a Handler bound to the calling thread's looper.
     */
    private void startProgressDialog(String title, String message) {
        guiThread = new Handler();
        progressDialog = ProgressDialog.show(this, title, message);
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                guiThread.post(() -> progressDialog.show());
            }
        }
    }

    /**
     * Does nothing if no dialog was ever started or it is already hidden, so repeated calls from
     * several callbacks are harmless.
     */
    private void stopProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                // Dismissal goes through the handler created in startProgressDialog, so it runs on
                // that handler's thread.
                guiThread.post(() -> progressDialog.dismiss());
            }
        }
    }

    /**
     * Saves the geocoded address as the user's "Home" place, tagged with the organisation's rcode.
     * Address fields are read from the shared fields and coordinates from the arguments, and empty
     * values are sent unchanged here.
     */
    private void createPlace(Organisation organisation, String lat, String lng) {
        // Requires a current user in UserHelper; the uid comes from that user, not from this
        // screen.
        User user = UserHelper.getUser();
        Map<String, String> map = new HashMap<>();
        map.put("uid", user.getId());
        map.put("readonly", "N");
        map.put("name", "Home");
        map.put("type", "Home");
        map.put("rcode", organisation.getRcode());
        map.put("country", country);
        map.put("address", address1);
        map.put("postcode", postcode);
        map.put("city", city);
        map.put("lat", lat);
        map.put("lng", lng);

        NetworkController networkController = NetworkController.getInstance();
        networkController.createPlace(map, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    JSONObject innerResponse = new JSONObject(response);

                    if (innerResponse.getString("rc").equals("ok")) {
                        // Only an "ok" rc leads to the completion dialog; any other rc shows the
                        // server's error text.
                        registered();
                    } else {
                        stopProgressDialog();
                        MessageDialog.buildDialog(PlanCommuteActivity.this, getString(R.string.Error), innerResponse.getString("error"));
                    }
                } catch (JSONException e) {
                    stopProgressDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                stopProgressDialog();
                MessageDialog.buildDialog(PlanCommuteActivity.this, getString(R.string.Error),
                        getString(R.string.connection_error));
            }
        });
    }

    /**
     * Shows a non-cancelable result dialog whose message depends on status. A status outside the
     * three cases leaves the message empty.
     */
    private void registered() {
        stopProgressDialog();
        View resultDialog = View.inflate(this, R.layout.dialog_message, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        String message = "";

        switch (status) {
            case "activated":
                message = getString(R.string.joinGroup_dialog_msg_activated);
                break;
            case "domainApproval":
                message = getString(R.string.joinGroup_dialog_msg_domain);
                break;
            case "adminApproval":
                message = getString(R.string.joinGroup_dialog_msg_admin);
                break;
        }
        // Non-cancelable, so the only way out is the button, which always continues to
        // getUserData.
        dialog.setCancelable(false);
        TextView title = resultDialog.findViewById(R.id.dialog_title);
        title.setText(getString(R.string.register_title));
        TextView accessText = resultDialog.findViewById(R.id.dialog_message);
        accessText.setText(message);
        KintoButtonPrimary accessButton = resultDialog.findViewById(R.id.dialog_button);
        accessButton.setOnClickListener(v -> {
            // Data is fetched before the dialog closes; the activity finishes only when that
            // request succeeds.
            getUserData();
            dialog.dismiss();
        });
        dialog.setView(resultDialog);
        dialog.show();
    }

    /**
     * Uses the organisation selected in UserHelper when there is one, and otherwise falls back to
     * the one loaded on this screen.
     */
    private void getUserData() {
        Organisation org = UserHelper.getSelectedOrganisation();
        if (org != null)
            organisation = org;

        NetworkController.getInstance().getUserData(organisation.getId(), new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity response) {
                // On success the device is registered for push messages before the activity
                // returns RESULT_OK with its original intent.
                DeviceRegistration mDeviceRegistration = new DeviceRegistration(PlanCommuteActivity.this);
                mDeviceRegistration.register();

                Intent data = getIntent();
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}
