/*
 * Checks which screen NavigationActivity shows on launch. It opens onboarding when no user is
 * stored, and the journeys tab, tagged CARPOOLSCHEDULE, once a user has signed in against the test
 * backend. It also checks the journeys tab can still be reached after the activity is recreated
 * while the account tab is open. Fragments are found by tag, and the helper shown counts a tab as
 * showing only when its fragment exists and is visible.
 */
package com.dralevia.faxi.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.dralevia.faxi.R;
import com.dralevia.faxi.journeys.Journeys;
import com.dralevia.faxi.onboarding.OnboardingV2;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    @Before
    public void pointAtBackend() throws Exception {
        Backend.pointAppAtBackend();
    }

    @Test
    public void withNoUserTheLauncherOpensOnboarding() {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();

        // With no signed-in user, the first activity the launcher starts is OnboardingV2.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingV2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSignedInUserSeesTheJourneysTab() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The journeys fragment appears only after the backend answers, so the test polls for it.
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);

        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE");
        assertTrue(shown instanceof Journeys);
        assertTrue(shown.isVisible());
        // Drains every launch. Intents with no component are compared as an empty string, so they
        // can never match onboarding.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            String target = started.getComponent() == null ? "" : started.getComponent().getClassName();
            assertNotEquals(OnboardingV2.class.getName(), target);
        }
    }

    /** After a recreation (a rotation, say) on the account tab, the journeys tab shows again. */
    @Test
    public void theJourneysTabShowsAgainAfterARecreation() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        Backend.await(() -> shown(controller.get(), "CARPOOLSCHEDULE"));
        controller.get().findViewById(R.id.nav_fourthTab).performClick();
        Backend.await(() -> shown(controller.get(), "USERPROFILE"));

        // recreate destroys and rebuilds the activity as a configuration change would. The test
        // then taps the second tab on the new instance and expects the journeys fragment to show.
        controller.recreate();
        controller.get().findViewById(R.id.nav_secondTab).performClick();
        Backend.await(() -> shown(controller.get(), "CARPOOLSCHEDULE"));
    }

    /**
     * A tab's fragment can be missing until that tab has been opened, hence the null check before
     * isVisible.
     */
    private static boolean shown(NavigationActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }
}
