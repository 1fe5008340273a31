/*
 * Shows a developer options menu whose entries open further tools. Where
 * ConfigurationUtils.isProdOnly is false, it reveals entries for server selection, platform
 * configuration, user hijack, tracking system, strategy and encryption test. In every
 * configuration it wires log upload and copying of the registration id. Sub-dialog callbacks
 * forward server, configuration and hijack changes to the DevOptionsInterface listener and then
 * dismiss this dialog. Log upload shows a ProgressDialog via startProgressDialog, and the network
 * callback closes it with stopProgressDialog before showing a success or error KintoDialog.
 */
package com.dralevia.faxi.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.EncryptTest;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;

import java.util.Objects;

public class DevOptionsDialog extends Dialog {

    private static final String TAG = "DevOptionsDialog";
    /**
     * Used to build every sub-dialog, and it must be an AppCompatActivity because
     * showTrackingSystemConfigDialog casts it to reach the support FragmentManager.
     */
    private Context mContext;
    /**
     * Optional. Without it, a server change neither notifies anyone nor closes this dialog, and a
     * configuration change is not reported.
     */
    private DevOptionsInterface listener;
    private ProgressDialog progressDialog;
    /**
     * Created by startProgressDialog on the calling thread. stopProgressDialog posts the dismiss
     * through it, so the dismissal runs on the thread that started the dialog.
     */
    private Handler guiThread;

