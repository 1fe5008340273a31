/*
 * Checks the journey history in two ways. The first test opens the journeys tab as Alice, opens
 * the history, lays out the list and taps the first row that shows a commute view, expecting the
 * details dialog. The second test fetches the history page through the app's own network call,
 * removes every passenger's contribution field, and checks that parsing still lists one journey
 * per history entry.
 */
package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.JourneyHistoryDetailsDialog;
import com.dralevia.faxi.journeys.history.JourneysItem;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.testsupport.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backendstub.BackendServer;

/** The history sheet lists the past journeys from the stand-in and opens one. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void theHistoryListsPastCarpoolsAndShowsOne() throws Exception {
        // Signs in as Alice and opens the navigation activity with its journeys fragment loaded.
        JourneyScreen screen = JourneyScreen.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);

        screen.view(R.id.journeys_history).performClick();
        RecyclerView list = screen.view(R.id.jh_journeyList);
        // The history loads from the backend, so the list is laid out only once it holds at least
        // two items; the forced 1080 by 1920 layout then creates the row views.
        Backend.await(() -> list.getAdapter().getItemCount() >= 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Takes the first laid-out row whose commute view exists and is shown; the loop stops as
        // soon as one is found.
        View row = null;
        for (int i = 0; row == null && i < list.getChildCount(); i++) {
            View commute = list.getChildAt(i).findViewById(R.id.csc_commute);
            row = commute != null && commute.isShown() ? commute : null;
        }
        row.performClick();
        // The details dialog is shown through the main looper, so it is idled before the latest
        // dialog is read.
        ShadowLooper.idleMainLooper();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof JourneyHistoryDetailsDialog);
        assertTrue(shown.isShowing());
    }

    /** A carpool whose accepted passenger has no contribution on record is listed like the others. */
    @Test
    public void aPassengerWithoutAContributionLeavesTheCarpoolListed() throws Exception {
        // No UI is used here: the test signs in directly, and a null result from `logIn` means
        // success.
        Backend.pointAppAtBackend();
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        JSONObject page = JourneyScreen.get("/api/user/" + UserHelper.getUser().getId()
                + "/journey/history?count=50&offset=0&oid=0");
        JSONArray history = page.getJSONArray("history");
        int accepted = 0;
        // Removes `passenger_contribution` from every passenger of every journey, and counts the
        // passengers whose `passenger_accepted` is "Y".
        for (int i = 0; i < history.length(); i++) {
            JSONArray passengers = history.getJSONObject(i).getJSONArray("passengers");
            for (int j = 0; j < passengers.length(); j++) {
                passengers.getJSONObject(j).remove("passenger_contribution");
                accepted += "Y".equals(passengers.getJSONObject(j).optString("passenger_accepted")) ? 1 : 0;
            }
        }
        // Without an accepted passenger, the page would not cover the accepted-passenger case the
        // test is about.
        assertTrue(accepted > 0);

        int listed = 0;
        // Only parsed items with a non-zero id are counted, so items with id 0 do not count as
        // journeys; each history entry must still yield exactly one.
        for (JourneysItem item : ResponseParser.parseJourneys(RuntimeEnvironment.getApplication(), page, null, false, false).getItems()) {
            listed += item.getId() != 0 ? 1 : 0;
        }
        assertEquals(history.length(), listed);
    }
}
