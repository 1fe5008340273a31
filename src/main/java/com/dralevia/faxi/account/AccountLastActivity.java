/*
 * Screen with one switch controlling the user's show_lastactive setting on the server. onCreate
 * sets the switch from the cached user before attaching its listener, so only user changes send a
 * request. A change shows a progress dialog and calls updateUserInfo; on success it logs a
 * Firebase event and calls getUserInfo, whose completion dismisses the dialog, and on failure it
 * dismisses the dialog, shows an error and flips the switch back without firing the listener
 * again.
 */
package com.dralevia.faxi.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.CompoundButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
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
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

import java.util.HashMap;
import java.util.Map;

/**
 * Display and set "last activity" options
 */
public class AccountLastActivity extends LokaliseActivity {
    private static final String TAG = "AccountLastActivity";

    /**
     * Created on the first startProgressDialog call and reused afterwards.
     */
    private ProgressDialog progressDialog;
    private KintoSwitch lastActivitySwitch;
    /**
     * Created in onCreate, so its posts run on the main thread that ran onCreate.
     */
    private Handler guiThread;
    /**
     * Kept in a field so onErrorResponse can detach and reattach the same listener.
     */
    private CompoundButton.OnCheckedChangeListener switchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        guiThread = new Handler();
        setContentView(R.layout.activity_account_last);

        ConstraintLayout lastActivityHolder = findViewById(R.id.last_activity_holder);
        lastActivitySwitch = findViewById(R.id.last_activity_switch);

        // A tap on the row flips the switch, which fires switchListener just as a direct tap
        // would.
        lastActivityHolder.setOnClickListener(new TrackedViewOnClickListener((v) -> {
            lastActivitySwitch.setChecked(!lastActivitySwitch.isChecked());
        }));
        // initial state while not data retrieved
        boolean isLastActiveEnabled = true;
        User user = UserHelper.getUser();
        if (user != null && user.getSnowLastactive() != null) {
            // Only "Y" counts as enabled; "N" or any other value turns the switch off.
            isLastActiveEnabled = user.getSnowLastactive().equals("Y");
        }

        // Set before the listener is attached below, so this initial value sends no request.
        lastActivitySwitch.setChecked(isLastActiveEnabled);

        // define switch's listener to track setChecked events programmatically
        switchListener = (compoundButton, toggled) -> {
            // Run at once on the calling thread: the dialog shows and the request starts within
            // the listener call.
            Runnable updateSwitchState = () -> {
                startProgressDialog(getString(R.string.register_loading_user_title), getString(R.string.register_loading_user_message));
                updateUserInfo(toggled);
            };
            updateSwitchState.run();
        };
        lastActivitySwitch.setOnCheckedChangeListener(switchListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        FirebaseScreenHit.trackAccountLastActivity(this);
    }

    private void startProgressDialog(String title, String message) {
        // The first call creates and shows the dialog in one step, so the isShowing check below
        // then skips the post.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, title, message);
            progressDialog.setCancelable(false);
        }

        if (!progressDialog.isShowing()) {
            guiThread.post(() -> {
                progressDialog.show();
            });
        }
    }

    private void stopProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            guiThread.post(() -> {
                progressDialog.dismiss();
            });
        }
    }

    /**
     * Updates user data
     */
    private void updateUserInfo(boolean isChecked) {
        Map<String, String> params = new HashMap<>();
        String lang = Utils.getLanguageCode();
        params.put("lang", lang);
        params.put("app", "A");
        // For example, switching on sends show_lastactive=Y, lang from Utils.getLanguageCode() and
        // app=A.
        params.put("show_lastactive", isChecked ? "Y" : "N");

        NetworkController.getInstance().updateUserInfo(params, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String result) {
                if (isChecked) {
                    FirebaseEvents.trackLastActivityUpdated("enabled");
                } else {
                    FirebaseEvents.trackLastActivityUpdated("disabled");
                }
                // On success the dialog stays up until getUserInfo finishes.
                getUserInfo();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                // API errors show a message looked up from their error number; any other failure
                // shows the generic connection error.
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "updateUserInfo ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(AccountLastActivity.this,
                            // Error
                            getString(R.string.Error),
                            // description
                            Utils.getStringResourceByErrorNumber(AccountLastActivity.this,
                                    (faxiAPIError).getErrc()));
                } else {
                    Logger.error(TAG, "updateUserInfo Connection error");
                    MessageDialog.buildDialog(AccountLastActivity.this,
                            // Error
                            getString(R.string.Error),
                            // description
                            getString(R.string.connection_error));
                }
                // detach the listener so reverting the switch doesn't trigger another update
                lastActivitySwitch.setOnCheckedChangeListener(null);
                // Restores the state from before the user's change, e.g. a failed enable returns
                // the switch to off.
                lastActivitySwitch.setChecked(!isChecked);
                lastActivitySwitch.setOnCheckedChangeListener(switchListener);
            }
        });
    }

    /**
     * Gets user data from server.
     */
    private void getUserInfo() {
        // 0 is sent when no organisation is selected.
        int orgId = 0;
        if (UserHelper.getSelectedOrganisation() != null)
            orgId = UserHelper.getSelectedOrganisation().getId();

        NetworkController.getInstance().getUserData(orgId, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity result) {
                // The returned entity is not used here; both outcomes only dismiss the dialog.
                stopProgressDialog();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
            }
        });

    }
}
