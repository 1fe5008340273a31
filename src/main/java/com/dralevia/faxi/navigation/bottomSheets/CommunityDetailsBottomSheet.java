/*
 * Shows a bottom sheet for joining an organisation. It starts hidden, and expand() opens it, locks
 * it open, creates a fresh DynamicOrganisationFieldView and requests the organisation by id from
 * NetworkController. When the response arrives, the organisation's custom fields are parsed into
 * that field view and its carparks fill a spinner through carparkNames and titleSpinnerAdapter.
 * The join button runs validateData, which checks the fields and the carpark choice and then hands
 * the organisation to the CommunityDetailsBottomSheetInterface; that interface also hears
 * collapsed, expanded and hidden state changes. organisation and carparkArrayList stay unset until
 * the response arrives.
 */
package com.dralevia.faxi.navigation.bottomSheets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.entities.Carpark;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.ui.DynamicOrganisationFieldView;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.net.responses.OrganisationResponse;
import com.dralevia.faxi.utils.TitleSpinnerAdapter;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoBottomSheetHeader;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;

import java.util.ArrayList;
import java.util.List;

public class CommunityDetailsBottomSheet extends CoordinatorLayout {

    private static final String TAG = "CommunityDetailsBottomSheet";

    private BottomSheetBehavior bottomSheetBehavior;

    private LinearLayout dynamicContainer;
    private LinearLayout carparkHolder;
    private Spinner carparksSpinner;
    private FrameLayout carparkSpinnerLayout;
    private TextView carparksLabel;

    /**
     * Backing list of titleSpinnerAdapter. It is cleared in generateDynamicFields and refilled
     * from carparkArrayList, so its positions match that list's indexes.
     */
    private List<String> carparkNames = new ArrayList<>();

    private DynamicOrganisationFieldView dynamicOrganisationFieldView;

    private Organisation organisation;
    private List<Carpark> carparkArrayList;

    /**
     * Both flags are set by each expand call and decide which sections show and which checks
     * validateData runs.
     */
    private boolean carparksExist = false;
    private boolean dynamicFieldsExist = false;

    /**
     * Field initializers run after the CoordinatorLayout constructor returns and before init, so
     * getContext() already returns the constructor's context here.
     */
    TitleSpinnerAdapter titleSpinnerAdapter = new TitleSpinnerAdapter(getContext(), carparkNames,
            R.layout.up_spinner_item,
            R.layout.up_spinner_item_dropdown);

    private CommunityDetailsBottomSheetInterface communityDetailsBottomSheetInterface;
    public void setCommunityDetailsBottomSheetInterface(
            CommunityDetailsBottomSheetInterface communityDetailsBottomSheetInterface
    ) {
        this.communityDetailsBottomSheetInterface = communityDetailsBottomSheetInterface;
    }

    public interface CommunityDetailsBottomSheetInterface {
        void onStateCollapsed();
        void onStateExpanded();
        void onStateHidden();
        void onJoinOrganisation(Organisation organisation);
    }

    public CommunityDetailsBottomSheet(Context context) {
        super(context);
        init();
    }

