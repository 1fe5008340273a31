/*
 * Lets the user view and edit the profile cached by UserHelper, and optionally change the
 * password. fillData copies the cached user into the fields and snapshots each value as a
 * baseline. Text watchers compare the fields with those baselines to show or hide the save and
 * cancel buttons. Saving runs checkFields, then update, which sends only the fields that differ.
 * When the address changed, the address is first geocoded and its coordinates are added to the
 * request. After a confirmed profile save, the user data is reloaded and the password panel is
 * then processed; with no profile changes the password panel is processed directly.
 */
package com.dralevia.faxi.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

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
import com.dralevia.faxi.utils.Constants;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared between view callbacks and network callbacks: the field views, the baseline strings
 * snapshotted by fillData, and the flags set during a save and returned to the caller on back
 * press.
 */
@SuppressWarnings("VisibleForTests")
public class PersonalDetailsActivity extends LokaliseActivity {
    /**
     * Tag passed to Logger.error when an update request fails.
     */
    private static final String TAG = "PersonalDetailsActivity";

    /**
     * Profile inputs. The text of each is compared with the baseline field of the same stem, for
     * example firstName with firstNameEdit.
     */
    private EditText firstName, lastName, screenName, address1, address2, city, county, postcode, mail, mailPersonal, phone, phoneWork;
    /**
     * changePasswordHolder is the expanded password panel and passwordHolder is the collapsed row
     * that opens it. Every toggle in this class sets one of the two VISIBLE and the other GONE.
     */
    private LinearLayout changePasswordHolder, passwordHolder;
    /**
     * Error hint shown together with redLine while a non-empty new password fails
     * Utils.validatePassword.
     */
    private TextView passwordIncorrect;
    private View redLine;
    private AppCompatEditText passwordCurrent, passwordNew, passwordConfirm;
    /**
     * Baselines taken at the end of fillData. They stay null until a stored user has been loaded.
     * update sends a field only when its text differs from its baseline.
     */
    private String firstNameEdit, lastNameEdit, screenNameEdit, addressEdit, addressEdit2, mailEdit, countyEdit,
            phoneEdit, phoneWorkEdit, postcodeEdit, mailPersonalEdit;
    /**
     * Unlike the other baselines, this one starts as an empty string rather than null.
     */
    private String cityEdit = "";
    /**
     * Container for the save and cancel buttons; checkIfTextChanged decides whether it is shown.
     */
    private LinearLayout bottomButtons;
    /**
     * One shared watcher, added to every profile field and to the current and confirm password
     * fields; passwordNew gets its own watcher.
     */
    private TextWatcher textWatcher;
    /**
     * Shows display names from register_country_array, while its position indexes countries. The
     * two resource arrays must therefore list countries in the same order.
     */
    private Spinner country;


    /**
     * Last dialog created by startProgressDialog; stopProgressDialog only ever dismisses this one.
     */
    private ProgressDialog progressDialog;

    /**
     * Coordinates from the last successful geocode, sent as "lat" and "lng".
     */
    private double lat;
    private double lng;

    /**
     * Reset at the start of each update and set when an address field or the country differs. It
     * chooses between geocoding first and sending the map directly.
     */
    private boolean addressChanged = false;
    /**
     * Set once the map preferences have been cleared during a confirmed address save. It is
     * returned to the caller as "reloadMap".
     */
    private boolean mapPrefsCleared = false;
    /**
     * Set in update when first name, last name or screen name differs from its baseline. This
     * happens while the request is being built, before the confirmation dialog is answered. It is
     * returned as "refreshLayout".
     */
    private boolean nameChanged = false;

    /**
     * Position of "GB" in countries, found in initUI; it stays 0 if that code is absent. Selecting
     * this position switches validation and geocoding to the postcode.
     */
    private int indexOfUKCountry = 0;
    /**
     * Position last applied to the spinner, either by fillData or by the user. onItemSelected
     * clears the address fields only when the new position differs from it, so reselecting the
     * same country keeps them.
     */
    private int lastCountrySelected = 0;

    /**
     * Spinner position snapshotted by fillData, compared in the same way as the text baselines.
     */
    private int countryEdit;

    /**
     * Created with the activity, so it posts to the main thread's looper; used for the progress
     * dialog's show and dismiss calls.
     */
    private Handler guiThread = new Handler();
    /**
     * Country codes from register_country_code_array, indexed by spinner position. The code, not
     * the display name, is sent as "country" and matched against user.getCountry().
     */
    private String[] countries;

