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

/** The map tab's jobs (J10-J13) from the program's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSupportMapFragment.class)
public class DiscoveryMapTest {

    private TimeZone zone;

    @Before
    public void utc() {
        // Travel times and search times are compared as UTC times of day.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static Home home(String login) {
        Organisation org = UserHelper.getSelectedOrganisation();
        for (Home h : UserHelper.getHomesInOrganisation(org.getId())) {
            if (login.equals(h.getUname())) {
                return h;
            }
        }
        throw new AssertionError("no home for " + login);
    }

    private static boolean near(HostMap.Shape marker, Home home) {
        return Math.abs(marker.position().latitude - home.getLat()) < 0.01
                && Math.abs(marker.position().longitude - home.getLng()) < 0.01;
    }

    private static String lower(List<String> names) {
        return String.join(",", names).toLowerCase();
    }

    @Test
    public void theMapShowsHomeWorkTheRouteAndTheMatchedMembers() throws Exception {
        MapTab tab = MapTab.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        HostMap map = tab.hostMap;
        Place alice = UserHelper.getPlaceInOrganisation("Home", UserHelper.getSelectedOrganisation().getId());
        Organisation org = UserHelper.getSelectedOrganisation();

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
        assertEquals(Double.parseDouble(org.getLat()), workPin.position().latitude, 1e-4);

        // The commute route from the directions answer runs from home to work.
        Backend.await(() -> !map.polylines.isEmpty());
        List<LatLng> line = map.polylines.get(0).points();
        assertEquals(homePin.position().latitude, line.get(0).latitude, 1e-4);
        assertEquals(workPin.position().longitude, line.get(line.size() - 1).longitude, 1e-4);

        // Bob leaves at 07:30 like Alice on weekdays; Grace at 07:45 is outside the 5 minutes.
        tab.chooseDirectionAndTime(0, 8, 7, 30);
        assertEquals("bob", lower(tab.browseNames()));
        HostMap.Shape[] bobPin = new HostMap.Shape[1];
        Home bob = home("bob");
        Backend.await(() -> {
            for (HostMap.Shape m : map.markers) {
                if (m != null && m.tag() != null && !"home".equals(m.tag()) && !"work".equals(m.tag()) && near(m, bob)) {
                    bobPin[0] = m;
                }
            }
            return bobPin[0] != null;
        });

        // The recenter button frames home and work.
        map.camera = new CameraPosition(new LatLng(0, 0), 3, 0, 0);
        tab.click(R.id.dm_recenterMapButton);
        assertEquals((homePin.position().latitude + workPin.position().latitude) / 2, map.camera.target.latitude, 1e-3);
    }
}