    public CommunityDetailsBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommunityDetailsBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.bottom_sheet_community_details, this);

        ConstraintLayout bottomSheet = findViewById(R.id.bottom_sheet_holder);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Only the collapsed, expanded and hidden states are forwarded. Dragging, settling
                // and any other state is dropped, and nothing is sent while no interface is set.
                if (communityDetailsBottomSheetInterface != null) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            communityDetailsBottomSheetInterface.onStateCollapsed();
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            communityDetailsBottomSheetInterface.onStateExpanded();
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            communityDetailsBottomSheetInterface.onStateHidden();
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        // init runs from each constructor, so every instance starts hidden until expand is called.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        KintoBottomSheetHeader header = findViewById(R.id.bottom_sheet_header);
        header.initTexts(getContext().getString(R.string.mJoin_a_group), "community_details_cancel");
        // The header button closes the sheet through hide, which allows hiding again before
        // requesting the hidden state.
        header.setButtonOnClickListener(new TrackedViewOnClickListener(v -> hide()));

        KintoButtonPrimary joinButton = findViewById(R.id.cd_start_button);

        carparksSpinner = findViewById(R.id.cd_carparks);
        carparkSpinnerLayout = findViewById(R.id.cd_carpark_layout);
        carparksLabel = findViewById(R.id.cd_carpark_label);
        dynamicContainer = findViewById(R.id.cd_dynamic_container);
        carparkHolder = findViewById(R.id.cd_carpark_holder);

        // The tap is tracked before validation, so the event fires even when validation fails.
        joinButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
            FirebaseEvents.trackStartCarpooling();
            validateData();
        }));
    }

    public void expand(String orgToJoinId, boolean dynamicFieldsExist, boolean carparksExist) {
        // A new field view is made on each call, so fields from an earlier organisation are not
        // kept. It must exist before the getOrganisation callback uses it.
        dynamicOrganisationFieldView = new DynamicOrganisationFieldView(getContext(),
                DynamicOrganisationFieldView.TYPE_USER_ONBOARDING);
        FirebaseEvents.trackCommunityDetailsBottomSheetScreen();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Turning hiding off after expanding stops the user from swiping the sheet away. hide
        // turns it back on, because the behavior accepts the hidden state only while hideable.
        bottomSheetBehavior.setHideable(false);

        this.dynamicFieldsExist = dynamicFieldsExist;
        this.carparksExist = carparksExist;

        // The fields container shows only with dynamic fields, the carpark holder only with carparks.
        dynamicContainer.setVisibility(dynamicFieldsExist ? View.VISIBLE : View.GONE);
        carparkHolder.setVisibility(carparksExist ? View.VISIBLE : View.GONE);

        getOrganisation(orgToJoinId);
    }

    public void hide() {
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void getOrganisation(String id){
        NetworkController.getInstance().getOrganisationById(id, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity entity) {
                OrganisationResponse response = (OrganisationResponse)entity;
                // Only the first organisation in the response is used, and an empty list makes
                // get(0) throw.
                organisation = (Organisation) response.getOrganisations().get(0);

                String customFieldsJson = organisation.getCustom_fields();
                // Custom fields are parsed only when the JSON string is non-null and non-empty;
                // otherwise setFieldList is not called.
                if (customFieldsJson != null && !customFieldsJson.equals("")) {
                    dynamicOrganisationFieldView.setFieldList(ResponseParser.parseOrganisationCustomFieldsJson(customFieldsJson));
                }
                carparkArrayList = organisation.getCarparks();
                // This must run before the names are added below, because it clears carparkNames;
                // if it ran after them, the spinner would be empty.
                generateDynamicFields();

                // Placeholder entry with id -1, which validateData treats as no carpark chosen.
                // Its name is replaced below depending on how many carparks there are.
                Carpark firstCarpark = new Carpark();
                firstCarpark.setName(getContext().getString(R.string.joinGroup_no_carparks_error));
                firstCarpark.setId(-1);
                firstCarpark.setIdo(organisation.getId());
                if ( carparkArrayList != null ) {
                    if (carparkArrayList.isEmpty()) {
                        firstCarpark.setName(getContext().getString(R.string.joinGroup_no_carparks_error));
                        carparkSpinnerLayout.setVisibility(View.GONE);
                        carparksLabel.setVisibility(View.GONE);
                    } else {
                        firstCarpark.setName(getContext().getString(R.string.select_carpark));
                        // With several carparks, the placeholder goes to index 0 and the spinner
                        // is shown so the user must pick one; for example, three carparks become
                        // four entries, with the select-carpark text at position 0. A single
                        // carpark gets no placeholder and the spinner stays hidden, which leaves
                        // that carpark as the only entry, at position 0.
                        if (carparkArrayList.size() > 1) {
                            carparkSpinnerLayout.setVisibility(View.VISIBLE);
                            carparksLabel.setVisibility(View.VISIBLE);
                            carparkArrayList.add(0, firstCarpark);
                        } else {
                            carparkSpinnerLayout.setVisibility(View.GONE);
                            carparksLabel.setVisibility(View.GONE);
                        }

                        for (Carpark carpark:carparkArrayList) {
                            carparkNames.add(carpark.getName());
                        }
                        // The adapter is set again on each response, and it reads carparkNames,
                        // which was just filled.
                        carparksSpinner.setAdapter(titleSpinnerAdapter);
                    }
                }else{
                    carparkSpinnerLayout.setVisibility(View.GONE);
                    carparksLabel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // API errors show the message mapped from their error number, and any other Volley
                // error is reported as a connection error.
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError fError = (FaxiAPIError) error;
                    Logger.error(TAG, "getOrganisationById ERROR: rc: "
                            + fError.getErrc() + ", msg: " + fError.getMessage());
                    MessageDialog.buildDialog(getContext(),
                            getContext().getString(R.string.Error),
                            Utils.getStringResourceByErrorNumber(getContext(), fError.getErrc()));
                } else {
                    Logger.error(TAG, "getOrganisationById Connection error");
                    MessageDialog.buildDialog(getContext(),
                            getContext().getString(R.string.Error),
                            getContext().getString(R.string.connection_error));
                }
            }
        });
    }

    private void validateData() {
        // Checks run in order and stop at the first failure: the dynamic fields first, then the
        // carpark choice, and only then the join callback.
        if ( dynamicFieldsExist && !dynamicOrganisationFieldView.validateDynamicFields() ) {
            Logger.error(TAG, "DynamicFields validation error.");
        } else if (carparksExist && carparkArrayList != null && carparkArrayList.size() > 1 && carparkArrayList.get(carparksSpinner.getSelectedItemPosition()).getId() == -1) {
            MessageDialog.buildDialog(getContext(),
                    getResources().getString(R.string.Error),
                    getResources().getString(R.string.select_carpark));
            // Focus is cleared first so that requestFocus moves focus to the spinner again, even
            // if the spinner already had it.
            if (carparksSpinner.isFocused())
                carparksSpinner.clearFocus();
            carparksSpinner.requestFocus();
        } else {
            if (communityDetailsBottomSheetInterface != null) {
                communityDetailsBottomSheetInterface.onJoinOrganisation(organisation);
            }
        }
    }

    private void generateDynamicFields() {
        // The fields are rebuilt into dynamicContainer from scratch on each response, using the
        // flag that expand set.
        dynamicOrganisationFieldView.setDynamicContainer(dynamicContainer);
        dynamicOrganisationFieldView.setUseCustomFields(dynamicFieldsExist);
        dynamicOrganisationFieldView.clearDynamicFields();
        dynamicOrganisationFieldView.initDynamicFields();
        dynamicOrganisationFieldView.fillDynamicFields(null);

        // Clearing here stops names from an earlier expand from piling up, since each response
        // adds its carparks again.
        carparkNames.clear();
        titleSpinnerAdapter.notifyDataSetChanged();
    }
}