    /**
     * initUI must run before fillData, because fillData uses the countries array, the spinner and
     * textWatcher that initUI assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_details);
        initUI();

        fillData();
    }

    /**
     * Reports a screen view on every resume, so returning to this screen from another one counts
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackPersonalDetails(this);
    }

    /**
     * Returns the two flags on the launching intent with RESULT_CANCELED in every case. A caller
     * must read the extras, not the result code, to learn that something was saved.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("refreshLayout", nameChanged);
        returnIntent.putExtra("reloadMap", mapPrefsCleared);
        PersonalDetailsActivity.this.setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
        super.onBackPressed();
    }

    /**
     * Looks up all views, wires the focus and click handlers, builds the country adapter and
     * creates the shared watcher. Watchers are not attached here; fillData attaches them after
     * filling the fields, so its first round of setText calls does not count as an edit.
     */
    @SuppressWarnings("NullableProblems")
    private void initUI() {

        // Holder layouts stay local because only their click listeners are needed; the inputs are
        // kept in fields for the later reads.
        bottomButtons = findViewById(R.id.user_profile_bottom_layout);
        KintoButtonPrimary applyChanges = findViewById(R.id.user_profile_save);
        KintoButtonPrimary discardChanges = findViewById(R.id.user_profile_cancel);
        screenName = findViewById(R.id.user_profile_screenname);
        firstName = findViewById(R.id.user_profile_firstName);
        lastName = findViewById(R.id.user_profile_lastName);
        address1 = findViewById(R.id.user_profile_address);
        address2 = findViewById(R.id.user_profile_address2);
        city = findViewById(R.id.user_profile_city);
        county = findViewById(R.id.user_profile_county);
        country = findViewById(R.id.user_profile_country);
        postcode = findViewById(R.id.user_profile_postcode);
        mail = findViewById(R.id.user_profile_mail);
        mailPersonal = findViewById(R.id.user_profile_personal_mail);
        phone = findViewById(R.id.user_profile_phone);
        phoneWork = findViewById(R.id.user_profile_work_phone);
        passwordCurrent = findViewById(R.id.user_profile_current_password);
        passwordNew = findViewById(R.id.user_profile_new_password);
        passwordConfirm = findViewById(R.id.user_profile_confirm_password);

        LinearLayout screenNameHolder = findViewById(R.id.user_profile_screenname_holder);
        LinearLayout address1Holder = findViewById(R.id.user_profile_address1_holder);
        LinearLayout address2Holder = findViewById(R.id.user_profile_address2_holder);
        LinearLayout cityHolder = findViewById(R.id.user_profile_city_holder);
        LinearLayout countyHolder = findViewById(R.id.user_profile_county_holder);
        LinearLayout postcodeHolder = findViewById(R.id.user_profile_post_code_holder);
        LinearLayout emailHolder = findViewById(R.id.user_profile_email_holder);
        LinearLayout mobileHolder = findViewById(R.id.user_profile_mobile_holder);
        LinearLayout workmobileHolder = findViewById(R.id.user_profile_work_mobile_holder);
        LinearLayout firstNameHolder = findViewById(R.id.user_profile_first_name_holder);
        LinearLayout lastNameHolder = findViewById(R.id.user_profile_last_name_holder);
        LinearLayout personalEmailHolder = findViewById(R.id.user_profile_personal_email_holder);

        changePasswordHolder = findViewById(R.id.user_profile_reset_password_holder);
        passwordHolder = findViewById(R.id.user_profile_password_holder);
        LinearLayout currentPasswordHolder = findViewById(R.id.user_profile_current_password_holder);
        LinearLayout newPasswordHolder = findViewById(R.id.user_profile_new_password_holder);
        LinearLayout confirmPasswordHolder = findViewById(R.id.user_profile_confirm_password_holder);
        LinearLayout countryHolder = findViewById(R.id.user_profile_country_holder);

        redLine = findViewById(R.id.user_profile_red_line);
        passwordIncorrect = findViewById(R.id.user_profile_passwords_incorect);

        // Focus entering any profile field collapses an open password panel back to its row.
        // Password fields do not get this listener, so moving between them keeps the panel open.
        View.OnFocusChangeListener focusListener = (view, b) -> {
            if (b) {
                if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                    passwordHolder.setVisibility(View.VISIBLE);
                    changePasswordHolder.setVisibility(View.GONE);
                }
            }
        };

        // The spinner gets the same listener, so focusing the country also closes the panel.
        screenName.setOnFocusChangeListener(focusListener);
        firstName.setOnFocusChangeListener(focusListener);
        lastName.setOnFocusChangeListener(focusListener);
        address1.setOnFocusChangeListener(focusListener);
        address2.setOnFocusChangeListener(focusListener);
        city.setOnFocusChangeListener(focusListener);
        county.setOnFocusChangeListener(focusListener);
        postcode.setOnFocusChangeListener(focusListener);
        country.setOnFocusChangeListener(focusListener);
        mail.setOnFocusChangeListener(focusListener);
        mailPersonal.setOnFocusChangeListener(focusListener);
        phone.setOnFocusChangeListener(focusListener);
        phoneWork.setOnFocusChangeListener(focusListener);

        // Hides the keyboard for the focused view, if any, then starts validation. checkFields
        // calls update only when every check passes.
        applyChanges.setOnClickListener(new TrackedViewOnClickListener(v -> {
            View focusedView = getCurrentFocus();
            if (focusedView != null) Utils.hideKeyboard(this, focusedView);
            checkFields();
        }));


