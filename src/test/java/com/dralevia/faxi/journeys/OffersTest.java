/*
 * Walks the offers tab from a passenger account that has no "ins" consent. Tapping the tab raises
 * a ConsentBottomSheet, and confirming with the switch on records the consent. After that, the
 * FAXIOFFERS fragment shows a WebView loaded with OFFERS_URL. The test then seeds the web view's
 * history with two entries and checks that back moves within that history instead of closing the
 * activity.
 */
package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.FaxiOffersFragment;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.ui.ConsentBottomSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backendstub.BackendServer;

/** The offers tab asks for the "ins" consent, then shows the offers page; back walks its history. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    @Test
    public void theOffersTabAsksForConsentThenShowsThePage() throws Exception {
        JourneyScreen screen = JourneyScreen.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        // This precondition is what makes the tab ask; with the consent already present, no sheet
        // would show.
        assertFalse(UserHelper.hasConsent("ins"));
        JourneyScreen.spaceTaps();
        screen.activity.findViewById(R.id.nav_offerTab).performClick();
        // The sheet shows asynchronously, so the test polls until it is both the latest dialog and
        // showing.
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof ConsentBottomSheet
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((SwitchCompat) sheet.findViewById(R.id.consents_switch)).setChecked(true);
        sheet.findViewById(R.id.consent_confirm).performClick();
        // The consent is stored after a backend round trip, and idling the looper afterwards runs
        // the fragment switch that follows it.
        Backend.await(() -> UserHelper.hasConsent("ins"));
        ShadowLooper.idleMainLooper();

        Fragment offers = screen.activity.getSupportFragmentManager().findFragmentByTag("FAXIOFFERS");
        assertTrue(offers instanceof FaxiOffersFragment && offers.isVisible());
        WebView page = offers.requireView().findViewById(R.id.faxi_offers_web_view);
        assertEquals(StaticConstants.OFFERS_URL, shadowOf(page).getLastLoadedUrl());

        // The page loads and a link in it is followed (the web view's history, as the engine keeps it);
        // back returns to the offers page and leaves the app open.
        shadowOf(page).pushEntryToHistory(StaticConstants.OFFERS_URL);
        shadowOf(page).pushEntryToHistory(StaticConstants.OFFERS_URL + "quote");
        // Exactly one goBack on the web view leaves the page on OFFERS_URL, and the activity is
        // not finishing.
        screen.activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(StaticConstants.OFFERS_URL, page.getUrl());
        assertFalse(screen.activity.isFinishing());
    }
}
