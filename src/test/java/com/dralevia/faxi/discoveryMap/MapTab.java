package com.dralevia.faxi.discoveryMap;

import static org.junit.Assert.assertNull;

import androidx.fragment.app.Fragment;

import com.dralevia.faxi.R;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.StaticConstants;

import org.robolectric.Robolectric;

import backendstub.BackendServer;
import hoststandin.HostMap;

/** Opens the map tab from the program's start as a signed-in user and waits for its first search. */
final class MapTab {

    final NavigationActivity activity;
    final DiscoveryMapV2 map;
    final HostMap hostMap;

    private MapTab(NavigationActivity activity, DiscoveryMapV2 map) {
        this.activity = activity;
        this.map = map;
        this.hostMap = HostMap.last;
    }

    static MapTab open(String email, String password) throws Exception {
        BackendServer server = Backend.pointAppAtBackend();
        StaticConstants.directionAPIUrl = server.httpUrl() + "/maps/api/directions/";
        HostMap.last = null;
        assertNull(Backend.logIn(email, password));

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);
        activity.findViewById(R.id.nav_firstTab).performClick();
        Backend.await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("DISCOVERYMAP");
            return f != null && f.isVisible() && HostMap.last != null
                    && f.getView().findViewById(R.id.dm_top_direction_time_value).getVisibility() == android.view.View.VISIBLE
                    && !HostMap.last.markers.isEmpty();
        });
        return new MapTab(activity, (DiscoveryMapV2) activity.getSupportFragmentManager().findFragmentByTag("DISCOVERYMAP"));
    }
}