        // Cancel closes and clears the password panel. fillData then rewrites every field and the
        // country from the stored user, and the spinner listener is detached so the address is not
        // wiped. Buttons are hidden last, which overrides whatever the watchers decided while the
        // text was being rewritten.
        discardChanges.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);

                passwordCurrent.setText("");
                passwordNew.setText("");
                passwordConfirm.setText("");
            }
            fillData();
            if (getCurrentFocus() != null) Utils.hideKeyboard(this, getCurrentFocus());
            bottomButtonsVisibility(false);
        }));

        // Tapping a row focuses its field and opens the keyboard. Rows outside the panel also
        // close the change-password panel if it is open.
        screenNameHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            screenName.requestFocus();
            showKeyboard(screenName);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        // Opening the panel focuses the current-password field; unlike the other rows, it does not
        // call showKeyboard.
        passwordHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            passwordHolder.setVisibility(View.GONE);
            changePasswordHolder.setVisibility(View.VISIBLE);
            passwordCurrent.requestFocus();
        }));
        currentPasswordHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            passwordCurrent.requestFocus();
            showKeyboard(passwordCurrent);
        }));
        newPasswordHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            passwordNew.requestFocus();
            showKeyboard(passwordNew);
        }));
        confirmPasswordHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            passwordConfirm.requestFocus();
            showKeyboard(passwordConfirm);
        }));
        address1Holder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            address1.requestFocus();
            showKeyboard(address1);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        address2Holder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            address2.requestFocus();
            showKeyboard(address2);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        cityHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            city.requestFocus();
            showKeyboard(city);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        countyHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            county.requestFocus();
            showKeyboard(county);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        postcodeHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            postcode.requestFocus();
            showKeyboard(postcode);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        // The country row opens the spinner's dropdown through performClick instead of focusing a
        // text field.
        countryHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            country.performClick();
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        emailHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            mail.requestFocus();
            showKeyboard(mail);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        personalEmailHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            mailPersonal.requestFocus();
            showKeyboard(mailPersonal);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        mobileHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            phone.requestFocus();
            showKeyboard(phone);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        workmobileHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            phoneWork.requestFocus();
            showKeyboard(phoneWork);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        firstNameHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            firstName.requestFocus();
            showKeyboard(firstName);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));
        lastNameHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            lastName.requestFocus();
            showKeyboard(lastName);
            if (changePasswordHolder.getVisibility() == View.VISIBLE) {
                passwordHolder.setVisibility(View.VISIBLE);
                changePasswordHolder.setVisibility(View.GONE);
            }
        }));

        countries = getResources().getStringArray(R.array.register_country_code_array);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.register_country_array,
                R.layout.up_spinner_item);

        //get UK index
        for (int i = 0; i < countries.length; i++) {
            if (countries[i].equals("GB")) {
                indexOfUKCountry = i;
                break;
            }
        }

        adapter.setDropDownViewResource(R.layout.up_spinner_item_dropdown);
        country.setAdapter(adapter);

        // Every edit to a watched field re-evaluates whether the buttons should show; only
        // afterTextChanged does any work.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkIfTextChanged();
            }
        };
    }

    /**
     * Copies the cached user into the views, then snapshots the views' text rather than the user's
     * values. A null value passed to setText shows as an empty field, so its baseline is "" and an
     * empty field compares equal to it. Does nothing when no user is stored.
     */
    private void fillData() {
        User user = UserHelper.getUser();
        if (user != null) {
            // The listener is removed while the stored country is selected, so this programmatic
            // change is not treated as a user change that clears the address fields.
            country.setOnItemSelectedListener(null);

            // If the stored code is not found in countries, the spinner keeps its current position
            // and lastCountrySelected is left unchanged.
            for (int i = 0; i < countries.length; i++) {
                if (countries[i].equals(user.getCountry())) {
                    country.setSelection(i, false);
                    lastCountrySelected = i;
                    break;
                }
            }

            country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Example: the stored country is a non-GB entry and the user picks GB. The
                    // positions differ, so address1, address2, postcode, city and county are
                    // emptied and lastCountrySelected moves to GB's position. Each setText also
                    // fires the shared watcher.
                    if (i != lastCountrySelected) {
                        checkIfTextChanged();
                        address1.setText("");
                        address2.setText("");
                        postcode.setText("");
                        city.setText("");
                        county.setText("");
                        lastCountrySelected = i;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            firstName.setText(user.getFirstname());
            lastName.setText(UserHelper.getUser().getName());
            screenName.setText(UserHelper.getUser().getLogin());
            String emailText = UserHelper.getUser().getEmail();
            mail.setText(emailText);

            String emailPersonalText = UserHelper.getUser().getPersonalEmail();
            mailPersonal.setText(emailPersonalText);

            phone.setText(UserHelper.getUser().getPhone());
            phoneWork.setText(UserHelper.getUser().getPhoneWork());
            address1.setText(UserHelper.getUser().getAddress1());
            address2.setText(UserHelper.getUser().getAddress2());
            postcode.setText(UserHelper.getUser().getPostcode());
            city.setText(UserHelper.getUser().getCity());
            county.setText(UserHelper.getUser().getCounty());

            // Baselines are read back from the views after setText, so they match exactly what the
            // watchers will compare later.
            firstNameEdit = firstName.getText().toString();
            lastNameEdit = lastName.getText().toString();
            screenNameEdit = screenName.getText().toString();
            mailEdit = mail.getText().toString();
            mailPersonalEdit = mailPersonal.getText().toString();
            phoneEdit = phone.getText().toString();
            phoneWorkEdit = phoneWork.getText().toString();
            addressEdit = address1.getText().toString();
            addressEdit2 = address2.getText().toString();
            postcodeEdit = postcode.getText().toString();
            countyEdit = county.getText().toString();
            cityEdit = city.getText().toString();
            // The spinner baseline is its position after the selection loop above, or the
            // unchanged position if no code matched.
            countryEdit = country.getSelectedItemPosition();

            // Watchers are added after the baselines are taken, so filling the fields on the first
            // call does not reveal the buttons.
            firstName.addTextChangedListener(textWatcher);
            lastName.addTextChangedListener(textWatcher);
            screenName.addTextChangedListener(textWatcher);
            mail.addTextChangedListener(textWatcher);
            mailPersonal.addTextChangedListener(textWatcher);
            phone.addTextChangedListener(textWatcher);
            phoneWork.addTextChangedListener(textWatcher);
            address1.addTextChangedListener(textWatcher);
            address2.addTextChangedListener(textWatcher);
            postcode.addTextChangedListener(textWatcher);
            county.addTextChangedListener(textWatcher);
            city.addTextChangedListener(textWatcher);
            // passwordCurrent and passwordConfirm share the profile watcher. passwordNew gets the
            // watcher below, which also checks the password rules as the user types.
            passwordCurrent.addTextChangedListener(textWatcher);
            passwordConfirm.addTextChangedListener(textWatcher);
            passwordNew.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The hint and red line show only for non-empty text that fails
                    // validatePassword; clearing the field hides them again.
                    if (passwordNew.getText().length() > 0) {
                        if (!Utils.validatePassword(PersonalDetailsActivity.this, passwordNew.getText().toString())) {
                              passwordIncorrect.setVisibility(View.VISIBLE);
                              redLine.setVisibility(View.VISIBLE);

                        } else {
                              passwordIncorrect.setVisibility(View.GONE);
                              redLine.setVisibility(View.GONE);
                        }
                    } else {
                        passwordIncorrect.setVisibility(View.GONE);
                        redLine.setVisibility(View.GONE);
                    }
                    // Runs after the hint update, so the buttons also reflect the new password
                    // text.
                    checkIfTextChanged();
                }
            });
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure. canGo turns false on the first
     * error and every later check requires it, so only one dialog shows and focus moves to that
     * field. Example: with an empty screen name and an empty last name, only the screen-name error
     * appears.
     */
    @SuppressWarnings("deprecation")
    private void checkFields() {
        boolean canGo = true;
        if (screenName.getText().toString().isEmpty()) {
            MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_screen_name));
            // Clearing focus first makes requestFocus a real focus change even when the field
            // already has focus.
            if (screenName.isFocused()) screenName.clearFocus();
            screenName.requestFocus();
            canGo = false;

        } else if (!Utils.validateScreenName(this, screenName.getText().toString())) {
            MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_valid_screen_name));
            if (screenName.isFocused()) screenName.clearFocus();
            screenName.requestFocus();
            canGo = false;
        }

        // First name is optional: only a non-empty value is run through validateName.
        if (!firstName.getText().toString().isEmpty()
                && !Utils.validateName(this, firstName.getText().toString())
                && canGo) {
            MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.cg_error_valid_fname));
            if (firstName.isFocused()) firstName.clearFocus();
            firstName.requestFocus();
            canGo = false;
        }

        // Last name is required, and when present it must also pass validateName.
        if (lastName.getText().toString().isEmpty() && canGo) {
            MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_last_name));
            if (lastName.isFocused()) lastName.clearFocus();
            lastName.requestFocus();
            canGo = false;
        } else if (!lastName.getText().toString().isEmpty() && !Utils.validateName(this, lastName.getText().toString()) && canGo) {
            MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.cg_error_valid_lname));
            if (lastName.isFocused()) lastName.clearFocus();
            lastName.requestFocus();
            canGo = false;
        }

        // outside the UK the street address and city are required, in the UK the postcode
        if (country.getSelectedItemPosition() != indexOfUKCountry && canGo) {

            // Runs only for a non-GB position. Within this branch, city is checked only if
            // address1 passed.
            if (address1.getText().toString().isEmpty()) {
                MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_address));
                if (address1.isFocused()) address1.clearFocus();
                address1.requestFocus();
                canGo = false;
            }

            if (city.getText().toString().isEmpty() && canGo) {
                MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_city));
                if (city.isFocused()) city.clearFocus();
                city.requestFocus();
                canGo = false;
            }
        } else if (postcode.getText().toString().isEmpty() && canGo) {
            MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_postcode));
            if (postcode.isFocused()) postcode.clearFocus();
            postcode.requestFocus();
            canGo = false;
        }

        // The work email is required and must pass validateEmail; the personal email below is
        // checked only when non-empty.
        if (mail.getText().toString().isEmpty() && canGo) {
            MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_email));
            if (mail.isFocused()) mail.clearFocus();
            mail.requestFocus();
            canGo = false;
        } else if (!Utils.validateEmail(this, mail.getText().toString()) && canGo) {
            MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_valid_email));
            if (mail.isFocused()) mail.clearFocus();
            mail.requestFocus();
            canGo = false;
        }

        if (!mailPersonal.getText().toString().isEmpty() && !Utils.validateEmail(this, mailPersonal.getText().toString()) && canGo) {
            MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_valid_email));
            if (mailPersonal.isFocused()) mailPersonal.clearFocus();
            mailPersonal.requestFocus();
            canGo = false;
        }

        // Both phones are optional. A non-empty mobile is checked with validatePhone and reports
        // the same message string as the work phone.
        if (!phone.getText().toString().isEmpty() && canGo && !Utils.validatePhone(this, phone.getText().toString())) {
            MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.please_enter_work_phone));
            if (phone.isFocused()) phone.clearFocus();
            phone.requestFocus();
            canGo = false;
        }

        // The work phone also has a length cap: a value that validatePhone accepts is still
        // rejected above 16 characters, so 16 passes and 17 fails.
        if (!phoneWork.getText().toString().isEmpty() && canGo)
            if (!Utils.validatePhone(this, phoneWork.getText().toString())) {
                MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.please_enter_work_phone));
                if (phoneWork.isFocused()) phoneWork.clearFocus();
                phoneWork.requestFocus();
                canGo = false;
            } else if (phoneWork.getText().length() > 16) {
                MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.work_phone_invalid));
                if (phoneWork.isFocused()) phoneWork.clearFocus();
                phoneWork.requestFocus();
                canGo = false;
            }

        // update also handles the password panel, either directly or after the profile save.
        if (canGo) {
            update();
        }
    }

    /**
     * Builds a map of only the fields whose text differs from the fillData baselines, using the
     * server's parameter names. An empty map goes straight to checkPassword with no confirmation.
     * Otherwise the user is asked to confirm, and on yes the map is either geocoded first or sent
     * as it is.
     */
    private void update() {

        Map<String, String> info = new HashMap<>();
        // Reset here so a value left from an earlier save cannot force a geocode.
        addressChanged = false;

        // An invalid email returns before anything is sent, including any password change.
        if (!mailEdit.equals(mail.getText().toString())) {
            if (Utils.validateEmail(this, mail.getText().toString())) {
                info.put("email", mail.getText().toString());
            } else {
                MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.Email_invalid));
                return;
            }
        }

        // A changed personal email may be cleared: an empty value is sent as "email_perso" with no
        // validation or length check.
        if (!mailPersonalEdit.equals(mailPersonal.getText().toString())) {
            if (!mailPersonal.getText().toString().isEmpty() && !Utils.validateEmail(this, mailPersonal.getText().toString())) {
                MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.Email_invalid));
                return;
            }
            // The limit is 80 characters: 80 passes, while 81 shows the error and nothing is sent.
            if (!mailPersonal.getText().toString().isEmpty() && mailPersonal.getText().length() > 80) {
                MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.email_personal_invalid));
                return;
            }
            info.put("email_perso", mailPersonal.getText().toString());
        }

        // Each name difference sets nameChanged, so the caller is told to refresh its layout.
        if (!firstNameEdit.equals(firstName.getText().toString())) {
            nameChanged = true;
            info.put("firstname", firstName.getText().toString());
        }
        if (!lastNameEdit.equals(lastName.getText().toString())) {
            nameChanged = true;
            info.put("name", lastName.getText().toString());
        }
        if (!screenNameEdit.equals(screenName.getText().toString())) {
            nameChanged = true;
            info.put("login", screenName.getText().toString());
        }

        // Phones are sent without further checks here, since checkFields already ran validatePhone
        // on non-empty values.
        if (!phoneEdit.equals(phone.getText().toString())) {
            info.put("phone", phone.getText().toString());
        }
        if (!phoneWorkEdit.equals(phoneWork.getText().toString())) {
            info.put("phone_pro", phoneWork.getText().toString());
        }

        // Changes to address1, address2, postcode or city set addressChanged, which triggers the
        // geocode; a confirmed geocode is reported as "reloadMap". A county change alone does not.
        if (!addressEdit.equals(address1.getText().toString())) {
            info.put("address1", address1.getText().toString());
            addressChanged = true;
        }

        if (!addressEdit2.equals(address2.getText().toString())) {
            info.put("address2", address2.getText().toString());
            addressChanged = true;
        }

        if (!postcodeEdit.equals(postcode.getText().toString())) {
            info.put("postcode", postcode.getText().toString());
            addressChanged = true;
        }

        if (!cityEdit.equals(city.getText().toString())) {
            info.put("city", city.getText().toString());
            addressChanged = true;
        }

        if (!countyEdit.equals(county.getText().toString())) {
            info.put("county", county.getText().toString());
        }

        // A country change overrides the earlier address entries. Switching to GB sends
        // "address1", "address2" and "city" as empty strings whatever the fields hold. Switching
        // to another country sends their current text even if unchanged. Either way addressChanged
        // is set, so the new country is geocoded.
        if (country.getSelectedItemPosition() != countryEdit) {
            info.put("country", countries[country.getSelectedItemPosition()]);

            if (countries[country.getSelectedItemPosition()].equals("GB")) {
                info.put("address1", "");
                info.put("address2", "");
                info.put("city", "");
            } else {
                info.put("address1", address1.getText().toString());
                info.put("address2", address2.getText().toString());
                info.put("city", city.getText().toString());
            }
            addressChanged = true;
        }

        // The lambda captures this map, which later gains "lat", "lng" and "lang" before it is
        // sent.
        if (info.size() > 0) {
            Runnable yesRunnable = () -> {
                startProgressDialog(getString(R.string.register_loading_user_title), getString(R.string.register_loading_user_message));
                if (addressChanged) {
                    // The map preferences are cleared before the geocode runs. They stay cleared
                    // even if the geocode or the update then fails, and mapPrefsCleared reports
                    // that to the caller.
                    getSharedPreferences("DiscoveryMap_Prefs", Context.MODE_PRIVATE).edit().clear().apply();
                    mapPrefsCleared = true;
                    getLocationFromAddress(info);
                } else {
                    updateUserInfo(info);
                }
            };
            // Answering no only closes the dialog; the fields, baselines and buttons stay as they
            // are.
            showConfirmationDialog(getString(R.string.CommuteDetails_saving_message), yesRunnable);
        } else checkPassword();
    }

    /**
     * Builds the geocode query from the same fields that drive validation. For GB it is the
     * postcode plus the code, for example "SW1A 1AA GB". Otherwise it is address1, address2, city
     * and the code joined by single spaces, so an empty address2 leaves two spaces in a row.
     */
    private void getLocationFromAddress(Map<String, String> info) {
        if (country.getSelectedItemPosition() == indexOfUKCountry) {
            loadCoords(getGeocoderUrl(postcode.getText().toString() + " " + countries[country.getSelectedItemPosition()]), info);
        } else {
            loadCoords(getGeocoderUrl(address1.getText().toString() + " " + address2.getText().toString() + " "
                    + city.getText().toString() + " " + countries[country.getSelectedItemPosition()]), info);
        }
    }

    /**
     * Reads results[0].geometry.location from the response, re-parsing each nested value from its
     * string form. On success the coordinates are added to the map and the flow continues to
     * updateUserInfo.
     */
    private void loadCoords(String url, Map<String, String> info) {

        NetworkController.getInstance().loadCoords(url, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {

                try {
                    String results = response.getString("results");
                    JSONArray resultsArray = new JSONArray(results);
                    // getJSONObject(0) throws JSONException on an empty results array, so an
                    // address with no match lands in the not-found branch below, as does any
                    // missing key.
                    JSONObject resultsObject = resultsArray.getJSONObject(0);
                    JSONObject geometry = new JSONObject(resultsObject.getString("geometry"));
                    JSONObject location = new JSONObject(geometry.getString("location"));

                    lat = location.getDouble("lat");
                    lng = location.getDouble("lng");

                    // Coordinates are sent as Double.toString text; for example, 51.5 becomes
                    // "51.5".
                    info.put("lat", lat + "");
                    info.put("lng", lng + "");
                    updateUserInfo(info);

                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    MessageDialog.buildDialog(PersonalDetailsActivity.this, getString(R.string.Error), getString(R.string.ga_error_address_not_found));
                    // Focuses the postcode for GB and address1 otherwise, matching the fields that
                    // built the query.
                    if (country.getSelectedItemPosition() == indexOfUKCountry)
                        postcode.requestFocus();
                    else address1.requestFocus();
                }
            }

            // A network failure only reports a connection error. The fields keep their edits and
            // the buttons stay visible, so the user can save again.
            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                MessageDialog.buildDialog(PersonalDetailsActivity.this, getString(R.string.Error), getString(R.string.connection_error));
            }
        });
    }

    /**
     * Form-encodes the query as UTF-8, so spaces become plus signs and other reserved characters
     * become percent escapes: "SW1A 1AA GB" becomes "SW1A+1AA+GB". The result is the configured
     * base URL followed by "json?address=…&key=…".
     */
    private String getGeocoderUrl(String location) {
        String addressParam;
        try {
            location = URLEncoder.encode(location, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback, which only
            // replaces spaces, is not expected to run.
            location = location.replace(" ", "+");
        }
        addressParam = "address=" + location;

        String apiKey = "key=" + Constants.mapsV2key;

        String parameters = addressParam + "&" + apiKey;

        return StaticConstants.geoCoderAPIUrl + "json?" + parameters;
    }

    /**
     * Adds the current language code to the caller's map and posts it. On success the progress
     * dialog stays up, because getUserInfo dismisses it after the refresh. Every failure path
     * dismisses it here.
     */
    private void updateUserInfo(Map<String, String> info) {
        info.put("lang", Utils.getLanguageCode());
        NetworkController.getInstance().updateUserInfo(info, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A successful reply can still carry "rc" equal to "error", and its "error"
                    // text is shown as it is. A reply without "rc", or one that is not JSON, lands
                    // in the catch and is shown as a connection error.
                    if (jsonObject.getString("rc").equals("error")) {
                        String error = jsonObject.getString("error");
                        MessageDialog.buildDialog(PersonalDetailsActivity.this, getResources().getString(R.string.Error), error);
                        stopProgressDialog();
                    } else {
                        // Stores the email field's text locally even when the email was not part
                        // of this request.
                        UserHelper.saveEmail(mail.getText().toString());
                        getUserInfo();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    MessageDialog.buildDialog(PersonalDetailsActivity.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                // A FaxiAPIError carries a server code that is mapped to a localized message; any
                // other VolleyError is treated as a connection failure.
                if (error instanceof FaxiAPIError) {
                    int rc = ((FaxiAPIError) error).getErrc();
                    String message = ((FaxiAPIError) error).getMessage();
                    Logger.error(TAG, "updateUserInfo ERROR: rc: " + rc + ", msg: " + message);
                    MessageDialog.buildDialog(PersonalDetailsActivity.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(PersonalDetailsActivity.this, rc));
                } else {
                    Logger.error(TAG, "updateUserInfo Connection error");
                    MessageDialog.buildDialog(PersonalDetailsActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                }
            }
        });
    }

    /**
     * Reloads user data for the selected organisation. If reading that organisation's id throws
     * NullPointerException, id stays 0 and the request is still made. The entity delivered on
     * success is not read here; fillData re-reads UserHelper.getUser().
     */
    private void getUserInfo() {
        int id = 0;
        try {
            id = UserHelper.getSelectedOrganisation().getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        NetworkController.getInstance().getUserData(id, new NetworkController.EntityServerCallback() {
            @SuppressWarnings("Convert2Lambda")
            @Override
            public void onSuccessResponse(Entity newEntity) {
                stopProgressDialog();
                // The password panel is processed only after the profile save has succeeded and
                // been reloaded, so a profile error also stops the password change.
                checkPassword();
                fillData();
                bottomButtonsVisibility(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the dialog is dismissed; the fields, baselines and password panel are left
                // as they are.
                stopProgressDialog();
            }
        });
    }

    /**
     * Does nothing unless the password panel is open. It then checks, in order: current password
     * present, new password present, new password valid, and confirmation equal to the new
     * password. The first failure gets one dialog, and updatePassword runs only when all pass. It
     * is reached both after a profile save and directly from update when no profile field changed.
     */
    @SuppressWarnings("deprecation")
    private void checkPassword() {
        if (changePasswordHolder.getVisibility() == View.VISIBLE) {
            if (passwordCurrent.getText().toString().isEmpty()) {
                MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_cur_password));
                if (passwordCurrent.isFocused()) passwordCurrent.clearFocus();
                passwordCurrent.requestFocus();
            } else if (passwordNew.getText().toString().isEmpty()) {
                MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_new_password));
                if (passwordNew.isFocused()) passwordNew.clearFocus();
                passwordNew.requestFocus();
            } else if (!Utils.validatePassword(this, passwordNew.getText().toString())) {
                MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.Password_reset_limitations));
                if (passwordNew.isFocused()) passwordNew.clearFocus();
                passwordNew.requestFocus();
            } else if (!passwordNew.getText().toString().equals(passwordConfirm.getText().toString())) {
                MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.register_error_password_match));
                if (passwordConfirm.isFocused()) passwordConfirm.clearFocus();
                passwordConfirm.requestFocus();
            } else {
                updatePassword();
            }
        }
    }

    /**
     * Sends only "curpassword" and "pwd" through the same NetworkController call as the profile;
     * unlike the activity's updateUserInfo, it adds no "lang".
     */
    private void updatePassword() {
        Map<String, String> info = new HashMap<>();
        info.put("curpassword", passwordCurrent.getText().toString());
        info.put("pwd", passwordNew.getText().toString());

        NetworkController.getInstance().updateUserInfo(info, new NetworkController.StringServerCallback() {
            @SuppressWarnings("RedundantCast")
            @Override
            public void onSuccessResponse(String response) {

                // stopProgressDialog acts only on a dialog that is still showing; the password
                // request itself does not start one.
                stopProgressDialog();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getString("rc").equals("error")) {
                        // Uses the server's "error" text, or a generic message when it is absent.
                        // Code 1016 always shows the current-password error string instead.
                        String errorMessage = jsonObject.optString("error", getString(R.string.userProfile_password_error_unknown));
                        int errorCode = jsonObject.optInt("errc", -1);
                        if (errorCode == 1016) {
                            errorMessage = getString(R.string.userProfile_currentPassword_error);
                        }

                        MessageDialog.buildDialog(PersonalDetailsActivity.this, getResources().getString(R.string.Error), errorMessage);
                    } else {
                        MessageDialog.buildDialog(PersonalDetailsActivity.this,
                                getResources().getString(R.string.success),
                                getString(R.string.userProfile_passwordUpdate_success));

                        // keep the new password before the fields are cleared
                        String newPassword = passwordNew.getText().toString();
                        // Clearing the three fields and collapsing the panel returns the section
                        // to its closed row; each clear also fires the watchers.
                        passwordCurrent.setText("");
                        passwordNew.setText("");
                        passwordConfirm.setText("");
                        passwordHolder.setVisibility(View.VISIBLE);
                        changePasswordHolder.setVisibility(View.GONE);
                        UserHelper.savePassword(newPassword);
                    }

                } catch (JSONException e) {
                    // A reply that is not JSON or lacks "rc" shows no message, and the password
                    // fields keep their content.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                // Same mapping as updateUserInfo's error path, except that code 1016 shows the
                // current-password message.
                if (error instanceof FaxiAPIError) {
                    int rc = ((FaxiAPIError) error).getErrc();
                    String message = ((FaxiAPIError) error).getMessage();
                    Logger.error(TAG, "updateUserInfo ERROR: rc: " + rc + ", msg: " + message);
                    if (rc == 1016) {
                        message = getString(R.string.userProfile_currentPassword_error);
                        MessageDialog.buildDialog(PersonalDetailsActivity.this, getResources().getString(R.string.Error), message);
                    } else {
                        MessageDialog.buildDialog(PersonalDetailsActivity.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(PersonalDetailsActivity.this, rc));
                    }
                } else {
                    Logger.error(TAG, "updateUserInfo Connection error");
                    MessageDialog.buildDialog(PersonalDetailsActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                }
                stopProgressDialog();
            }
        });
    }

    /**
     * Shows the buttons when any profile field or the country differs from its baseline, or when
     * all three password fields hold text; otherwise it hides them. Example: with no profile
     * edits, and current and new passwords typed but confirm empty, the buttons stay hidden until
     * confirm gets a character.
     */
    private void checkIfTextChanged() {
        if (firstName.getText().toString().equals(firstNameEdit) &&
                lastName.getText().toString().equals(lastNameEdit) &&
                screenName.getText().toString().equals(screenNameEdit) &&
                mail.getText().toString().equals(mailEdit) &&
                mailPersonal.getText().toString().equals(mailPersonalEdit) &&
                phoneWork.getText().toString().equals(phoneWorkEdit) &&
                phone.getText().toString().equals(phoneEdit) &&
                address1.getText().toString().equals(addressEdit) &&
                address2.getText().toString().equals(addressEdit2) &&
                postcode.getText().toString().equals(postcodeEdit) &&
                county.getText().toString().equals(countyEdit) &&
                city.getText().toString().equals(cityEdit) &&
                country.getSelectedItemPosition() == countryEdit) {

            // Password fields count only when all three hold text; which one is empty does not
            // matter.
            if (passwordConfirm.getText().toString().isEmpty()) {
                bottomButtonsVisibility(false);
            } else if (passwordNew.getText().toString().isEmpty()) {
                bottomButtonsVisibility(false);
            } else if (passwordCurrent.getText().toString().isEmpty()) {
                bottomButtonsVisibility(false);
            } else bottomButtonsVisibility(true);

        } else bottomButtonsVisibility(true);
    }

    /**
     * GONE rather than INVISIBLE, so the layout reclaims the space taken by the buttons.
     */
    private void bottomButtonsVisibility(boolean b) {
        if (b) bottomButtons.setVisibility(View.VISIBLE);
        else bottomButtons.setVisibility(View.GONE);
    }

    /**
     * ProgressDialog.show creates and shows the dialog, and the result is stored for
     * stopProgressDialog. If it is not showing yet, a show call is posted to the handler. A second
     * call replaces the field, so only the newest dialog can be dismissed through it.
     */
    private void startProgressDialog(String title, String message) {
        progressDialog = ProgressDialog.show(this, title, message);
        if (progressDialog != null && !progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.show());
        }
    }

    /**
     * Dismissal is posted rather than run inline, and only when the stored dialog is showing; a
     * null or hidden dialog is ignored.
     */
    private void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.dismiss());
        }
    }

    /**
     * The dialog is not cancelable, so back or an outside tap cannot close it. Yes runs
     * yesRunnable from the button callback; no only closes the dialog.
     */
    private void showConfirmationDialog(String message, Runnable yesRunnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), (dialog, id) -> yesRunnable.run())
                .setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * SHOW_IMPLICIT requests the soft keyboard for the field that was just focused. Nothing
     * happens if the input method service is unavailable.
     */
    private void showKeyboard(View view) {
        InputMethodManager keyboard = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
