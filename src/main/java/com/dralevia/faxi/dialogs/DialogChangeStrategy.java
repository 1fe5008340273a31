/*
 * Shows three radio buttons that mirror two static flags in StaticConstants, and rewrites both
 * flags when one is picked. Both flags false means both technologies, and exactly one flag true
 * means that technology only. onCreate checks the current choice before it attaches the listeners.
 * Each listener reacts only to becoming checked; setStrategy then writes the pair, logs it and
 * closes the dialog.
 */
package com.dralevia.faxi.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.utils.StaticConstants;

import java.util.Objects;

/**
 * Dev option: which proximity technology the journey service starts (Nearby only, Bluetooth only
 * or both). The flags live in memory only and apply from the next journey start.
 */
public class DialogChangeStrategy extends Dialog {

    private static final String TAG = "DialogChangeStrategy";

    public DialogChangeStrategy(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_strategy);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);

        RadioButton both = findViewById(R.id.dcs_radio_both);
        RadioButton nearbyOnly = findViewById(R.id.dcs_radio_nearby);
        RadioButton bleOnly = findViewById(R.id.dcs_radio_ble);

        // NEARBY_OLNY is tested first, so if both flags were true the Nearby option would be shown
        // checked.
        if (StaticConstants.NEARBY_OLNY) {
            nearbyOnly.setChecked(true);
        } else if (StaticConstants.BLE_OLNY) {
            bleOnly.setChecked(true);
        } else {
            both.setChecked(true);
        }

        // The setChecked calls above run before these listeners exist, so opening the dialog
        // neither changes the flags nor dismisses it.
        both.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) setStrategy(false, false);
        });
        nearbyOnly.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) setStrategy(true, false);
        });
        bleOnly.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) setStrategy(false, true);
        });
    }

    /**
     * Writes both flags on every call so neither keeps an old value; picking the Bluetooth option,
     * for example, gives NEARBY_OLNY false and BLE_OLNY true.
     */
    private void setStrategy(boolean nearbyOnly, boolean bleOnly) {
        StaticConstants.NEARBY_OLNY = nearbyOnly;
        StaticConstants.BLE_OLNY = bleOnly;
        Logger.debug(TAG, "Strategy: nearby only " + nearbyOnly + ", BLE only " + bleOnly);
        dismiss();
    }
}
