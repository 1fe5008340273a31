/*
 * Screen where the user edits their working hours and car registration. It runs in one of two
 * modes, chosen by the showContinueButton extra. When the extra is false, each time or
 * registration change is posted at once through updateUserInfo. When it is true, nothing is
 * posted: the Next button packs the times into an intent for PlanCommuteActivity, and an OK result
 * from there closes this screen too. currentRegistrationNumber holds the last number accepted by
 * the server or loaded from the user, and newRegistrationNumber holds the one shown or being
 * submitted. Every failure path resets the shown text and newRegistrationNumber back to
 * currentRegistrationNumber.
 */
package com.dralevia.faxi.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.findCommunity.PlanCommuteActivity;
import com.dralevia.faxi.journeys.helpers.NotificationView;
import com.dralevia.faxi.journeys.reminders.RemindersBottomSheet;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.TravelTimes;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.model.ui.DialogRegistrationNumber;
import com.dralevia.faxi.model.ui.TimePickerBottomSheet;
import com.dralevia.faxi.model.ui.TravelTimesView2;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoToolbar;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkingHoursActivity extends LokaliseActivity {

    /**
     * Request code checked in onActivityResult for a result that carries arrive and leave hours
     * and minutes plus the selected day.
     */
    private static final int TIME_PICKER_REQ = 12345;
    /**
     * Request code for PlanCommuteActivity; an OK result for it also finishes this activity with
     * RESULT_OK.
     */
    private static final int PLAN_COMMUTE_ACTIVITY = 1;

    private static final String TAG = "WorkingHoursActivity";
    /**
     * Stays empty when no user is available, and updateTimes then sends no request.
     */
    private String uid = "";
    /**
     * oid and password come from intent extras and are only forwarded unchanged to
     * PlanCommuteActivity.
     */
    private String oid = "";
    private String password = "";

    /**
     * Both start empty, meaning no car; init fills them only when the stored user has a non-empty
     * registration and candrive "Y".
     */
    String currentRegistrationNumber = "";
    String newRegistrationNumber = "";

    private TravelTimesView2 travelTimesView;

    TextView registrationNumber;

    /**
     * When true, changes are kept locally and the Next button is shown; when false, each change is
     * sent to the server straight away.
     */
    boolean showContinueButton;
    /**
     * Set by adding a car and cleared by removing one; onBackPressed sets RESULT_OK only while it
     * is true.
     */
    boolean showNotificationOnExit = false;

    private NotificationView notificationView;
    private RemindersBottomSheet remindersBottomSheet;

    private boolean hideRegistration = false;
    /**
     * Returned to the caller on back as the "registrationRemoved" extra; set true when a removal
     * is sent and false when a valid new number is sent.
     */
    private boolean registrationRemoved = false;
    private boolean adminOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_working_hours);

        KintoToolbar toolbar = findViewById(R.id.working_hours_toolbar);
        toolbar.setRightText(getString(R.string.reminder));
        toolbar.setRightTextColor(getResources().getColor(R.color.P2));
        // The lambda reads the remindersBottomSheet field at click time, so it works even though
        // init assigns that field later in onCreate.
        toolbar.setRightTextClickListener(v -> remindersBottomSheet.expand());

        try {
            // With no user, requireNonNull throws; the exception is logged and uid keeps its empty
            // default.
            uid = Objects.requireNonNull(UserHelper.getUser()).getId();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            Logger.error(TAG, "NullPointerException: " + ex.toString());
        }
        oid = getIntent().getStringExtra("EXTRA_ORG_ID");
        password = getIntent().getStringExtra("EXTRA_PWD");
        showContinueButton = getIntent().getBooleanExtra("showContinueButton", false);
        showContinueButton = getIntent().getBooleanExtra("showContinueButton", false);
        hideRegistration = getIntent().getBooleanExtra("hideRegistration", false);
        adminOnly = getIntent().getBooleanExtra("adminOnly", false);

        // Must run after the extras are read, because init branches on hideRegistration and
        // showContinueButton.
        init();
    }

    private void init() {
        notificationView = findViewById(R.id.working_hours_notification);

        ConstraintLayout registrationNumberHolder = findViewById(R.id.working_hours_registration_holder);
        if (hideRegistration) {
            registrationNumberHolder.setVisibility(View.GONE);
        } else {
            registrationNumberHolder.setVisibility(View.VISIBLE);
        }

        TimePickerBottomSheet timePickerBottomSheet = findViewById(R.id.time_picker_bottom_sheet);

        travelTimesView = findViewById(R.id.ttv2);
        travelTimesView.setTimePickerBottomSheet(timePickerBottomSheet);
        travelTimesView.setTravelTimesInterface(new TravelTimesView2.TravelTimesView2Interface() {
            @Override
            public void onTimeOrSwitchValueChanged(boolean check) {
                // Each time or switch change is posted immediately, but only outside continue
                // mode.
                if (!showContinueButton) {
                    updateTimes();
                }
            }

            @Override
            public void onTimePickerExpanded() {

            }

            @Override
            public void onTimePickerCollapsed(boolean changed) {
                // Closing the picker without a change sends nothing, so opening and dismissing it
                // causes no request.
                if (changed) {
                    Logger.e(TAG, "onTimePickerCollapsed");
                    if (!showContinueButton) updateTimes();
                }
            }
        });

        TravelTimes travelTimes = UserHelper.getTravelTimesForUser();
        // With no stored times, the view keeps whatever it shows by default.
        if (travelTimes != null) {
            travelTimesView.fillUserWorkingHours(travelTimes);
        }
        KintoButtonSecondary next = findViewById(R.id.working_hours_next);

        registrationNumber = findViewById(R.id.working_hours_registration_number);

        User user = UserHelper.getUser();
        // A car counts as present only when the number is non-empty and candrive is "Y". In that
        // case the prompt flag is cleared, so the add-car notification stays off on later visits.
        if (user != null && user.getVrm() != null && !user.getVrm().equals("") && user.getCandrive().equals("Y")) {
            currentRegistrationNumber = user.getVrm();
            newRegistrationNumber = user.getVrm();
            setCarRegistrationText(newRegistrationNumber);
            registrationNumber.setTextColor(ContextCompat.getColor(WorkingHoursActivity.this, R.color.P2));
            getSharedPreferences("WorkingHoursPref", Context.MODE_PRIVATE).edit().putBoolean("show_notification", false).apply();
        } else {
            if (hideRegistration) {
                notificationView.hideNotificationView();
            } else {
                // The flag defaults to true, so the prompt shows until the user adds a car or
                // picks the second action.
                boolean showNotification = getSharedPreferences("WorkingHoursPref", Context.MODE_PRIVATE).getBoolean("show_notification", true);
                if (showNotification) {
                    notificationView.showNotificationWithTwoActions(5);
                }
                notificationView.setOnCurrentStatusListener(new NotificationView.OnCurrentStatusListener() {
                    @Override
                    public void onActionFirstClick(int contentType) {
                        // Opens the registration dialog by firing the click listener that is set
                        // further down in init, before any user input can arrive.
                        registrationNumber.callOnClick();
                        notificationView.hideNotificationView();
                    }

                    @Override
                    public void onActionSecond(int contentType) {
                        // Saves the dismissal, so the prompt is not shown again on later visits.
                        getSharedPreferences("WorkingHoursPref", Context.MODE_PRIVATE).edit().putBoolean("show_notification", false).apply();
                        notificationView.hideNotificationView();
                    }
                });


            }
        }

        registrationNumber.setOnClickListener(new TrackedViewOnClickListener(view -> {
            // The dialog is seeded with newRegistrationNumber, which is the pending number rather
            // than the last confirmed one.
            DialogRegistrationNumber dialog = new DialogRegistrationNumber(WorkingHoursActivity.this, newRegistrationNumber, new DialogRegistrationNumber.DialogRegistrationNumberListener() {
                @Override
                public void onCarAdded(String registrationNumberEntered) {
                    getSharedPreferences("WorkingHoursPref", Context.MODE_PRIVATE).edit().putBoolean("show_notification", false).apply();
                    // The label is updated before validation or the server call; updateCarAdded
                    // and updateUserInfo put it back if either one fails.
                    showNotificationOnExit = true;
                    newRegistrationNumber = registrationNumberEntered;
                    setCarRegistrationText(newRegistrationNumber);
                    registrationNumber.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.P2));

                    if (!showContinueButton) updateCarAdded();
                }

                @Override
                public void onCarRemoved() {
                    showNotificationOnExit = false;
                    // Both numbers are cleared, so if the later request fails, the revert logic
                    // finds current empty and shows the no-car text.
                    newRegistrationNumber = "";
                    currentRegistrationNumber = "";
                    registrationNumber.setText(getString(R.string.working_hours_registration_no_car));
                    registrationNumber.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.N7));

                    if (!showContinueButton) updateCarRemove();
                }
            });
            dialog.show();

            // The window size is set after show(), once the dialog's window exists, to stretch it
            // to full width.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // Any open notification is hidden whenever the dialog opens, whether or not a car is
            // then added.
            notificationView.hideNotificationView();
        }));

        // In continue mode, Next is the only way forward; the times are sent from
        // PlanCommuteActivity's side through the TIMES extra.
        if (showContinueButton) {
            next.setVisibility(View.VISIBLE);
            next.setText(R.string.next);
            next.setOnClickListener(new TrackedViewOnClickListener(view -> openPlanCommuteActivity()));
        } else {
            next.setVisibility(View.GONE);
        }

        remindersBottomSheet = findViewById(R.id.reminder_bottom_sheet);
        remindersBottomSheet.setRemindersBottomSheetInterface(new RemindersBottomSheet.RemindersBottomSheetInterface() {
            @Override
            public void onStateExpanded() {

            }

            @Override
            public void onStateCollapsed() {
                // A collapsed sheet is hidden completely, so it comes back only through the
                // toolbar's right text.
                remindersBottomSheet.hide();
            }

            @Override
            public void onStateHidden() {

            }
        });

    }

    // Shows at most 9 characters of the registration, followed by an ellipsis
    final void setCarRegistrationText(String fullText){
        // Strings of nine characters or fewer are shown whole. For example, "ABCDEFGHIJK" (11
        // characters) becomes "ABCDEFGHI..." A null argument would throw here.
        if (fullText.length() > 9) {
            String shortText = fullText.substring(0, 9) + "...";
            registrationNumber.setText(shortText);
        } else {
            registrationNumber.setText(fullText);
        }
    }

    private void openPlanCommuteActivity() {
        Intent intent = new Intent(WorkingHoursActivity.this, PlanCommuteActivity.class);
        // The view turns the current times into one string for uid, which is passed on as the
        // TIMES extra.
        String times = travelTimesView.generateTravelTimesToUpdate(uid);
        Logger.e(TAG, "times : " + times);
        intent.putExtra("TIMES", times);
        intent.putExtra("EXTRA_ORG_ID", oid);
        intent.putExtra("EXTRA_PWD", password);
        intent.putExtra("adminOnly", adminOnly);
        // Started for result, so that an OK from the planner flows back through onActivityResult
        // and closes this screen as well.
        startActivityForResult(intent, PLAN_COMMUTE_ACTIVITY);
    }

    final void updateCarRemove() {
        Map<String, String> params = new HashMap<>();
        params.put("candrive", "N");
        params.put("need", "P");
        // Set before the request, so it stays true even when the server rejects the removal.
        registrationRemoved = true;

        if (params.size() > 0) {
            Runnable initQuestionFeedbackRunnable = () -> updateUserInfo(params);
            initQuestionFeedbackRunnable.run();
        }
    }

    final void updateCarAdded() {
        Map<String, String> params = new HashMap<>();

        // When the pending number equals the confirmed one, params stays empty and no request is
        // made. For example, re-entering the current number sends nothing.
        if (!currentRegistrationNumber.equals(newRegistrationNumber)) {
            if (Utils.validateVRM(WorkingHoursActivity.this, newRegistrationNumber)) {

                params.put("vrm", newRegistrationNumber);
                params.put("candrive", "Y");
                params.put("need", "DP");
                registrationRemoved = false;

            } else {
                // An invalid number brings up an error dialog and puts the label back to the
                // confirmed number, or to the grey no-car text. It then resets the pending value
                // and returns before any request is built.
                MessageDialog.buildDialog(WorkingHoursActivity.this, getString(R.string.Error), getString(R.string.VRM_invalid));
                if (currentRegistrationNumber.length() > 0) {
                    setCarRegistrationText(currentRegistrationNumber);
                } else {
                    registrationNumber.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.N7));
                    registrationNumber.setText(getString(R.string.working_hours_registration_no_car));
                }
                newRegistrationNumber = currentRegistrationNumber;

                return;
            }
        }

        if (params.size() > 0) {
            Runnable initQuestionFeedbackRunnable = () -> updateUserInfo(params);
            initQuestionFeedbackRunnable.run();
        }
    }

    private void updateTimes() {
        Map<String, String> params = new HashMap<>();

        // Only one "api" entry is sent, holding what the view builds for uid; with an empty uid
        // the map stays empty and nothing is posted.
        if (uid.length() > 0)
            params.put("api", travelTimesView.generateTravelTimesToUpdateForDay(uid));

        if (params.size() > 0) {
            Runnable initQuestionFeedbackRunnable = () -> updateUserInfo(params);
            initQuestionFeedbackRunnable.run();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        FirebaseScreenHit.trackWorkingHoursActivity(this);
    }

    private void updateUserInfo(Map<String, String> params) {
        // lang and app are added to the caller's map, so every request carries them whatever the
        // caller put in.
        params.put("lang", Utils.getLanguageCode());
        params.put("app", "A");

        NetworkController.getInstance().updateUserInfo(params, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);

                    // Only a reply whose rc is not "error" commits the new number as current. An
                    // "error" reply reverts to the previous number, as onErrorResponse does.
                    if (result.getString("rc").equals("error")) {
                        String error = result.getString("error");
                        MessageDialog.buildDialog(WorkingHoursActivity.this, getResources().getString(R.string.Error), error);
                        if (currentRegistrationNumber.length() > 0) {
                            setCarRegistrationText(currentRegistrationNumber);
                        } else {
                            registrationNumber.setText(getString(R.string.working_hours_registration_no_car));
                            registrationNumber.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.N7));
                        }
                        newRegistrationNumber = currentRegistrationNumber;
                    } else {
                        // Only here does the confirmed number catch up with the pending one,
                        // before user data is fetched again.
                        currentRegistrationNumber = newRegistrationNumber;
                        getUserInfo();
                    }
                } catch (JSONException ex) {
                    // A body that is not valid JSON, or that lacks rc, only prints the stack
                    // trace; the label and both numbers are left as they are.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // API errors map their error code to a localized message; any other Volley error
                // shows the generic connection error.
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = ((FaxiAPIError) error);
                    Logger.error(TAG, "updateUserInfo ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(WorkingHoursActivity.this, WorkingHoursActivity.this.getString(R.string.Error), Utils.getStringResourceByErrorNumber(WorkingHoursActivity.this, faxiAPIError.getErrc()));
                } else {
                    Logger.error(TAG, "updateUserInfo Connection error");
                    MessageDialog.buildDialog(WorkingHoursActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                }

                // Same revert as an "error" reply: show the confirmed number, or the grey no-car
                // text when there is none, and drop the pending value.
                if (currentRegistrationNumber.length() > 0) {
                    setCarRegistrationText(currentRegistrationNumber);
                } else {
                    registrationNumber.setText(getString(R.string.working_hours_registration_no_car));
                    registrationNumber.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.N7));
                }
                newRegistrationNumber = currentRegistrationNumber;
            }
        });
    }

    private void getUserInfo() {
        // Falls back to 0 when no organisation is selected, because requireNonNull throws and the
        // exception is caught.
        int orgId = 0;
        try {
            orgId = Objects.requireNonNull(UserHelper.getSelectedOrganisation()).getId();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        NetworkController.getInstance().getUserData(orgId, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity response) {

            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Extras missing from the result fall back to arriving at 9:00 and leaving at 17:00.
        if (requestCode == TIME_PICKER_REQ && resultCode == RESULT_OK) {
            if (data != null) {
                int arriveHour = data.getIntExtra("ARRIVE_HOUR", 9);
                int arriveMinutes = data.getIntExtra("ARRIVE_MINUTES", 0);
                int leaveHour = data.getIntExtra("LEAVE_HOUR", 17);
                int leaveMinutes = data.getIntExtra("LEAVE_MINUTES", 0);
                // A missing SELECTED_DAY extra reaches setValues as null.
                TravelTimesView2.TravelTimesDay selectedTravelTimesDay = (TravelTimesView2.TravelTimesDay) data.getSerializableExtra("SELECTED_DAY");

                travelTimesView.setValues(selectedTravelTimesDay, arriveHour, arriveMinutes, leaveHour, leaveMinutes);
            }
        } else if (requestCode == PLAN_COMMUTE_ACTIVITY && resultCode == RESULT_OK) {
            // The intent that started this screen is handed back as the result data, so the caller
            // gets back the extras it sent.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Without an added car, no result is set here, so the caller receives the activity's
        // default result.
        if (showNotificationOnExit) {
            Intent respIntent = new Intent();
            respIntent.putExtra("registrationRemoved", registrationRemoved);
            setResult(RESULT_OK, respIntent);
        }
        // finish is called directly rather than through super.onBackPressed, so the result above
        // is kept.
        finish();

        // The slide-out animation is used only when the registration section was visible;
        // otherwise the default transition applies.
        if (!hideRegistration) {
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_right);
        }
    }
}
