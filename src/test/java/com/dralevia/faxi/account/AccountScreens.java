package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.dralevia.faxi.R;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Helpers of the account tests: start signed in, open the account tab, follow started activities. */
final class AccountScreens {

    private AccountScreens() {
    }

    /** Logs in, starts the launcher and taps the account tab, as a user does. */
    static AccountFragment openAccountTab(String email, String password) throws Exception {
        Backend.pointAppAtBackend();
        assertNull(Backend.logIn(email, password));
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);
        activity.findViewById(R.id.nav_fourthTab).performClick();
        Backend.await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("USERPROFILE");
            return f != null && f.isVisible();
        });
        return (AccountFragment) activity.getSupportFragmentManager().findFragmentByTag("USERPROFILE");
    }

    /** The next activity the given one started, checked to be of the class, built from its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || !next.getComponent().getClassName().equals(cls.getName())));
        assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Builds an activity of the class from the intent and returns its controller. */
    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
