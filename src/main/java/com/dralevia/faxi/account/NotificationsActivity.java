/*
 * Lets the user turn an essential-notifications-only option on or off with one switch. Its state
 * is kept in the default SharedPreferences under Notification_essential_prefs and defaults to
 * false. Each toggle writes the new value, and each click also sends an analytics button event
 * named by the switch's selected state.
 */
package com.dralevia.faxi.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

public class NotificationsActivity extends LokaliseActivity {
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseScreenHit.trackNotificationsActivity(this);
    }

    private void initUI() {
        KintoSwitch not_essential = findViewById(R.id.not_essential_switch);
        // The checked state is restored before the change listener is attached, so loading it does
        // not write the preference back.
        not_essential.setChecked(sharedPreferences.getBoolean(StaticConstants.Notification_essential_prefs, false));
        // apply updates the in-memory preferences at once and writes to disk in the background.
        not_essential.setOnCheckedChangeListener((compoundButton, b) -> sharedPreferences.edit()
                .putBoolean(StaticConstants.Notification_essential_prefs, b)
                .apply());
        not_essential.setOnClickListener(view -> {
            if (not_essential.isSelected()) {
                FirebaseEvents.trackButtonClick("essentials_only_on");
            }
            else{
                FirebaseEvents.trackButtonClick("essentials_only_off");
            }
        });
    }
}
