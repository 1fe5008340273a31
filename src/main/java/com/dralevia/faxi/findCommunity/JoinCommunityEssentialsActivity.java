/*
 * Collects the remaining sign-up details needed to join one organisation and sends them to the
 * server, then records a home place and finishes with a result. onCreate reads the address,
 * coordinates, optional password and section flags from the launching intent, builds the form, and
 * starts an asynchronous fetch of the organisation that fills the custom fields and carpark
 * spinner. A tap on the start button runs validateData. That method picks one of three requests:
 * updateUserInfo for admin-only joins, joinUserGroup when a password was passed, or
 * joinUserGroupNoPassword otherwise. Each successful request sets status and calls createPlace,
 * which leads to the registered dialog and then getUserData, which returns RESULT_OK. Back and
 * home return RESULT_CANCELED instead.
 */
package com.dralevia.faxi.findCommunity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.fcm.DeviceRegistration;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Carpark;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.model.ui.DynamicOrganisationFieldView;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.net.responses.OrganisationResponse;
import com.dralevia.faxi.utils.TitleSpinnerAdapter;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinCommunityEssentialsActivity extends LokaliseActivity {

    /**
     * Tag passed to every Logger.error call in this activity.
     */
    private static final String TAG = "JoinCommunityEssentialsActivity";

    private ProgressDialog progressDialog;
    private Handler guiThread;
    /**
     * Address and coordinate values from the intent, forwarded unchanged to the join and place
     * requests. getStringExtra returns null for an absent extra, so these can end up null despite
     * the "" defaults. status is set by each request's success callback and read by registered.
     * password stays null unless EXTRA_PWD is present.
     */
    private String country = "", postcode = "", address1 = "", city = "", lat = "", lng = "", status, password;
    /**
     * Both flags start false through the chained assignment, and onCreate then overwrites them
     * from the intent extras.
     */
    private Boolean carparksExist, dynamicFieldsExist = carparksExist = false;
    /**
     * Carparks of the fetched organisation. When there is more than one, getOrganisation inserts a
     * placeholder with id -1 at index 0, so spinner positions match indices in this list.
     */
    private List<Carpark> carparkArrayList;
    /**
     * Filled once from carparkArrayList in the same order, so spinner position n shows the name of
     * carparkArrayList.get(n).
     */
    private List<String> carparkNames = new ArrayList<>();
    private Spinner carparksSpinner;
    private FrameLayout carparkSpinnerLayout;
    private TextView carparksLabel;
    private Organisation organisation;
    private LinearLayout dynamicContainer;
    private LinearLayout carparkHolder;
    private DynamicOrganisationFieldView dynamicOrganisationFieldView;
    private AppCompatEditText firstName;
    private AppCompatEditText lastName;
    private AppCompatEditText phoneNumber;

    /**
     * When true, validateData skips the name and phone checks and sends only the organisation and
     * carpark through updateUserInfo instead of a join request.
     */
    private boolean adminOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_community_essentials);

        // Used only to fetch the organisation. The id is not stored in a field.
        final String organisationId = getIntent().getStringExtra("EXTRA_ORG_ID");
        // Without this extra password stays null, and validateData then takes the
        // joinUserGroupNoPassword path.
        if (getIntent().hasExtra("EXTRA_PWD"))
            password = getIntent().getStringExtra("EXTRA_PWD");
        this.address1 = getIntent().getStringExtra("EXTRA_ADDRESS");
        this.postcode = getIntent().getStringExtra("EXTRA_POSTCODE");
        this.city = getIntent().getStringExtra("EXTRA_CITY");
        this.country = getIntent().getStringExtra("EXTRA_COUNTRY");
        this.lat = getIntent().getStringExtra("EXTRA_LAT");
        this.lng = getIntent().getStringExtra("EXTRA_LNG");
        // These flags must be read before initUI, because initUI hides sections based on them and
        // validateData and the join methods check them again later.
        this.carparksExist = getIntent().getBooleanExtra("EXTRA_CARPARK", false);
        this.dynamicFieldsExist = getIntent().getBooleanExtra("EXTRA_DYNAMIC_FIELDS", false);
        this.adminOnly = getIntent().getBooleanExtra("adminOnly", false);
        // Created before the organisation fetch, because the fetch callback gives it the parsed
        // field list and then builds the fields into dynamicContainer.
        dynamicOrganisationFieldView = new DynamicOrganisationFieldView(this, DynamicOrganisationFieldView.TYPE_USER_ONBOARDING);
        initUI();
        // The dialog covers the organisation fetch. Both callbacks of getOrganisation dismiss it.
        startProgressDialog(getString(R.string.loading), getString(R.string.ga_loading_getting_group));
        // Runs asynchronously. Until it succeeds, organisation stays null, and validateData
        // refuses to continue with a connection error.
        getOrganisation(organisationId);
        FirebaseEvents.trackCustomFieldsOpened();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation, so returning to the screen counts as
        // another hit.
        FirebaseScreenHit.trackJoinCommunityEssentialsActivity(this);
    }

    /**
     * Looks up the form views and prefills the name and phone fields from the stored user. It then
     * hides the sections the intent flags rule out and wires the start button to validateData.
     */
    private void initUI() {
        KintoButtonSecondary startCarpooling = (KintoButtonSecondary) findViewById(R.id.jce_start_button);
        carparksSpinner = (Spinner) findViewById(R.id.jce_carparks);
        carparkSpinnerLayout = (FrameLayout) findViewById(R.id.jce_carpark_layout);
        carparksLabel = (TextView) findViewById(R.id.jce_carpark_label);
        LinearLayout requiredFieldsHolder = (LinearLayout) findViewById(R.id.jce_community_holder);
        dynamicContainer = (LinearLayout) findViewById(R.id.jce_dynamic_container);
        carparkHolder = (LinearLayout) findViewById(R.id.jce_carpark_holder);
        LinearLayout firstNameLayout = (LinearLayout) findViewById(R.id.jce_first_name_layout);
        LinearLayout lastNameLayout = (LinearLayout) findViewById(R.id.jce_last_name_layout);
        LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.jce_phone_number_layout);
        firstName = (AppCompatEditText) findViewById(R.id.jce_first_name_text);
        lastName = (AppCompatEditText) findViewById(R.id.jce_last_name_text);
        phoneNumber = (AppCompatEditText) findViewById(R.id.jce_phone_number_text);

        // A non-empty stored value is copied into its field and the field's row is hidden. The
        // text stays in the hidden field, so validateData still checks it and the join requests
        // still send it.
        User userInfo = UserHelper.getUser();
        if (userInfo != null) {
            if (userInfo.getFirstname() != null && !userInfo.getFirstname().equals("")) {
                firstName.setText(userInfo.getFirstname());
                firstNameLayout.setVisibility(View.GONE);
            }
            if (userInfo.getName() != null && !userInfo.getName().equals("")) {
                lastName.setText(userInfo.getName());
                lastNameLayout.setVisibility(View.GONE);
            }
            if (userInfo.getPhone() != null && !userInfo.getPhone().equals("")) {
                phoneNumber.setText(userInfo.getPhone());
                phoneLayout.setVisibility(View.GONE);
            }
        }

        // Example: dynamic fields true and carparks false hides only carparkHolder. Both false
        // hides the whole holder. getOrganisation may later change the carpark views' visibility
        // again once the carpark list is known.
        if (!dynamicFieldsExist && !carparksExist) {
            //all fields are not visible
            requiredFieldsHolder.setVisibility(View.GONE);
        } else if (!dynamicFieldsExist) {
            //custom fields are not visible
            dynamicContainer.setVisibility(View.GONE);
        } else if (!carparksExist) {
            //carparks are not visible
            carparkHolder.setVisibility(View.GONE);
        } //otherwise visible all

        // Each tap is tracked and then validated. Nothing else runs until validateData chooses a
        // request.
        startCarpooling.setOnClickListener(new TrackedViewOnClickListener(view -> {
            FirebaseEvents.trackStartCarpooling();
            validateData();
        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar home behaves like back. Both cancel with the launching intent as the result
        // data.
        switch (item.getItemId()) {
            case android.R.id.home: {
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does not call the superclass. It always finishes with RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * Called from getOrganisation after setFieldList, so the view has its parsed field list when
     * initDynamicFields builds the inputs into dynamicContainer.
     */
    private void generateDynamicFields() {
        dynamicOrganisationFieldView.setDynamicContainer(dynamicContainer);
        dynamicOrganisationFieldView.setUseCustomFields(dynamicFieldsExist);
        dynamicOrganisationFieldView.initDynamicFields();
        dynamicOrganisationFieldView.fillDynamicFields(null);
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, which shows a dialog or log
     * entry and sends nothing. Only when every check passes does it choose a request:
     * updateUserInfo for admin-only, joinUserGroup when a password exists, otherwise
     * joinUserGroupNoPassword.
     */
    private void validateData() {
        // organisation is null while the fetch is still running or after it failed, so no request
        // can be built.
        if (organisation == null) {
            MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                    getString(R.string.Error),
                    getString(R.string.connection_error));
            return;
        }
        // Name and phone checks apply only when adminOnly is false. An empty value fails before
        // Utils.validateName is consulted.
        if (!adminOnly && (getFirstName().isEmpty() || !Utils.validateName(JoinCommunityEssentialsActivity.this, getFirstName()))) {
            MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                    getResources().getString(R.string.Error),
                    getResources().getString(R.string.cg_error_valid_fname)
            );
            // Clearing focus first means requestFocus moves focus back onto the field even when it
            // already held it.
            if (firstName.isFocused())
                firstName.clearFocus();
            firstName.requestFocus();
        } else if (!adminOnly && (getLastName().isEmpty() || !Utils.validateName(JoinCommunityEssentialsActivity.this, getLastName()))) {
            MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                    getResources().getString(R.string.Error),
                    getResources().getString(R.string.cg_error_valid_lname)
            );
            if (lastName.isFocused())
                lastName.clearFocus();
            lastName.requestFocus();
        } else if (!adminOnly && (getPhoneNumber().isEmpty() || !Utils.validatePhone(JoinCommunityEssentialsActivity.this, getPhoneNumber()))) {
            MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                    getResources().getString(R.string.Error),
                    getResources().getString(R.string.please_enter_work_phone));
            if (phoneNumber.isFocused())
                phoneNumber.clearFocus();
            phoneNumber.requestFocus();
        } else {
            // When the dynamic view rejects its fields, this method only logs and returns. No
            // dialog is built here.
            if (dynamicFieldsExist) {
                if (!dynamicOrganisationFieldView.validateDynamicFields()) {
                    //validation error occurred
                    Logger.error(TAG, "DynamicFields validation error.");
                    return;
                }
                //if validation is successful -> proceed with joining procedure
            }
            // A null or empty carpark list passes without a check, so the group can be joined
            // without a carpark.
            if (carparksExist) {
                //check if something went wrong (carparkArrayList should not be empty)
                if (carparkArrayList == null || carparkArrayList.isEmpty()) {
                    //allow to join the group
                } else {
                    //if group has only one carpark - it should be selected by default as current for the user
                    Carpark selectedCarpark = carparkArrayList.get(carparksSpinner.getSelectedItemPosition());
                    // Example: three carparks give a four-item list with the placeholder at index
                    // 0. If position 0 is still selected, its id of -1 triggers the error. With a
                    // single carpark there is no placeholder, and the size check skips the error
                    // anyway.
                    if (selectedCarpark.getId() == -1 && carparkArrayList.size() > 1) {
                        //not all required parameters are selected
                        MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                                getResources().getString(R.string.Error),
                                getResources().getString(R.string.select_carpark));
                        if (carparksSpinner.isFocused()) {
                            carparksSpinner.clearFocus();
                        }
                        carparksSpinner.requestFocus();
                        return;
                    }
                }
            }
            // Admin-only joins send just the organisation id and, when a real carpark is
            // selected, its id. No join request is made; updateUserInfo adds the language and, on
            // success, continues to createPlace.
            if (adminOnly) {
                Map<String, String> userInfo = new HashMap<>();
                userInfo.put("oid", String.valueOf(organisation.getId()));
                // Unlike the join requests, this sends idocp for a single-carpark list too,
                // because it checks only non-empty and an id other than -1.
                if (carparkArrayList != null && !carparkArrayList.isEmpty()
                        && carparkArrayList.get(carparksSpinner.getSelectedItemPosition()).getId() != -1)
                    userInfo.put("idocp", String.valueOf(carparkArrayList.get(carparksSpinner.getSelectedItemPosition()).getId()));
                updateUserInfo(userInfo);
            } else if (password != null)
                joinUserGroup();
            else
                joinUserGroupNoPassword();
        }
    }

    /***
     * Making Requests
     */

    private void getOrganisation(String organisationId) {
        // Fetches the organisation, stores the first one in the response, and then sets up the
        // custom fields and the carpark spinner from it. Both outcomes dismiss the loading dialog.
        NetworkController.getInstance().getOrganisationById(organisationId, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity object) {

                OrganisationResponse organisationResponse = ((OrganisationResponse) object);
                // Only the first organisation in the response is used. Any others are ignored.
                organisation = organisationResponse.getOrganisations().get(0);

                //parse data of custom fields
                String customFields = organisation.getCustom_fields();
                // Custom fields are parsed only when the string is non-null and non-empty.
                // Otherwise the dynamic view keeps whatever field list it had.
                if (customFields != null && !customFields.equals(""))
                    dynamicOrganisationFieldView.setFieldList(ResponseParser.parseOrganisationCustomFieldsJson(customFields));

                //parse carpark data
                carparkArrayList = organisation.getCarparks();
                //generate dynamic fields
                generateDynamicFields();

                //placeholder carpark entry, used as the first spinner item when several carparks exist
                Carpark noCarpark = new Carpark();
                noCarpark.setName(getString(R.string.joinGroup_no_carparks_error));
                noCarpark.setId(-1);
                // The placeholder gets id -1 so validateData and the request builders can tell it
                // apart from a real carpark. Its name is replaced below depending on the list
                // size.
                noCarpark.setIdo(organisation.getId());

                // A null list hides only the spinner and label. carparkHolder keeps the visibility
                // that initUI gave it.
                if (carparkArrayList == null) {
                    //carparks are not available
                    carparkSpinnerLayout.setVisibility(View.GONE);
                    carparksLabel.setVisibility(View.GONE);
                } else if (!carparkArrayList.isEmpty()) {
                    //at least one carpark is available
                    //if group has only one carpark it will be selected as current for the user by default
                    noCarpark.setName(getString(R.string.select_carpark));
                    // Example: two carparks become three entries, with "select carpark" at
                    // position 0 and the holder shown. One carpark stays a one-entry list that is
                    // hidden but still sits at spinner position 0, so it acts as the selection.
                    if (carparkArrayList.size() > 1) {
                        carparkHolder.setVisibility(View.VISIBLE);
                        carparkSpinnerLayout.setVisibility(View.VISIBLE);
                        carparksLabel.setVisibility(View.VISIBLE);
                        // Inserting at index 0 shifts the real carparks to positions 1 and up,
                        // matching the spinner once the names are built below.
                        carparkArrayList.add(0, noCarpark);
                    } else {
                        //if carpark is only one in the list - it is hidden, but selected by default
                        carparkHolder.setVisibility(View.GONE);
                        carparkSpinnerLayout.setVisibility(View.GONE);
                        carparksLabel.setVisibility(View.GONE);
                    }
                    // Names are appended, not replaced, so carparkNames stays in step with
                    // carparkArrayList only because this branch runs once per fetch.
                    for (Carpark carparkObject : carparkArrayList) {
                        carparkNames.add(carparkObject.getName());
                    }
                    // An adapter is set even for the hidden single-carpark case, so
                    // getSelectedItemPosition returns 0 there instead of an invalid position.
                    TitleSpinnerAdapter carparkSpinnerAdapter = new TitleSpinnerAdapter(JoinCommunityEssentialsActivity.this, carparkNames, R.layout.up_spinner_item, R.layout.up_spinner_item_dropdown);
                    carparksSpinner.setAdapter(carparkSpinnerAdapter);
                } else {
                    //group has no carparks
                    noCarpark.setName(getString(R.string.joinGroup_no_carparks_error));
                    // An empty list hides the whole carpark holder. The list stays non-null, and
                    // validateData skips the carpark check for it.
                    carparkHolder.setVisibility(View.GONE);
                    carparkSpinnerLayout.setVisibility(View.GONE);
                    carparksLabel.setVisibility(View.GONE);
                }
                // Dismissed only after the spinner and dynamic fields are in place, so the form
                // cannot be used half built.
                stopProgressDialog();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure organisation stays null. A later start tap then shows the connection
                // error from validateData.
                stopProgressDialog();
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "getOrganisationById ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                            getString(R.string.Error),
                            Utils.getStringResourceByErrorNumber(JoinCommunityEssentialsActivity.this, faxiAPIError.getErrc()));
                } else {
                    Logger.error(TAG, "getOrganisationById Connection error");
                    MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error));
                }
            }
        });
    }

    /**
     * Sends the join request for a user without a password, passing the stored user's id
     * separately from the form map. On success it continues to createPlace.
     */
    private void joinUserGroupNoPassword() {

        User user = UserHelper.getUser();

        // userId stays "" when no stored user or id exists.
        String userId = "";
        if (user != null && user.getId() != null) {
            userId = user.getId();
        } else {
            //no user data received
        }
        Map<String, String> userInfo = new HashMap<>();
        // The organisation id travels together with the custom fields JSON and is added only when
        // its string form is not "".
        if (dynamicFieldsExist) {
            JSONObject jsonForUpdate = dynamicOrganisationFieldView.getJsonForUpdate();
            if (!jsonForUpdate.toString().equals("")) {
                userInfo.put("oid", String.valueOf(organisation.getId()));
                userInfo.put("custom_fields", jsonForUpdate.toString());
            }
        }
        // idocp is sent only for lists with more than one entry and a real selection. A
        // single-carpark group joins without a carpark id here.
        if (carparksExist) {
            if (carparkArrayList != null
                    && carparkArrayList.size() > 1
                    && carparkArrayList.get(carparksSpinner.getSelectedItemPosition()).getId() != -1)
                userInfo.put("idocp", String.valueOf(carparkArrayList.get(carparksSpinner.getSelectedItemPosition()).getId()));
        }
        // The remaining keys hold the intent address and coordinates, the organisation rcode and
        // the form's name and phone values.
        userInfo.put("orig", "android");
        userInfo.put("login", user.getLogin());
        userInfo.put("email", user.getEmail());
        userInfo.put("country", country);
        userInfo.put("address1", address1);
        userInfo.put("postcode", postcode);
        userInfo.put("city", city);
        userInfo.put("lat", lat);
        userInfo.put("lng", lng);
        userInfo.put("need", "DP");
        userInfo.put("rcode", organisation.getRcode());
        userInfo.put("firstname", getFirstName());
        userInfo.put("name", getLastName());
        userInfo.put("phone", getPhoneNumber());
        NetworkController.getInstance().joinUserGroupNoPassword(userInfo, userId, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject object) {
                try {
                    // status is read later by registered to choose the dialog message. A response
                    // without "status" ends here with the dialog dismissed and createPlace not
                    // called.
                    status = object.getString("status");
                    createPlace(organisation, lat, lng);
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Error codes from FaxiAPIError are mapped to a message resource, and any other
                // error shows the generic connection message.
                stopProgressDialog();
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "joinUserGroup ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                            getString(R.string.Error),
                            Utils.getStringResourceByErrorNumber(JoinCommunityEssentialsActivity.this, faxiAPIError.getErrc()));
                } else {
                    Logger.error(TAG, "joinUserGroup Connection error");
                    MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error));
                }
            }
        });
    }

    /**
     * Builds the same map as joinUserGroupNoPassword plus the password under "pwd", and calls
     * joinUserGroup without a user id argument. Success and error are handled the same way.
     */
    private void joinUserGroup() {

        User user = UserHelper.getUser();

        Map<String, String> userInfo = new HashMap<>();
        if (dynamicFieldsExist) {
            JSONObject jsonForUpdate = dynamicOrganisationFieldView.getJsonForUpdate();
            if (!jsonForUpdate.toString().equals("")) {
                userInfo.put("oid", String.valueOf(organisation.getId()));
                userInfo.put("custom_fields", jsonForUpdate.toString());
            }
        }
        if (carparksExist) {
            if (carparkArrayList != null
                    && carparkArrayList.size() > 1
                    && carparkArrayList.get(carparksSpinner.getSelectedItemPosition()).getId() != -1)
                userInfo.put("idocp", String.valueOf(carparkArrayList.get(carparksSpinner.getSelectedItemPosition()).getId()));
        }
        userInfo.put("orig", "android");
        userInfo.put("login", user.getLogin());
        userInfo.put("email", user.getEmail());
        userInfo.put("country", country);
        userInfo.put("address1", address1);
        userInfo.put("postcode", postcode);
        userInfo.put("city", city);
        userInfo.put("lat", lat);
        userInfo.put("lng", lng);
        userInfo.put("need", "DP");
        userInfo.put("rcode", organisation.getRcode());
        // password is non-null here, because validateData calls this method only in that case.
        userInfo.put("pwd", password);
        userInfo.put("firstname", getFirstName());
        userInfo.put("name", getLastName());
        userInfo.put("phone", getPhoneNumber());
        NetworkController.getInstance().joinUserGroup(userInfo, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject object) {
                try {
                    status = object.getString("status");
                    createPlace(organisation, lat, lng);
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "joinUserGroup ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                            getString(R.string.Error),
                            Utils.getStringResourceByErrorNumber(JoinCommunityEssentialsActivity.this, faxiAPIError.getErrc()));
                } else {
                    Logger.error(TAG, "joinUserGroup Connection error");
                    MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error));
                }
            }
        });
    }

    /**
     * Adds the language code to the caller's map, so the map passed in is changed, and then sends
     * the update.
     */
    private void updateUserInfo(Map<String, String> userInfo) {
        userInfo.put("lang", Utils.getLanguageCode());
        NetworkController.getInstance().updateUserInfo(userInfo, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String object) {
                try {
                    JSONObject jsonObject = new JSONObject(object);

                    String rc = jsonObject.getString("rc");
                    // The server reports failure inside a successful response through rc "error".
                    // Its "error" text is shown as is.
                    if (rc.equals("error")) {
                        String msg = jsonObject.getString("error");
                        MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this, getResources().getString(R.string.Error), msg);
                        stopProgressDialog();
                    } else {
                        // Any rc other than "error" counts as success. status is fixed to
                        // "activated", so registered shows the activated message.
                        status = "activated";
                        createPlace(organisation, lat, lng);
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed. No dialog is shown and createPlace is
                    // not called.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "updateUserInfo ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                            getString(R.string.Error),
                            Utils.getStringResourceByErrorNumber(JoinCommunityEssentialsActivity.this, faxiAPIError.getErrc()));
                } else {
                    Logger.error(TAG, "updateUserInfo Connection error");
                    MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error));
                }
            }
        });
    }

    /**
     * Creates the user's home place from the intent address and coordinates, using the
     * organisation's rcode and the stored user's id. Only an rc of "ok" moves on to registered.
     */
    private void createPlace(Organisation organisation, String lat, String lng) {

        User user = UserHelper.getUser();

        Map<String, String> placeInfo = new HashMap<>();
        placeInfo.put("uid", user.getId());
        // Every place created here is writable and named and typed "Home". Only the address fields
        // vary.
        placeInfo.put("readonly", "N");
        placeInfo.put("name", "Home");
        placeInfo.put("type", "Home");
        placeInfo.put("rcode", organisation.getRcode());
        placeInfo.put("country", country);
        placeInfo.put("address", address1);
        placeInfo.put("postcode", postcode);
        placeInfo.put("city", city);
        placeInfo.put("lat", lat);
        placeInfo.put("lng", lng);
        NetworkController.getInstance().createPlace(placeInfo, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String object) {
                try {
                    JSONObject jsonObject = new JSONObject(object);

                    String rc = jsonObject.getString("rc");
                    if (rc.equals("ok")) {
                        registered();
                    } else {
                        // A non-"ok" rc shows the server's "error" text. If that key is missing,
                        // the JSONException branch dismisses the dialog instead.
                        stopProgressDialog();
                        String msg = jsonObject.getString("error");
                        MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                                getString(R.string.Error), msg);
                    }

                } catch (JSONException e) {
                    stopProgressDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // All transport errors here show the generic connection message. FaxiAPIError
                // codes are not mapped, unlike the other requests.
                error.printStackTrace();
                stopProgressDialog();
                MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this, getString(R.string.Error),
                        getString(R.string.connection_error));
            }
        });
    }

    /**
     * Shows the registration result dialog for the current join status.
     */
    private void registered() {

        // Shows a non-cancelable result dialog whose text depends on status. Its only button
        // starts getUserData, which finishes the activity when it succeeds.
        stopProgressDialog();

        String message = "";

        View viewDialog = View.inflate(this, R.layout.dialog_message, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        // Only "activated", "adminApproval" and "domainApproval" have messages. Any other status
        // leaves the message empty, but the dialog is still shown.
        switch (status) {
            case "activated":
                message = getString(R.string.joinGroup_dialog_msg_activated);
                break;
            case "adminApproval":
                message = getString(R.string.joinGroup_dialog_msg_admin);
                break;
            case "domainApproval":
                message = getString(R.string.joinGroup_dialog_msg_domain);
                break;
        }

        // With cancel disabled, the button is the only way out of the dialog, so getUserData
        // always runs before the activity can finish this way.
        alertDialog.setCancelable(false);

        TextView title = (TextView) viewDialog.findViewById(R.id.dialog_title);
        title.setText(getString(R.string.register_title));

        TextView text = (TextView) viewDialog.findViewById(R.id.dialog_message);
        text.setText(message);

        KintoButtonPrimary dialogButton = (KintoButtonPrimary) viewDialog.findViewById(R.id.dialog_button);
        // getUserData starts before the dismiss. The activity finishes only from its success
        // callback.
        dialogButton.setOnClickListener(v -> {
            getUserData();
            alertDialog.dismiss();
        });

        alertDialog.setView(viewDialog);
        alertDialog.show();
    }

    /**
     * Refreshes the user's data for an organisation and, on success, registers the device and
     * finishes with RESULT_OK and the launching intent. On error the activity stays open and shows
     * a dialog.
     */
    private void getUserData() {
        // A selected organisation stored in UserHelper takes precedence over the one fetched on
        // this screen. When none is stored, the fetched one is used.
        Organisation organisation = UserHelper.getSelectedOrganisation();
        if (organisation != null)
            this.organisation = organisation;
        NetworkController.getInstance().getUserData(this.organisation.getId(), new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity object) {
                // Device registration starts only after the user data request has succeeded, right
                // before the activity finishes.
                DeviceRegistration deviceRegistration = new DeviceRegistration(JoinCommunityEssentialsActivity.this);
                deviceRegistration.register();
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "getUserData ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                            getString(R.string.Error),
                            Utils.getStringResourceByErrorNumber(JoinCommunityEssentialsActivity.this, faxiAPIError.getErrc()));
                } else {
                    Logger.error(TAG, "getUserData Connection error");
                    MessageDialog.buildDialog(JoinCommunityEssentialsActivity.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error));
                }
            }
        });
    }

    /***
     * Progress dialog
     */

    private void startProgressDialog(String title, String message) {
        // The Handler binds to the calling thread's looper. That is the main thread, since this
        // runs from onCreate, and stopProgressDialog later posts its dismiss through it.
        guiThread = new Handler();
        progressDialog = ProgressDialog.show(JoinCommunityEssentialsActivity.this, title, message);
        // ProgressDialog.show normally returns a dialog that is already visible. The posted show
        // only runs if it is not.
        if (progressDialog != null && !progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.show());
        }
    }

    private void stopProgressDialog() {
        // Does nothing when the dialog is absent or already hidden, so the repeated calls from the
        // request callbacks after the first dismissal have no effect.
        if (progressDialog != null && progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.dismiss());
        }
    }

    /***
     * Functions
     */

    private String getFirstName() {
        // Returns "" for null text, so validation and the request maps never receive null from
        // these getters.
        if (firstName.getText() != null)
            return firstName.getText().toString();
        return "";
    }

    private String getLastName() {
        if (lastName.getText() != null)
            return lastName.getText().toString();
        return "";
    }

    private String getPhoneNumber() {
        if (phoneNumber.getText() != null)
            return phoneNumber.getText().toString();
        return "";
    }
}
