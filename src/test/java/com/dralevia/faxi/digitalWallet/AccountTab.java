package com.dralevia.faxi.digitalWallet;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Signs a user in, starts the launcher and opens the account tab, as a user taps through them;
 * then taps a row of that tab and follows the activity it starts.
 */
public final class AccountTab {

    public final NavigationActivity navigation;
    public final Fragment account;

    private AccountTab(NavigationActivity navigation, Fragment account) {
        this.navigation = navigation;
        this.account = account;
    }

    public static AccountTab open(String email, String password) throws Exception {
        Backend.pointAppAtBackend();
        assertNull(Backend.logIn(email, password));
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);
        // The launcher asks for the platform list once the journeys tab is up; the account tab
        // reads the user's platform (Vodacom row).
        Backend.await(() -> UserHelper.getSelectedPlatform() != null);
        activity.findViewById(R.id.nav_fourthTab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment account = activity.getSupportFragmentManager().findFragmentByTag("USERPROFILE");
        return new AccountTab(activity, account);
    }

    /** Taps a row of the account tab and returns the intent of the activity it started, if any. */
    public Intent tap(int rowId) {
        drain();
        View row = account.requireView().findViewById(rowId);
        row.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(navigation).getNextStartedActivity();
    }

    /** Forgets the activities started so far. */
    public void drain() {
        while (shadowOf(navigation).getNextStartedActivity() != null) {
            // skip
        }
    }

    /** Starts the activity of an intent the app started, as the system would. */
    public static <T extends Activity> ActivityController<T> follow(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
