package com.dralevia.faxi.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralevia.faxi.R;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {

    private static final Map<View, Long> LAST_TAPS = new WeakHashMap<>();

    private BackendServer server;

    @Before
    public void freshBackend() throws Exception {
        server = Backend.pointAppAtBackend();
    }

    /** From the start, the badge counts unread messages and the tab lists conversations newest first. */
    @Test
    public void theMessagesTabListsConversationsAndTheBadgeCountsUnread() throws Exception {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        TextView navBadge = activity.findViewById(R.id.nav_thirdTab_badge);
        // Seed: Bob sent Alice two unread messages, Grace one.
        Backend.await(() -> navBadge.getVisibility() == View.VISIBLE);
        assertEquals("3", navBadge.getText().toString());

        tap(activity.findViewById(R.id.nav_thirdTab));
        RecyclerView list = activity.findViewById(R.id.msg_conversation_list);
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && settled(list).getChildCount() == 2);
        assertRow(list, 0, "bob", "Great, see you at 07:10.", "2");
        assertRow(list, 1, "grace", "Welcome to the Kennet Valley car-sharing scheme!", "1");

        // A pull while a load is still on its way is dropped by MessageRepository: let the tab's
        // first loads land before pulling.
        long quiet = System.currentTimeMillis() + 500;
        Backend.await(() -> System.currentTimeMillis() > quiet);
        // A new message from Grace: a pull to refresh moves her conversation to the top.
        server.sendMessage(BackendServer.ADMIN_EMAIL, BackendServer.ALICE_EMAIL, "Car park closed on Friday");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.msg_swipe_to_refresh);
        swipe.setRefreshing(true);
        refreshListenerOf(swipe).onRefresh();
        Backend.await(() -> !swipe.isRefreshing() && "4".contentEquals(navBadge.getText()));
        Backend.await(() -> settled(list).getChildCount() == 2);
        assertRow(list, 0, "grace", "Car park closed on Friday", "2");
        assertRow(list, 1, "bob", "Great, see you at 07:10.", "2");
    }

    static void assertRow(RecyclerView list, int position, String name, String text, String badge) {
        settle(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        TextView nameView = row.findViewById(R.id.msg_user);
        TextView badgeView = row.findViewById(R.id.msg_badge);
        assertEquals(name, nameView.getText().toString());
        assertEquals(text, ((TextView) row.findViewById(R.id.msg_text)).getText().toString());
        if (badge == null) {
            assertEquals(View.GONE, badgeView.getVisibility());
            assertEquals(Typeface.NORMAL, nameView.getTypeface() == null ? Typeface.NORMAL : nameView.getTypeface().getStyle());
        } else {
            assertEquals(View.VISIBLE, badgeView.getVisibility());
            assertEquals(badge, badgeView.getText().toString());
            assertEquals(Typeface.BOLD, nameView.getTypeface().getStyle());
        }
    }

    /**
     * A tap as a person makes it: the app's click listeners drop a tap that comes within half a
     * second (of the real clock) of the last one on the same view.
     */
    static void tap(View view) {
        Long last = LAST_TAPS.get(view);
        long wait = last == null ? 0 : last + 600 - System.nanoTime() / 1_000_000;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        view.performClick();
        LAST_TAPS.put(view, System.nanoTime() / 1_000_000);
    }

    static RecyclerView settled(RecyclerView list) {
        settle(list);
        return list;
    }

    /** Lets the main looper run frames until the list has laid out what its adapter holds. */
    static void settle(RecyclerView list) {
        for (int frame = 0; frame < 50 && (list.isLayoutRequested() || list.hasPendingAdapterUpdates()); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static SwipeRefreshLayout.OnRefreshListener refreshListenerOf(SwipeRefreshLayout swipe) throws Exception {
        // What a pull gesture calls; the layout keeps it in a private field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
    }
}
