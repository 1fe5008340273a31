/*
 * Debug dialog for choosing which server the app talks to: one of three fixed choices by radio
 * button, or a custom address typed in. The chosen position and address are saved to the
 * SelectServer_Prefs preferences. The listener is told only when the saved address differs from
 * the one active when the dialog opened. readSharedPref restores the radios before the change
 * listeners are attached; the listeners then keep selectedServerPosition and currentServerString
 * in step with the checked radio until Done saves them.
 */
package com.dralevia.faxi.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.utils.StaticConstants;

import java.util.Objects;

public class SelectServerDialog extends Dialog {

    private static final String TAG = "SelectServerDialog";

    /**
     * Optional; when null, a changed server is saved without notifying anyone.
     */
    private onServerChangeListener listener;
    private Context context;

    /**
     * 0 is dev, 1 staging, 2 production and 3 custom; stored under server_selected.
     */
    private int selectedServerPosition;
    private RadioButton radioDev, radioStag, radioProd, radioCustom;
    private EditText enterCustomServer;
    /**
     * initialServerString is fixed when the dialog opens and used for the change test;
     * currentServerString follows the checked radio.
     */
    private String initialServerString, currentServerString;

    private SharedPreferences sharedPreferences;

    public SelectServerDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_select_server);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);

        sharedPreferences = context.getSharedPreferences("SelectServer_Prefs", Context.MODE_PRIVATE);

        //UI elements
        enterCustomServer = findViewById(R.id.ssd_enter_custom_server);
        radioDev = findViewById(R.id.ssd_radio_dev);
        radioStag = findViewById(R.id.ssd_radio_stag);
        radioProd = findViewById(R.id.ssd_radio_prod);
        radioCustom = findViewById(R.id.ssd_radio_custom);

        // Runs before the listeners below are attached, so the setChecked calls inside it do not
        // reach them.
        readSharedPref();

        radioDev.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedServerPosition = 0;
                currentServerString = "https://dev.server.example";
            }
        });
        radioStag.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedServerPosition = 1;
                currentServerString = "https://staging.server.example";
            }
        });

        radioProd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedServerPosition = 2;
                currentServerString = "https://server.example";
            }
        });
        radioCustom.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedServerPosition = 3;
                // Custom starts from the currently active server, which enableEnterCustomServer
                // copies into the text field.
                currentServerString = StaticConstants.getServer(context);
                enableEnterCustomServer();
            } else {
                // When custom is unchecked, the field is greyed out but keeps its text.
                disableEnterCustomServer();
            }
        });

        //Done click listener
        findViewById(R.id.ssd_done).setOnClickListener(v -> {
            // For custom, the typed text is saved, including edits made after choosing; empty text
            // shows a toast and keeps the dialog open.
            if (radioCustom.isChecked()) {
                if (enterCustomServer.getText().length() == 0) {
                    Toast.makeText(context, "Please, enter custom server", Toast.LENGTH_SHORT).show();
                } else {
                    updateServer(selectedServerPosition, enterCustomServer.getText().toString());
                }
            } else {
                updateServer(selectedServerPosition, currentServerString);
            }
        });
        ((TextView) findViewById(R.id.ssd_current_selected_server)).setText(StaticConstants.getServer(context));
    }

    public void setOnServerChangedListener(onServerChangeListener listener) {
        this.listener = listener;
    }

    private void readSharedPref() {
        // With no stored position, 2 selects production; any value outside 0 to 3 falls to dev in
        // the default branch.
        selectedServerPosition = sharedPreferences.getInt("server_selected", getDefaultPosition());
        currentServerString = StaticConstants.getServer(context);
        initialServerString = StaticConstants.getServer(context);

        switch (selectedServerPosition) {
            case 0:
                radioDev.setChecked(true);
                disableEnterCustomServer();
                break;
            case 1:
                radioStag.setChecked(true);
                disableEnterCustomServer();
                break;
            case 2:
                radioProd.setChecked(true);
                disableEnterCustomServer();
                break;

            case 3:
                radioCustom.setChecked(true);
                enableEnterCustomServer();
                enterCustomServer.setText(currentServerString);
                break;
            default:
                radioDev.setChecked(true);
                disableEnterCustomServer();
                break;
        }

    }

    private void updateServer(int selectedServerPosition, String server) {
        Logger.debug(TAG, "Selecting server: " + server);
        // apply updates the in-memory values at once and writes them to disk in the background;
        // the two keys go through separate editors.
        sharedPreferences.edit().putInt("server_selected", selectedServerPosition).apply();
        sharedPreferences.edit().putString("current_server", server).apply();
        // Compares against the address active when the dialog opened: for example, picking staging
        // while staging is already active saves but does not notify.
        if (listener != null && !server.equals(initialServerString)) {
            listener.onServerChanged();
        }
        dismiss();
    }

    private void enableEnterCustomServer() {
        enterCustomServer.setEnabled(true);
        enterCustomServer.setAlpha(1f);
        enterCustomServer.setText(currentServerString);
    }

    private void disableEnterCustomServer() {
        enterCustomServer.setEnabled(false);
        enterCustomServer.setAlpha(0.5f);
    }

    /**
     * Position used when nothing has been stored yet.
     */
    private int getDefaultPosition() {
        return 2;
    }


    public interface onServerChangeListener {
        void onServerChanged();
    }
}
