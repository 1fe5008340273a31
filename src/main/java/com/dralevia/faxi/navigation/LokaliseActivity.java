package com.dralevia.faxi.navigation;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.lokalise.sdk.LokaliseContextWrapper;

/**
 * Base of the app's activities: wraps the base context so strings come from the Lokalise
 * over-the-air translations.
 */
public abstract class LokaliseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase));
    }
}
