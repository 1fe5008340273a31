/*
 * Runs the member search and the suggestion parser directly against the test backend as a
 * signed-in user, with no screen involved. Each search builds a MatchingHelper, waits on its
 * callback and reduces the matches to a sorted, lower-cased name string, so results compare
 * regardless of order or case. The default time zone is pinned to UTC before each test and put
 * back after it, so the clock times in the searches read the same on any machine.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Home;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.testsupport.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/** The matching rules the map's member list rests on: time tolerance, roles, homes in the community. */
@RunWith(RobolectricTestRunner.class)
public class MatchingRulesTest {

    private TimeZone zone;

    @Before
    public void logIn() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Backend.pointAppAtBackend();
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Lower-cases and sorts the names and joins them with commas, so "Grace" and "bob" become
     * "bob,grace"; an empty list gives an empty string.
     */
    private static String names(List<BrowseCommunityItem> items) {
        List<String> names = new ArrayList<>();
        for (BrowseCommunityItem item : items) {
            names.add(item.getScreenName().toLowerCase());
        }
        java.util.Collections.sort(names);
        return String.join(",", names);
    }

    /** Runs one search as the map does and returns the matches. */
    private static List<BrowseCommunityItem> search(int arrive0leave1, int dayOption, String time, int tolerance) {
        MatchingHelper helper = new MatchingHelper();
        // The answer is handed over through an AtomicReference, readable from whichever thread
        // runs the callback, and the wait below polls it.
        AtomicReference<List<BrowseCommunityItem>> result = new AtomicReference<>();
        helper.setMatchingHelperInterface(new MatchingHelper.MatchingHelperInterface() {
            @Override
            public void onMatchingSuccessResponse(List<BrowseCommunityItem> response, List<Integer> resultIDs) {
                result.set(response);
            }

            @Override
            public void onMatchingErrorResponse() {
                // An error leaves the reference null, so the wait below keeps polling as though no
                // answer had come.
                result.set(null);
            }

            @Override
            public void onGetPeopleCalled() {
            }
        });
        helper.getPeople(arrive0leave1, dayOption, time, tolerance);
        Backend.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void theTimeToleranceAndTheDaysDecideWhoMatches() {
        // Bob leaves at 07:30 every day, Grace at 07:45 on weekdays only.
        assertEquals("", names(search(0, 8, "07:38", 5)));
        // 07:38 is 8 minutes after Bob and 7 minutes before Grace, so both fall outside 5 minutes
        // and inside 10; option 9 then drops Grace, who has no weekend trips.
        assertEquals("bob,grace", names(search(0, 8, "07:38", 10)));
        assertEquals("bob", names(search(0, 9, "07:38", 10)));
        // Going home, the return times count: Bob 16:30, Grace 16:15.
        assertEquals("grace", names(search(1, 8, "16:20", 5)));
    }

    @Test
    public void suggestionsKeepOnlyMembersWithAHomeInTheCommunityAndShowTheirRole() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Home bob = null;
        // Finds Bob's home among the selected community's homes, so the first suggestion below
        // names a member who has one.
        for (Home h : UserHelper.getHomesInOrganisation(UserHelper.getSelectedOrganisation().getId())) {
            if ("bob".equals(h.getUname())) {
                bob = h;
            }
        }
        // The second entry's id has no home in the community, so the parser is expected to drop it
        // and leave one item.
        JSONArray selected = new JSONArray()
                .put(new JSONObject().put("id", bob.getUid()).put("need", "D").put("dev", 2.5).put("tt", new JSONObject()))
                .put(new JSONObject().put("id", "999").put("need", "P").put("dev", 1.0).put("tt", new JSONObject()));

        // "selected" may come as an array or as a JSON string holding one.
        for (Object form : new Object[]{selected, selected.toString()}) {
            List<BrowseCommunityItem> items = ResponseParser.parseSuggestions(context, new JSONObject().put("selected", form));
            assertEquals(1, items.size());
            assertEquals(Integer.parseInt(bob.getUid()), items.get(0).getUid());
            // Need "D" maps to the driver role string.
            assertEquals(context.getString(R.string.A_driver), items.get(0).getRole());
        }
        // Without travel times the member still shows, with the default role for other needs.
        JSONObject noTimes = new JSONObject().put("id", bob.getUid()).put("need", "DP");
        List<BrowseCommunityItem> items = ResponseParser.parseSuggestions(context,
                new JSONObject().put("selected", new JSONArray().put(noTimes)));
        assertEquals(context.getString(R.string.A_driver_and_passenger), items.get(0).getRole());
    }
}
