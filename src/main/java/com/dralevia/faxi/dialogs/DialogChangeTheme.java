/*
 * Reads the stored theme from the ThemeHelper preferences and checks the matching one of three
 * radio buttons. When the user checks another button, the dialog saves that value under
 * ThemeHelper.APP_THEME, closes, and applies the theme through ThemeHelper.applyTheme. Any stored
 * value other than the light or dark constant shows the system option checked. A missing value
 * reads as DEFAULT_MODE and also shows the system option.
 */
package com.dralevia.faxi.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.utils.ThemeHelper;

import java.util.Objects;

/**
 * Lets the user choose light, dark or the system theme. The choice is stored where FaxiApp reads
 * it at start-up and applied at once.
 */
public class DialogChangeTheme extends Dialog {

    private static final String TAG = "DialogChangeTheme";

    /**
     * The context passed in, used both for the preferences and as the argument to
     * ThemeHelper.applyTheme.
     */
    private final Context context;

    public DialogChangeTheme(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_theme);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);

        RadioButton light = findViewById(R.id.dct_radio_light);
        RadioButton dark = findViewById(R.id.dct_radio_dark);
        RadioButton system = findViewById(R.id.dct_radio_system);

        SharedPreferences preferences = context.getSharedPreferences(ThemeHelper.THEME_PREFERENCES, Context.MODE_PRIVATE);
        String savedTheme = preferences.getString(ThemeHelper.APP_THEME, ThemeHelper.DEFAULT_MODE);
        if (ThemeHelper.LIGHT_MODE.equals(savedTheme)) {
            light.setChecked(true);
        } else if (ThemeHelper.DARK_MODE.equals(savedTheme)) {
            dark.setChecked(true);
        } else {
            system.setChecked(true);
        }

        // Listeners are attached after the stored choice is checked, so opening does not save.
        light.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) changeTheme(ThemeHelper.LIGHT_MODE);
        });
        dark.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) changeTheme(ThemeHelper.DARK_MODE);
        });
        system.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) changeTheme(ThemeHelper.DEFAULT_MODE);
        });
    }

    private void changeTheme(String theme) {
        Logger.debug(TAG, "Selected theme: " + theme);
        // apply() writes to disk in the background, but the in-memory preferences hold the new
        // value at once, so reopening the dialog shows it checked.
        context.getSharedPreferences(ThemeHelper.THEME_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(ThemeHelper.APP_THEME, theme).apply();
        // Dismissed before applyTheme runs, so the dialog is closed whatever applying the theme
        // does to the screen.
        dismiss();
        ThemeHelper.applyTheme(theme, context);
    }
}
