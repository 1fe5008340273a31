/*
 * Walks a signed-in user from the navigation screen's account tab into the commute planner, then
 * from its driving tile into the route map and on to the directions hand-off. Each screen is
 * reached by taking the intent the previous one queued on its Robolectric activity shadow and
 * building the next activity from it, because Robolectric records started activities rather than
 * launching them. The planner's tile times and costs are recomputed here from the distance it
 * saved in shared preferences. The route map's drawn lines are read back from HostMap.last through
 * the shadowed map fragment.
 */
package com.dralevia.faxi.fastestRoute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.account.AccountFragment;
import com.dralevia.faxi.fastestRoute.commuteMap.FastestRouteMapActivity;
import com.dralevia.faxi.fastestRoute.commuteMap.FastestRouteMapRouteItem;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import backendstub.BackendServer;
import hoststandin.HostMap;
import hoststandin.ShadowSupportMapFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSupportMapFragment.class)
public class FastestRouteTest {

    @Before
    public void pointAppAtBackend() throws Exception {
        Backend.pointAppAtBackend();
    }

    /**
     * The planner shows the user's times and a time and cost per mode from the directions
     * answers; the driving tile opens the route alternatives, whose directions button hands off to
     * the maps app.
     */
    @Test
    public void commutePlannerShowsEachModeAndTheRoutes() throws Exception {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Backend.await(() -> nav.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);
        // Each call pops one queued intent, so this drains whatever the start launched and the
        // next read returns the planner's intent.
        while (shadowOf(nav).getNextStartedActivity() != null) {
            // what the start opened
        }
        // The fourth tab shows the account fragment under the tag USERPROFILE, whose fastest-route
        // entry queues the planner.
        nav.findViewById(R.id.nav_fourthTab).performClick();
        AccountFragment account = (AccountFragment) nav.getSupportFragmentManager().findFragmentByTag("USERPROFILE");
        account.requireView().findViewById(R.id.account_fastest_route).performClick();
        Intent started = shadowOf(nav).getNextStartedActivity();
        assertEquals(FastestRouteActivity.class.getName(), started.getComponent().getClassName());
        FastestRouteActivity planner = Robolectric.buildActivity(FastestRouteActivity.class, started).setup().get();

        ListAdapter tiles = ((GridView) planner.findViewById(R.id.cp_gridWiew)).getAdapter();
        // Waits until the tile at index 3 has a time, taken here as the sign that the directions
        // answers are in.
        Backend.await(() -> !((CommuteItem) tiles.getItem(3)).getTime().isEmpty());
        assertEquals(InternationalisationHelper.formatTimeHHMM("07:30", 3),
                ((EditText) planner.findViewById(R.id.cp_timeWork)).getText().toString());
        assertEquals(InternationalisationHelper.formatTimeHHMM("16:00", 3),
                ((EditText) planner.findViewById(R.id.cp_timeHome)).getText().toString());

        // The stand-in routes in a straight line at 5, 15 and 40 km/h; every mode has the same length.
        SharedPreferences prefs = planner.getSharedPreferences(StaticConstants.Welcome_Prefs, Context.MODE_PRIVATE);
        // The planner stores the route length in metres; requiring more than 1000 keeps the
        // per-mode expectations from passing on a zero or tiny distance.
        int metres = prefs.getInt("distance", 0);
        assertTrue(metres > 1000);
        double miles = metres / 1609.344;
        CommuteItem walking = (CommuteItem) tiles.getItem(0);
        CommuteItem cycling = (CommuteItem) tiles.getItem(1);
        CommuteItem driving = (CommuteItem) tiles.getItem(2);
        // For 3000 m, walking takes 3 km / 5 km/h = 0.6 h = 2160 s and driving takes 3 / 40 h =
        // 270 s, each rounded to whole seconds before formatting.
        assertEquals(Utils.formatTime(planner, Math.round(metres / 1000.0 / 5 * 3600)), walking.getTime());
        assertEquals(Utils.formatTime(planner, Math.round(metres / 1000.0 / 40 * 3600)), driving.getTime());
        // Costs scale per mile: for 3000 m, about 1.864 miles, walking burns 186.4 kcal, cycling
        // 111.8 kcal, and driving spends 0.6 per mile, about 1.12, rounded to two decimals before
        // currency formatting.
        assertEquals(planner.getString(R.string.cp_burn) + " " + String.format(Locale.getDefault(), "%.1f", miles * 100)
                + " " + planner.getString(R.string.cp_kcal), walking.getCost());
        assertEquals(planner.getString(R.string.cp_burn) + " " + String.format(Locale.getDefault(), "%.1f", miles * 60)
                + " " + planner.getString(R.string.cp_kcal), cycling.getCost());
        assertEquals(planner.getString(R.string.cp_spend) + " "
                + InternationalisationHelper.formatCurrency(Double.parseDouble(Utils.formatTwoDecimals(miles * 0.6))), driving.getCost());

        GridView grid = planner.findViewById(R.id.cp_gridWiew);
        // Position 2 is the driving tile; the click queues the route map activity rather than
        // starting it.
        grid.performItemClick(null, 2, 2);
        Intent mapIntent = shadowOf(planner).getNextStartedActivity();
        assertEquals(FastestRouteMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        FastestRouteMapActivity map = Robolectric.buildActivity(FastestRouteMapActivity.class, mapIntent).setup().get();
        // Lets the map activity's posted work run, so the route list and lines exist before they
        // are read.
        ShadowLooper.idleMainLooper();

        ListAdapter routes = ((ListView) map.findViewById(R.id.fastest_route_map_routes)).getAdapter();
        FastestRouteMapRouteItem fastest = (FastestRouteMapRouteItem) routes.getItem(0);
        FastestRouteMapRouteItem other = (FastestRouteMapRouteItem) routes.getItem(1);
        // The first two rows hold routes with a duration; the third shows "/" because it has none.
        assertNotEquals("/", fastest.getDuration());
        assertNotEquals("/", other.getDuration());
        assertEquals("/", ((FastestRouteMapRouteItem) routes.getItem(2)).getDuration());
        // Each route's line has its row's colour.
        assertEquals(2, HostMap.last.polylines.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(map.getColor(((FastestRouteMapRouteItem) routes.getItem(i)).getTint()),
                    HostMap.last.polylines.get(i).values.get("Color"));
        }

        // The directions button hands off with a view intent to a maps URL carrying the
        // destination and the driving travel mode.
        map.findViewById(R.id.fastest_route_map_directions).performClick();
        Intent handOff = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handOff.getAction());
        assertTrue(handOff.getDataString().startsWith("https://www.google.com/maps/dir/?api=1&destination=51.4497,-0.9587"));
        assertTrue(handOff.getDataString().endsWith("&travelmode=driving"));
    }
}
