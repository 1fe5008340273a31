/*
 * Robolectric tests of the map tab, run with ShadowSupportMapFragment so that the map's markers,
 * polylines and camera are recorded in a HostMap. MapTab signs in and opens the tab; the tests
 * then choose a direction and time, filter, search and tap. They check the pins, the lists and the
 * profile sheet against the homes the organisation holds. The default time zone is set to UTC
 * before each test and restored after it, because travel and search times are compared as times of
 * day.
 */
package com.dralevia.faxi.discoveryMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.messaging.ConversationActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Home;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Place;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.TimeZone;

import backendstub.BackendServer;
import hoststandin.HostMap;
import hoststandin.ShadowSupportMapFragment;

/** The map tab's jobs from the program's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSupportMapFragment.class)
public class DiscoveryMapTest {

    /**
     * Holds the default zone seen before each test so restoreZone can put it back.
     */
    private TimeZone zone;

    @Before
    public void utc() {
        // Travel times and search times are compared as UTC times of day.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        // Restoring the zone keeps the UTC setting from leaking into other tests in the same JVM.
        TimeZone.setDefault(zone);
    }

    /**
     * Searches the selected organisation's homes for the one whose uname equals the login, and
     * fails the test if there is none.
     */
    private static Home home(String login) {
        Organisation org = UserHelper.getSelectedOrganisation();
        for (Home h : UserHelper.getHomesInOrganisation(org.getId())) {
            if (login.equals(h.getUname())) {
                return h;
            }
        }
        throw new AssertionError("no home for " + login);
    }

    /**
     * Matches a marker to a home within 0.01 degrees on both latitude and longitude, so small
     * offsets in the drawn pin still match.
     */
    private static boolean near(HostMap.Shape marker, Home home) {
        return Math.abs(marker.position().latitude - home.getLat()) < 0.01
                && Math.abs(marker.position().longitude - home.getLng()) < 0.01;
    }

    /**
     * Joined with commas and lower-cased, so a comparison with "bob" holds only when the list has
     * exactly that one name.
     */
    private static String lower(List<String> names) {
        return String.join(",", names).toLowerCase();
    }

    @Test
    public void theMapShowsHomeWorkTheRouteAndTheMatchedMembers() throws Exception {
        MapTab tab = MapTab.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        HostMap map = tab.hostMap;
        Place alice = UserHelper.getPlaceInOrganisation("Home", UserHelper.getSelectedOrganisation().getId());
        Organisation org = UserHelper.getSelectedOrganisation();

        // Pins are told apart by their tag; if a tag appears more than once, the last marker with
        // it is kept.
        HostMap.Shape homePin = null, workPin = null;
        for (HostMap.Shape m : map.markers) {
            if ("home".equals(m.tag())) {
                homePin = m;
            } else if ("work".equals(m.tag())) {
                workPin = m;
            }
        }
        assertNotNull(homePin);
        assertNotNull(workPin);
        assertEquals(alice.getLat(), homePin.position().latitude, 1e-4);
        // The organisation's latitude is held as a string, so it is parsed before comparing with
        // the work pin.
        assertEquals(Double.parseDouble(org.getLat()), workPin.position().latitude, 1e-4);

        // The commute route from the directions answer runs from home to work.
        Backend.await(() -> !map.polylines.isEmpty());
        List<LatLng> line = map.polylines.get(0).points();
        // The route must start at the home pin's latitude and end at the work pin's longitude,
        // each within 1e-4 degrees.
        assertEquals(homePin.position().latitude, line.get(0).latitude, 1e-4);
        assertEquals(workPin.position().longitude, line.get(line.size() - 1).longitude, 1e-4);

        // Bob leaves at 07:30 like Alice on weekdays; Grace at 07:45 is outside the 5 minutes.
        tab.chooseDirectionAndTime(0, 8, 7, 30);
        assertEquals("bob", lower(tab.browseNames()));
        // A one-element array lets the lambda record the pin it finds, since a lambda cannot
        // assign a local variable.
        HostMap.Shape[] bobPin = new HostMap.Shape[1];
        Home bob = home("bob");
        Backend.await(() -> {
            for (HostMap.Shape m : map.markers) {
                // Member pins are the tagged markers other than home and work; the null checks
                // skip untagged markers.
                if (m != null && m.tag() != null && !"home".equals(m.tag()) && !"work".equals(m.tag()) && near(m, bob)) {
                    bobPin[0] = m;
                }
            }
            return bobPin[0] != null;
        });

        // The recenter button frames home and work.
        map.camera = new CameraPosition(new LatLng(0, 0), 3, 0, 0);
        // The camera was first moved far away, so a centred result can only come from the recenter
        // tap.
        tab.click(R.id.dm_recenterMapButton);
        // The target latitude must be the midpoint of the two pins; for example, 51.50 and 51.52
        // give 51.51, within 1e-3.
        assertEquals((homePin.position().latitude + workPin.position().latitude) / 2, map.camera.target.latitude, 1e-3);
    }

    /**
     * Waits until a member pin lies near the member's home, then returns the last such marker
     * found.
     */
    private static HostMap.Shape memberPin(HostMap map, Home member) {
        HostMap.Shape[] pin = new HostMap.Shape[1];
        Backend.await(() -> {
            for (HostMap.Shape m : map.markers) {
                if (m.tag() != null && !"home".equals(m.tag()) && !"work".equals(m.tag()) && near(m, member)) {
                    pin[0] = m;
                }
            }
            return pin[0] != null;
        });
        return pin[0];
    }

    @Test
    public void filtersDirectionAndTimeShapeTheListAndTheBadgeCountsFilters() throws Exception {
        MapTab tab = MapTab.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);

        // Going home at 16:30 on weekdays finds Bob, who returns then; Grace (16:15) is 15 minutes off.
        tab.chooseDirectionAndTime(1, 8, 16, 30);
        assertEquals("bob", lower(tab.browseNames()));

        TextView badge = tab.root.findViewById(R.id.dm_top_navigation_filter_number);
        tab.click(R.id.dm_filter_holder);
        tab.click(R.id.filters_car_owners_holder);
        // The badge counts active filters: one after the car-owner filter and two after the
        // smokers filter is added.
        assertEquals("1", badge.getText().toString());
        Backend.await(() -> true);
        assertEquals("bob", lower(tab.browseNames()));

        tab.click(R.id.filters_smokers_holder);
        assertEquals("2", badge.getText().toString());
        // With both filters on, no member is left, and the list empties only after the filter is
        // applied, hence the wait.
        Backend.await(() -> tab.browseNames().isEmpty());

        tab.click(R.id.bc_clear_filters);
        // Clearing the filters hides the badge and brings back the unfiltered match.
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("bob", lower(tab.browseNames()));
    }

    @Test
    public void searchAndBrowseListMembersAndATapFocusesThem() throws Exception {
        MapTab tab = MapTab.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        tab.chooseDirectionAndTime(0, 8, 7, 30);
        HostMap map = tab.hostMap;

        // The search sheet lists the whole community; typing narrows it.
        tab.click(R.id.dm_search_holder);
        androidx.recyclerview.widget.RecyclerView found = tab.root.findViewById(R.id.su_people_list);
        // The search list holds the whole community, not only the members matched by direction and
        // time.
        String all = lower(MapTab.names(found));
        assertTrue(all, all.contains("bob") && all.contains("grace"));
        EditText field = tab.root.findViewById(R.id.su_search).findViewById(R.id.kinto_search_view);
        field.setText("gra");
        // The list narrows asynchronously after typing; equality with "grace" means exactly one
        // row is left.
        Backend.await(() -> lower(MapTab.names(found)).equals("grace"));

        // Grace is not among the matches, so a tap pins her and moves the map to her.
        Home grace = home("grace");
        // A tap on the only row left must move the camera to that member's home and show them on
        // the profile sheet.
        tab.tapRow(R.id.su_people_list, MapTab.names(found).get(0));
        assertEquals(grace.getLat(), map.camera.target.latitude, 0.01);
        TextView shown = tab.root.findViewById(R.id.user_profile_bottom_sheet_view).findViewById(R.id.user_profileInfoScreenName);
        assertEquals("grace", shown.getText().toString().toLowerCase());

        // The browse list holds the matches; a tap on Bob focuses him.
        Home bob = home("bob");
        // The browse list holds only the matches, so its first row is the bob member, and tapping
        // it moves the focus there.
        tab.tapRow(R.id.bc_people_list, tab.browseNames().get(0));
        assertEquals(bob.getLat(), map.camera.target.latitude, 0.01);
        assertEquals("bob", shown.getText().toString().toLowerCase());
    }

    @Test
    public void aMembersProfileShowsTheirTravelTimesAndSendMessageOpensTheConversation() throws Exception {
        MapTab tab = MapTab.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        tab.chooseDirectionAndTime(0, 8, 7, 30);
        Home bob = home("bob");

        // HostMap.tap must report the marker tap as handled for the profile sheet to open.
        assertTrue(tab.hostMap.tap(memberPin(tab.hostMap, bob)));
        View profile = tab.root.findViewById(R.id.user_profile_bottom_sheet_view);
        TextView name = profile.findViewById(R.id.user_profileInfoScreenName);
        assertEquals("bob", name.getText().toString().toLowerCase());
        // Bob's times from his profile: out at 07:30, back at 16:30, every day.
        StringBuilder times = new StringBuilder();
        Backend.await(() -> {
            // The buffer is emptied on every poll, so text from earlier polls cannot satisfy the
            // check.
            times.setLength(0);
            collect(profile.findViewById(R.id.bs_user_time_helper), times);
            // "4:30" matches a twelve-hour return time; a twenty-four-hour "16:30" contains "6:30"
            // but not "4:30", so it would not pass.
            return times.toString().contains("7:30") && times.toString().contains("4:30");
        });

        tab.click(R.id.bs_user_send_message);
        Intent started = shadowOf(tab.activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        // The conversation is addressed by the "to_id" extra, which must carry the member's uid.
        assertEquals(bob.getUid(), started.getStringExtra("to_id"));
        // Building the started activity checks the intent is enough to open the conversation
        // without it finishing at once.
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, started).setup().get();
        assertTrue(!conversation.isFinishing());
    }

    /**
     * Walks the view tree depth first and appends the text of each shown TextView followed by '|';
     * isShown is false if the view or any ancestor is not visible.
     */
    private static void collect(View view, StringBuilder into) {
        if (view instanceof TextView && view.isShown()) {
            into.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), into);
            }
        }
    }
}
