/*
 * Debug dialog with three checkboxes that edit global platform-selector flags in Constants
 * directly. The flags' values at construction are kept, and checkIfConfigChanged compares the
 * current flags with them, so callers can learn after dismissal whether any flag changed.
 */
package com.dralevia.faxi.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.Constants;

import java.util.Objects;

public class PlatformConfigurationDialog extends Dialog {

    /**
     * Snapshot taken at construction, not in onCreate; the boxes are initialised from these
     * values.
     */
    private boolean initialSignUp = Constants.SIGNUP_PLATFORM_SELECTOR;
    private boolean initialLogIn = Constants.LOGIN_PLATFORM_SELECTOR;
    private boolean initialShowAll = Constants.SHOW_ALL_PLATFORMS;

    public PlatformConfigurationDialog(@NonNull Context context) {
        super(context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.platform_configuration_dialog);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        AppCompatCheckBox cSignUp = findViewById(R.id.pcd_signup);
        AppCompatCheckBox cLogIn = findViewById(R.id.pcd_login);
        AppCompatCheckBox cAll = findViewById(R.id.pcd_allplatforms);

        cSignUp.setChecked(initialSignUp);
        cLogIn.setChecked(initialLogIn);
        cAll.setChecked(initialShowAll);

        // Each change flips the flag rather than copying isChecked, so flag and box stay equal
        // only if they start equal. The setChecked calls above run before these listeners exist
        // and flip nothing.
        cSignUp.setOnCheckedChangeListener((buttonView, isChecked) -> Constants.SIGNUP_PLATFORM_SELECTOR = !Constants.SIGNUP_PLATFORM_SELECTOR);
        cLogIn.setOnCheckedChangeListener((buttonView, isChecked) -> Constants.LOGIN_PLATFORM_SELECTOR = !Constants.LOGIN_PLATFORM_SELECTOR);
        cAll.setOnCheckedChangeListener((buttonView, isChecked) -> Constants.SHOW_ALL_PLATFORMS = !Constants.SHOW_ALL_PLATFORMS);
    }

    public boolean checkIfConfigChanged() {
        return (initialLogIn != Constants.LOGIN_PLATFORM_SELECTOR) || (initialSignUp != Constants.SIGNUP_PLATFORM_SELECTOR) || (initialShowAll != Constants.SHOW_ALL_PLATFORMS);
    }
}
