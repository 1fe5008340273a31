package com.dralevia.faxi.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.dralevia.faxi.journeys.Journeys;
import com.dralevia.faxi.onboarding.OnboardingV2;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingV2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSignedInUserSeesTheJourneysTab() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);

        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE");
        assertTrue(shown instanceof Journeys);
        assertTrue(shown.isVisible());
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            String target = started.getComponent() == null ? "" : started.getComponent().getClassName();
            assertNotEquals(OnboardingV2.class.getName(), target);
        }
    }
}
