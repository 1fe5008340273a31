/*
 * Lets the user edit, for the organisation whose id comes in the "OID" extra, a status note, a
 * chosen carpark and the organisation's custom fields. onCreate builds the views in initUI, then
 * fillData loads the stored values and records them as baselines (statusEdit, carparkEdit); every
 * edit runs checkIfTextChanged, which shows the save/cancel bar only while something differs from
 * those baselines. Save goes through update, a confirmation dialog, then updateUserInfo, then
 * updateStatus when the note changed, then getUserInfo. The chain ends in fillData, which resets
 * the baselines. One progress dialog spans the whole chain and is closed by whichever step stops
 * it.
 */
package com.dralevia.faxi.account.community;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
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
import com.dralevia.faxi.utils.OrganisationField;
import com.dralevia.faxi.utils.TitleSpinnerAdapter;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityDetailsActivity extends LokaliseActivity {

	private static final String TAG = "CommunityDetailsActivity";

	KintoToolbar toolbar;
	private EditText status;
	/**
	 * Status text as loaded by fillData; update and checkIfTextChanged compare the field against
	 * it to detect an edit.
	 */
	private String statusEdit = "";
	private Spinner carparks;
	/**
	 * Spinner position right after fillData; "idocp" is only sent when the current position
	 * differs from it.
	 */
	private int carparkEdit;
	private List<String> carparkNames = new ArrayList<>();
	/**
	 * Position 0 always holds the placeholder with id -1, so indexes here match carparkNames and
	 * spinner positions one to one.
	 */
	private List<Carpark> carparkArrayList;
	private ProgressDialog progressDialog;
	/**
	 * Created when the activity is constructed, so posted show/dismiss calls run on that thread's
	 * looper.
	 */
	private Handler guiThread = new Handler();

	private LinearLayout dynamicContainer;
	private DynamicOrganisationFieldView dynamicOrganisationFieldView;

	private LinearLayout bottomButtons;
	/**
	 * Stays 0 when the intent has no "OID" extra; updateStatus sends nothing in that case.
	 */
	private int oid = 0;
	private TextWatcher textWatcher;
	/**
	 * Last position seen by the spinner listener, used to ignore selection callbacks that repeat
	 * the current position.
	 */
	private int lastCarparkSelected = 0;
	/**
	 * Set to true by initDynamicFields only when the organisation has at least one parsed custom
	 * field; nothing here sets it back to false.
	 */
	private boolean useCustomFields = false;
	/**
	 * Written by update and read later in the updateUserInfo success callback to decide whether
	 * the note request follows.
	 */
	private boolean statusChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_details);
		toolbar = findViewById(R.id.community_details_toolbar);
		dynamicOrganisationFieldView = new DynamicOrganisationFieldView(CommunityDetailsActivity.this, DynamicOrganisationFieldView.TYPE_USER_PROFILE);

		if (getIntent().hasExtra("OID")) {
			oid = getIntent().getIntExtra("OID", 0);
		}

		// initUI must run first: fillData uses the status field, spinner, text watcher and carpark
		// list that initUI creates.
		initUI();
		fillData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		FirebaseScreenHit.trackCommunityDetails(this);
	}

	private void initUI() {
		Organisation organisation = UserHelper.getOrganisation(oid);

		bottomButtons = findViewById(R.id.community_details_bottom_layout);
		KintoButtonPrimary save = findViewById(R.id.community_details_save);
		KintoButtonPrimary cancel = findViewById(R.id.community_details_cancel);

		status = findViewById(R.id.community_details_status);
		status.setOnTouchListener((v, event) -> {
            // Keep the parent from intercepting touch events while the status field is touched.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                // Let the parent intercept touch events again once the touch ends.
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Returning false leaves the touch unconsumed, so the EditText still handles focus,
            // cursor and scrolling itself.
            return false;
        });
		LinearLayout statusLinearLayout = findViewById(R.id.community_details_status_holder);
		statusLinearLayout.setOnClickListener(new TrackedViewOnClickListener(v -> {
            status.requestFocus();
            showKeyboard(status);
        }));

		carparks = findViewById(R.id.community_details_carparks);
		LinearLayout carparkLinearLayout = findViewById(R.id.community_details_carparks_holder);
		carparkLinearLayout.setOnClickListener(new TrackedViewOnClickListener(v -> carparks.performClick()));

		// Placeholder entry; update rejects it when at least one real carpark exists.
		Carpark noCarpark = new Carpark();
		noCarpark.setName(getString(R.string.joinGroup_no_carparks_error));
		noCarpark.setId(-1);

		if (organisation != null) {
			carparkArrayList = UserHelper.getOrganisationCarparks(organisation.getId());
			noCarpark.setIdo(organisation.getId());
			// With no carparks the placeholder shows the "no carparks" text; otherwise it shows
			// the "select carpark" prompt.
			if (carparkArrayList.isEmpty()) {
				noCarpark.setName(getString(R.string.joinGroup_no_carparks_error));
			} else {
				noCarpark.setName(getString(R.string.select_carpark));
			}
			// Inserted at the front so position 0 is never a real carpark.
			carparkArrayList.add(0, noCarpark);

			// carparkNames is a field, so it is cleared before refilling to keep it the same
			// length as carparkArrayList.
			carparkNames.clear();
			for (Carpark car : carparkArrayList) {
				carparkNames.add(car.getName());
			}
		} else {
			carparkArrayList = new ArrayList<>();
			carparkArrayList.add(0, noCarpark);

			for (Carpark car : carparkArrayList) {
				carparkNames.add(car.getName());
			}
		}

		TitleSpinnerAdapter spinnerAdapter = new TitleSpinnerAdapter(CommunityDetailsActivity.this, carparkNames, R.layout.up_spinner_item, R.layout.up_spinner_item_dropdown);
		carparks.setAdapter(spinnerAdapter);

		save.setOnClickListener(new TrackedViewOnClickListener(v -> {
            View view = getCurrentFocus();
            if (view != null)
                Utils.hideKeyboard(CommunityDetailsActivity.this, view);
            update();
        }));

		// fillData puts back the stored values and baselines, so the edits are discarded before
		// the bar is hidden.
		cancel.setOnClickListener(new TrackedViewOnClickListener(v -> {
            fillData();
            if (getCurrentFocus() != null)
                Utils.hideKeyboard(CommunityDetailsActivity.this, getCurrentFocus());
            bottomButtonsVisibility(false);
        }));

		// Only afterTextChanged acts; the same watcher is shared by the status field and the
		// dynamic fields.
		textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				checkIfTextChanged();
			}
		};

		dynamicContainer = findViewById(R.id.community_details_dynamic_container);
		// Runs after textWatcher is assigned, because initDynamicFields hands that watcher to the
		// dynamic view.
		initDynamicFields();
	}

	private void initDynamicFields() {
		// Stays empty when the organisation is missing or has no custom fields, and
		// useCustomFields then stays false.
		ArrayList<OrganisationField> fieldList = new ArrayList<>();
		Organisation organisation = UserHelper.getOrganisation(oid);
		if (organisation != null && organisation.getCustom_fields() != null) {
			fieldList = ResponseParser.parseOrganisationCustomFieldsJson(organisation.getCustom_fields());
			if (fieldList.size() > 0) {
				useCustomFields = true;
			}
		}

		dynamicOrganisationFieldView.setOid(oid);
		dynamicOrganisationFieldView.setFieldList(fieldList);
		dynamicOrganisationFieldView.setDynamicContainer(dynamicContainer);
		dynamicOrganisationFieldView.setUseCustomFields(useCustomFields);
		dynamicOrganisationFieldView.initDynamicFields();

		dynamicOrganisationFieldView.setTextWatcher(textWatcher);
		// Changes reported by the dynamic view go through the same visibility check as the status
		// field and spinner.
		dynamicOrganisationFieldView.setViewInterface(this::checkIfTextChanged);
	}

	private void fillData() {
		User user = UserHelper.getUser();
		Organisation organisation = UserHelper.getOrganisation(oid);

		// If the user or organisation is missing, the status text is left as it is, but it still
		// becomes the new baseline below.
		if (user != null && organisation != null) {
			try {
				toolbar.setTitle(organisation.getName());

				// The organisation note takes priority over the user's own note; notes over 160
				// characters are cut to their first 159, e.g. a 200-character note shows
				// characters 0–158.
				if (organisation.getOunote() != null && !organisation.getOunote().equals("")) {

					if (organisation.getOunote().length() > 160) {
						status.setText(organisation.getOunote().substring(0, 159));
					} else {
						status.setText(organisation.getOunote());
					}
				} else if (user.getNote() != null && !user.getNote().equals("")) {
					status.setText(user.getNote());
				} else {
					status.setText("");
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				status.setVisibility(View.GONE);
			}
		}

		// The baseline is taken after setText. Removing the watcher before adding it keeps
		// repeated fillData calls from stacking duplicate watchers.
		statusEdit = status.getText().toString();
		status.removeTextChangedListener(textWatcher);
		status.addTextChangedListener(textWatcher);

		//Carpark data
		carparks.setOnItemSelectedListener(null);

		// The stored id is a string parsed to int and matched against carpark ids; if none
		// matches, the selection and lastCarparkSelected keep their previous values.
		if (organisation != null && user != null && !user.getSelectedCarparkId().equals("")) {
			for (int k = 0; k < carparkArrayList.size(); k++) {
				if (carparkArrayList.get(k).getId() == Integer.parseInt(user.getSelectedCarparkId())) {
					carparks.setSelection(carparkArrayList.indexOf(carparkArrayList.get(k)));
					lastCarparkSelected = k;
					break;
				}
			}
		} else {
			carparks.setSelection(0);
			lastCarparkSelected = 0;
		}

		carparks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A selection callback for the already-recorded position, such as one delivered
				// after setSelection, is ignored.
				if (position != lastCarparkSelected) {
					checkIfTextChanged();
					lastCarparkSelected = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Taken after the selection above, so this baseline reflects the stored carpark.
		carparkEdit = carparks.getSelectedItemPosition();


		fillDynamicFields();
	}

	private void fillDynamicFields() {
		// Values are filled by the dynamic view; the per-field callback does nothing here.
		dynamicOrganisationFieldView.fillDynamicFields((key, value) -> {

		});
	}

	private void update() {
		// Reset on every save so an earlier attempt cannot leave the note request pending.
		statusChanged = false;
		if (!statusEdit.equals(status.getText().toString())) {
			// Length is checked only when the note changed; for example, a 161-character edit is
			// rejected and nothing is sent.
			if (status.getText().toString().length() > 160) {
				MessageDialog.buildDialog(CommunityDetailsActivity.this, getString(R.string.Error), getString(R.string.Status_invalid));
				return;
			}

			statusChanged = true;

		}

		// The placeholder is rejected only when real carparks exist (size > 1); with just the
		// placeholder the save continues.
		if (carparkArrayList.get(carparks.getSelectedItemPosition()).getId() == -1 && carparkArrayList.size() > 1) {
			MessageDialog.buildDialog(CommunityDetailsActivity.this, getResources().getString(R.string.Error), getResources().getString(R.string.select_carpark));

			// Clearing focus first makes the following requestFocus take effect even if the
			// spinner already held it.
			if (carparks.isFocused()) {
				carparks.clearFocus();
			}

			carparks.requestFocus();
			return;
		}

		Map<String, String> params = new HashMap<>();

		if (useCustomFields) {
			// If validation fails, no custom fields are added to params and the rest of the save
			// continues.
			boolean validationSuccessful = dynamicOrganisationFieldView.validateDynamicFields();
			if (validationSuccessful) {
				JSONObject jsonObject = dynamicOrganisationFieldView.getJsonForUpdate();
				if (jsonObject.length() > 0) { //Skip if nothing to update
					// "oid" is added only alongside custom fields; the note request sends its own
					// oid.
					params.put("oid", String.valueOf(oid));
					params.put("custom_fields", jsonObject.toString());
				}
			}
		}

		if (carparks.getSelectedItemPosition() != carparkEdit) {
			params.put("idocp", String.valueOf(carparkArrayList.get(carparks.getSelectedItemPosition()).getId()));
		}

		// Runs only when the user confirms; the progress dialog opens before the first request.
		Runnable runnable = () -> {
			startProgressDialog(getString(R.string.register_loading_user_title), getString(R.string.register_loading_user_message));
			updateUserInfo(params);
		};

		// With no params and no note change, nothing is shown or sent. A note-only change still
		// calls updateUserInfo, with just "lang", before updateStatus.
		if (params.size() > 0 || statusChanged)
			showConfirmationDialog(getString(R.string.CommuteDetails_saving_message), runnable);
	}

	private void updateUserInfo(Map<String, String> updateParams) {
		// Adds "lang" to the caller's map, so every request built by update carries it.
		updateParams.put("lang", Utils.getLanguageCode());

		NetworkController.getInstance().updateUserInfo(updateParams, new NetworkController.StringServerCallback() {
			@Override
			public void onSuccessResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if (json.getString("rc").equals("error")) {
						String error = json.getString("error");
						MessageDialog.buildDialog(CommunityDetailsActivity.this, getResources().getString(R.string.Error), error);
						stopProgressDialog();
					} else {
						// The note is saved in a second request; getUserInfo runs after it, or
						// directly when the note is unchanged.
						if (statusChanged) {
							updateStatus();
						} else {
							getUserInfo();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				stopProgressDialog();
				// Server errors carry a code that is mapped to a string resource; anything else is
				// shown as a connection error.
				if (error instanceof FaxiAPIError) {
					FaxiAPIError serverError = (FaxiAPIError) error;
					Logger.error(TAG, "updateUserInfo ERROR: rc: " + serverError.getErrc() + ", msg: " + serverError.getMessage());
					MessageDialog.buildDialog(CommunityDetailsActivity.this, getString(R.string.Error),
							Utils.getStringResourceByErrorNumber(CommunityDetailsActivity.this, serverError.getErrc()));
				} else {
					Logger.error(TAG, "updateUserInfo Connection error");
					MessageDialog.buildDialog(CommunityDetailsActivity.this, getString(R.string.Error), getString(R.string.connection_error));
				}
			}
		});
	}

	private void updateStatus() {

		// With no organisation id there is no note request and getUserInfo is not called, so only
		// the progress dialog is closed.
		if (oid != 0) {
			Map<String, String> params = new HashMap<>();
			params.put("oid", String.valueOf(oid));
			params.put("ounote", status.getText().toString());

			NetworkController.getInstance().updateUserInfo(params, new NetworkController.StringServerCallback() {
				@Override
				public void onSuccessResponse(String response) {
					try {
						JSONObject json = new JSONObject(response);
						// optString returns "" for a missing "rc", so only an explicit "error"
						// stops the chain; a parse failure also continues to getUserInfo.
						if (json.optString("rc").equals("error")) {
							stopProgressDialog();
							MessageDialog.buildDialog(CommunityDetailsActivity.this, getResources().getString(R.string.Error), json.optString("error"));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					getUserInfo();
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					stopProgressDialog();
					if (error instanceof FaxiAPIError) {
						FaxiAPIError serverError = (FaxiAPIError) error;
						Logger.error(TAG, "updateUserInfo ERROR: rc: " + serverError.getErrc() + ", msg: " + serverError.getMessage());
						MessageDialog.buildDialog(CommunityDetailsActivity.this,
								getString(R.string.Error),
								Utils.getStringResourceByErrorNumber(CommunityDetailsActivity.this, serverError.getErrc()));
					} else {
						Logger.error(TAG, "updateUserInfo Connection error");
						MessageDialog.buildDialog(CommunityDetailsActivity.this,
								getString(R.string.Error),
								getString(R.string.connection_error));
					}
				}
			});

		} else {
			stopProgressDialog();
		}
	}

	private void getUserInfo() {
		NetworkController.getInstance().getUserData(oid, new NetworkController.EntityServerCallback() {
			@Override
			public void onSuccessResponse(Entity response) {
				// On success, fillData reloads the fields from UserHelper and resets the
				// baselines, so the bar hides.
				stopProgressDialog();
				fillData();
				bottomButtonsVisibility(false);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				stopProgressDialog();
			}
		});
	}

	private void checkIfTextChanged() {
		// The bar shows when any of the three differ from its baseline: note text, dynamic fields
		// or spinner position.
		if (status.getText().toString().equals(statusEdit) && (!dynamicOrganisationFieldView.checkIfDynamicChanged()) && carparks.getSelectedItemPosition() == carparkEdit) {
			bottomButtonsVisibility(false);
		} else {
			bottomButtonsVisibility(true);
		}
	}

	private void bottomButtonsVisibility(boolean visible) {
		if (visible) {
			bottomButtons.setVisibility(View.VISIBLE);
		} else {
			bottomButtons.setVisibility(View.GONE);
		}
	}

	private void startProgressDialog(String title, String message) {
		// ProgressDialog.show creates and shows the dialog; the check below posts another show
		// only if it is not showing.
		progressDialog = ProgressDialog.show(CommunityDetailsActivity.this, title, message);

		if (progressDialog != null && !progressDialog.isShowing()) {
			guiThread.post(() -> progressDialog.show());
		}
	}

	private void stopProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// Dismissal is posted to the handler, so it happens on the handler's looper after the
			// current callback returns.
			guiThread.post(() -> progressDialog.dismiss());
		}
	}

	/**
	 * Not cancelable, so the user must choose; only Yes runs the action and No just closes.
	 */
	private void showConfirmationDialog(String message, final Runnable action) {
		new KintoDialog.KintoDialogBuilder(CommunityDetailsActivity.this)
				.setMessage(message)
				.setPositiveButton(getString(R.string.yes), "community_details_dialog_update_yes", action::run)
				.setNegativeButton(getString(R.string.no), "community_details_dialog_update_no", null)
				.setCancelable(false)
				.create()
				.show();
	}

	private void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// SHOW_IMPLICIT asks for the keyboard as an implicit request, as opposed to one the
			// user forced.
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
