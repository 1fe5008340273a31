package com.dralevia.faxi.discoveryMap;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.adapters.BrowseCommunityAdapter;
import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hoststandin.HostMap;

/**
 * Opens the map tab from the program's start as a signed-in user (bottom navigation, first tab) and
 * drives it as a user does: the header controls, the sheets' pickers and the lists' rows.
 */
final class MapTab {

    final NavigationActivity activity;
    final DiscoveryMapV2 map;
    final View root;
    final HostMap hostMap;

    private MapTab(NavigationActivity activity, DiscoveryMapV2 map) {
        this.activity = activity;
        this.map = map;
        this.root = map.getView();
        this.hostMap = HostMap.last;
    }

    static MapTab open(String email, String password) throws Exception {
        Backend.pointAppAtBackend();
        HostMap.last = null;
        assertNull(Backend.logIn(email, password));

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);
        activity.findViewById(R.id.nav_firstTab).performClick();
        Backend.await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("DISCOVERYMAP");
            return f != null && f.isVisible() && HostMap.last != null && HostMap.last.markers.size() >= 2;
        });
        MapTab tab = new MapTab(activity, (DiscoveryMapV2) activity.getSupportFragmentManager().findFragmentByTag("DISCOVERYMAP"));
        // The community's details load at the start too; once they are in, the map searches again.
        // Let that settle so the searches a test starts are the last ones.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            tab.awaitSearch();
        }
        return tab;
    }

    /** The header controls come back when a search has answered. */
    void awaitSearch() {
        Backend.await(() -> root.findViewById(R.id.dm_top_navigation_filter_icon).getVisibility() == View.VISIBLE);
    }

    /** Direction 0 to work, 1 home; when 0 any day, 1..7 Monday..Sunday, 8 weekdays, 9 weekends. */
    void chooseDirectionAndTime(int goingTo, int when, int hour, int minute) {
        click(R.id.dm_top_direction_time_value);
        pick(R.id.dt_going_holder, R.id.dt_going_picker, goingTo, R.id.dt_going_done);
        pick(R.id.dt_when_holder, R.id.dt_when_picker, when, R.id.dt_when_done);
        click(R.id.dt_start_work_holder);
        TimePicker time = root.findViewById(R.id.dt_start_work_picker);
        time.setHour(hour);
        time.setMinute(minute);
        click(R.id.dt_start_work_done);
        awaitSearch();
    }

    private void pick(int holder, int pickerId, int value, int done) {
        click(holder);
        NumberPicker picker = root.findViewById(pickerId);
        int old = picker.getValue();
        picker.setValue(value);
        if (old != value) {
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        }
        click(done);
        awaitSearch();
    }

    /** A user's taps are more than the app's 500 ms double-tap guard apart. */
    void click(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        root.findViewById(id).performClick();
        Backend.await(() -> true);
    }

    /** The screen names a list shows. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (BrowseCommunityItem item : ((BrowseCommunityAdapter) list.getAdapter()).getItems()) {
            names.add(item.getScreenName());
        }
        return names;
    }

    List<String> browseNames() {
        return names(root.findViewById(R.id.bc_people_list));
    }

    /** Taps the row showing the given name, laying the list out first as the screen would. */
    void tapRow(int listId, String name) {
        RecyclerView list = root.findViewById(listId);
        int position = names(list).indexOf(name);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.bci_parent).performClick();
        Backend.await(() -> true);
    }
}