    public DevOptionsDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dev_options);
        // requireNonNull fails fast if the dialog has no window. The transparent background lets
        // the layout's own background show, and setLayout stretches the dialog to the full screen
        // width.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        initUI();
    }

    public void setDevOptionsListener(DevOptionsInterface devOptionsInterface) {
        this.listener = devOptionsInterface;
    }

    private void initUI() {
        // The six extra entries are made visible and clickable only inside this branch; in
        // prod-only configurations just the two listeners below are attached.
        if(!ConfigurationUtils.isProdOnly(getContext())) {
            TextView getServer = findViewById(R.id.dev_serverChange);
            getServer.setVisibility(View.VISIBLE);
            getServer.setOnClickListener(new TrackedViewOnClickListener(v -> showServerSelectDialog()));

            TextView platformConfig = findViewById(R.id.dev_platformConfig);
            platformConfig.setVisibility(View.VISIBLE);
            platformConfig.setOnClickListener(new TrackedViewOnClickListener(v -> showPlatformConfigDialog()));

            TextView hijackUser = findViewById(R.id.dev_hijackUser);
            hijackUser.setVisibility(View.VISIBLE);
            hijackUser.setOnClickListener(new TrackedViewOnClickListener(v -> showHiJackUserDialog()));

            TextView trackingSystemConfig = findViewById(R.id.dev_trackingSystem);
            trackingSystemConfig.setVisibility(View.VISIBLE);
            trackingSystemConfig.setOnClickListener(new TrackedViewOnClickListener(v -> showTrackingSystemConfigDialog()));

            TextView strategySelect = findViewById(R.id.dev_strategy);
            strategySelect.setVisibility(View.VISIBLE);
            strategySelect.setOnClickListener(new TrackedViewOnClickListener(v -> showStrategySelectDialog()));

            TextView encryptionText = findViewById(R.id.dev_encryption);
            encryptionText.setVisibility(View.VISIBLE);
            encryptionText.setOnClickListener(new TrackedViewOnClickListener(v -> openEncryption()));
        }


        TextView sendLogs = findViewById(R.id.dev_sendLogs);
        sendLogs.setOnClickListener(new TrackedViewOnClickListener(v -> sendLogsToServer()));

        TextView getRegId = findViewById(R.id.dev_regId);
        getRegId.setOnClickListener(new TrackedViewOnClickListener(v -> handleRegId()));
    }

    private void showServerSelectDialog() {
        SelectServerDialog selectServerDialog = new SelectServerDialog(mContext);
        // Notifies the listener and closes this dialog only when a listener is set; otherwise the
        // options stay open after a server change.
        selectServerDialog.setOnServerChangedListener(() -> {
            if(listener != null) {
                listener.onServerChanged();
                closeDevOptions();
            }
        });
        selectServerDialog.show();
    }

    private void showPlatformConfigDialog() {
        final PlatformConfigurationDialog platformConfigurationDialog = new PlatformConfigurationDialog(mContext);
        platformConfigurationDialog.show();
        // Attached after show(). The check runs once the configuration dialog is dismissed, and
        // only an actual change notifies the listener and closes this dialog.
        platformConfigurationDialog.setOnDismissListener(dialog -> {
            Logger.debug(TAG, "PlatformConfigurationDialog, update UI if needed.");
            if (listener != null && platformConfigurationDialog.checkIfConfigChanged()) {
                listener.onPlatformConfigurationUpdated();
                closeDevOptions();
            }
        });
    }

    private void showHiJackUserDialog() {
        HiJackUserDialog hiJackUserDialog = new HiJackUserDialog(mContext);
        // Unlike the server callback, both outcomes close this dialog, and only success notifies
        // the listener.
        hiJackUserDialog.setHijackUserInterface(new HiJackUserDialog.HijackUserInterface() {

            @Override
            public void onUserHijackedSuccessfully() {
                if (listener != null) {
                    listener.onUserHijacked();
                }
                closeDevOptions();
            }

            @Override
            public void onUserHijackingError() {
                closeDevOptions();
            }
        });
        hiJackUserDialog.show();
    }

    private void showTrackingSystemConfigDialog() {
        // Throws ClassCastException if the constructor received a context that is not an
        // AppCompatActivity.
        FragmentManager fragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
        TrackingSystemDialog trackingSystemConfigurationDialog = new TrackingSystemDialog();
        trackingSystemConfigurationDialog.show(fragmentManager, "TrackingSystemConfigurationDialog");
    }

    private void showStrategySelectDialog() {
        DialogChangeStrategy dialogChangeStrategy = new DialogChangeStrategy(mContext);
        dialogChangeStrategy.show();
    }

    private void openEncryption(){
        Intent encryptTest = new Intent(getContext(), EncryptTest.class);
        getContext().startActivity(encryptTest);
        // Closes the options right after launching the activity, so returning from it does not
        // show the menu again.
        dismiss();
    }

    private void sendLogsToServer() {
        // Both upload callbacks call stopProgressDialog first, so the spinner is gone before the
        // result dialog appears.
        startProgressDialog("" , mContext.getString(R.string.loading));
        Utils.uploadLogsToServer(mContext, new NetworkController.UploadLogsCallback() {
            @Override
            public void onSuccessResponse() {
                stopProgressDialog();
                new KintoDialog.KintoDialogBuilder(mContext)
                        .setTitle("")
                        .setMessage(mContext.getString(R.string.success))
                        .setPositiveButton(mContext.getString(R.string.ok), "dev_logs_sent_success", () -> closeDevOptions())
                        .setCancelable(false)
                        .create()
                        .show();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                String message;
                // FaxiAPIError carries an error code, which is logged with the message and picks
                // the string shown to the user. Any other VolleyError is reported as a connection
                // error.
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                    Logger.error(TAG, "sendLogs ERROR: rc: "+faxiAPIError.getErrc()+", msg: "+faxiAPIError.getMessage());
                    message = Utils.getStringResourceByErrorNumber(mContext, faxiAPIError.getErrc());
                } else {
                    Logger.error(TAG, "sendLogs Connection error");
                    message = mContext.getString(R.string.connection_error);
                }
                // The OK action is null here, so after an error the options stay open for another
                // attempt, whereas the success dialog's OK closes them.
                new KintoDialog.KintoDialogBuilder(mContext)
                        .setTitle(mContext.getString(R.string.Error))
                        .setMessage(message)
                        .setPositiveButton(mContext.getString(R.string.ok), "dev_logs_sent_error", null)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    private void handleRegId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to an empty string when no id is stored, and that empty text is still copied
        // and logged.
        String regId = sp.getString("registration_id", "");
        ClipboardManager cb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied", regId);
        cb.setPrimaryClip(clip);
        Toast.makeText(mContext, mContext.getString(R.string.Reg_id_description), Toast.LENGTH_LONG).show();
        Logger.error(TAG, "REG ID: "+regId);
        // An empty session id is logged as user_not_logged_in instead of a blank value.
        Logger.error(TAG, "SID: "+(!UserHelper.getSid().equals("")?UserHelper.getSid():"user_not_logged_in"));
        closeDevOptions();
    }

    public void startProgressDialog(String title, String message) {
        // new Handler() binds to the current thread's Looper, so this must be called on a thread
        // that has one, such as the main thread.
        guiThread = new Handler();
        progressDialog = ProgressDialog.show(mContext, title, message);
        // ProgressDialog.show already displays the dialog; the posted show only covers the case
        // where it is not yet showing.
        if (progressDialog != null && !progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.show());
        }
    }

    public void stopProgressDialog() {
        // Does nothing if no progress dialog was started or if it is no longer showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.dismiss());
        }
    }

    /**
     * Used by the sub-dialog callbacks, the log-upload success action and handleRegId to dismiss
     * the menu.
     */
    private void closeDevOptions() {
        dismiss();
    }

    /**
     * Implemented by the host so it can refresh after a server switch, a platform configuration
     * change or a successful user hijack.
     */
    public interface DevOptionsInterface {
        void onServerChanged();
        void onPlatformConfigurationUpdated();
        void onUserHijacked();
    }
}
