package com.dralevia.faxi.discoveryMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralevia.faxi.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backendstub.BackendServer;
import hoststandin.HostMap;
import hoststandin.ShadowSupportMapFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSupportMapFragment.class)
public class DiscoveryMapTest {

    @Test
    public void theMapTabShowsTheCommunityAndTheCommuteRoute() throws Exception {
        MapTab tab = MapTab.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        HostMap map = tab.hostMap;
        Backend.await(() -> !map.polylines.isEmpty());
        for (HostMap.Shape m : map.markers) {
            System.out.println("MARKER " + m.position() + " " + m.tag() + " " + m.values.get("Visible"));
        }
        System.out.println("LINES " + map.polylines.get(0).points());
    }
}
