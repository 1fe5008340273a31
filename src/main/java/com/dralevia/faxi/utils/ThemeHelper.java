/*
 * Applies a named theme by setting the AppCompat default night mode and the Instabug colour theme
 * together, so the app UI and the bug-reporting UI stay consistent. The string constants name the
 * preference file, the preference key and the three recognised theme values.
 */
package com.dralevia.faxi.utils;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugColorTheme;

public class ThemeHelper {

    public final static String THEME_PREFERENCES = "THEME_PREFERENCES";
    public final static String APP_THEME = "APP_THEME";
    public final static String LIGHT_MODE = "light";
    public final static String DARK_MODE = "dark";
    public final static String DEFAULT_MODE = "default";

    /**
     * The themeName must not be null, because a switch on a null String throws a
     * NullPointerException.
     */
    public static void applyTheme(String themeName, Context context) {
        switch (themeName) {
            case LIGHT_MODE:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                Instabug.setColorTheme(InstabugColorTheme.InstabugColorThemeLight);
                break;
            case DARK_MODE:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                Instabug.setColorTheme(InstabugColorTheme.InstabugColorThemeDark);
                break;
            // This branch handles DEFAULT_MODE and every unrecognised string.
            default:
                // From API 28 on, the app follows the system setting. The Instabug theme matches
                // the dark-mode state read at this call and is not updated if that state changes
                // later.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AppCompatDelegate.setDefaultNightMode( AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    if(DeviceUtils.isDarkModeEnabled(context)){
                        Instabug.setColorTheme(InstabugColorTheme.InstabugColorThemeDark);
                    }else{
                        Instabug.setColorTheme(InstabugColorTheme.InstabugColorThemeLight);
                    }
                }else{
                    // Before API 28, the night mode is set to follow battery saver, while Instabug
                    // is always set to light.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                    Instabug.setColorTheme(InstabugColorTheme.InstabugColorThemeLight);
                }
                break;

        }
    }
}
