/*
 * Tests the path from the messages tab into one conversation and back. A row tap starts
 * ConversationActivity for a result; the test builds that activity from the captured intent,
 * checks the seeded thread, sends a reply, and hands the activity's result back to the navigation
 * activity by hand. It then checks that the badge and list reflect the messages now read. The
 * static helpers are shared with ConversationRulesTest. signedInOnTheMessagesTab logs in and opens
 * the third tab, awaitRows polls until the adapter holds an exact row count, and assertMessage
 * checks which side of a row shows the text.
 */
package com.dralevia.faxi.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private BackendServer server;

    @Before
    public void freshBackend() throws Exception {
        server = Backend.pointAppAtBackend();
    }

    /** A conversation row opens the thread, which is marked read; a sent message joins it and the list. */
    @Test
    public void aConversationIsReadAndAnsweredFromTheMessagesTab() {
        NavigationActivity nav = signedInOnTheMessagesTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        RecyclerView conversations = nav.findViewById(R.id.msg_conversation_list);
        // Row 0 holds the newest conversation, which the tab's seed makes the one with the BOB
        // account.
        MessagesTabTest.tap(conversations.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.msg_conversation_holder));
        ShadowActivity.IntentForResult opened = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(ConversationActivity.class.getName(), opened.intent.getComponent().getClassName());

        // Robolectric only records the started intent, so the test builds the activity itself from
        // that same intent.
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, opened.intent).setup().get();
        RecyclerView thread = conversation.findViewById(R.id.conversation_list);
        awaitRows(thread, 3);
        assertMessage(thread, 0, false, "Hi Alice, I pass Elm Road at 07:10 most mornings. Want a lift?");
        assertMessage(thread, 1, true, "Yes please, from Monday!");
        assertMessage(thread, 2, false, "Great, see you at 07:10.");
        // A thread that already has messages hides the suggestion.
        assertEquals(View.GONE, conversation.findViewById(R.id.msg_suggestion).getVisibility());

        EditText input = conversation.findViewById(R.id.new_message_text);
        input.setText("See you on Monday");
        MessagesTabTest.tap(conversation.findViewById(R.id.new_message_send));
        awaitRows(thread, 4);
        assertMessage(thread, 3, true, "See you on Monday");
        // A successful send clears the input box.
        assertEquals("", input.getText().toString());
        // to_id is a string extra; parsing it gives the id used to check the locally saved
        // message.
        int bob = Integer.parseInt(opened.intent.getStringExtra("to_id"));
        List<Message> saved = UserHelper.getMessageByUserId(bob);
        assertTrue(saved.stream().anyMatch(m -> m.getText().equals("See you on Monday") && m.getToId() == bob));

        conversation.onBackPressed();
        // Gives the back handling 300 ms of main-looper time before the activity is expected to be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(conversation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(conversation).getResultCode());
        // Passes the activity's result to the navigation activity, which is what makes it refresh
        // the badge and the list.
        shadowOf(nav).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(conversation).getResultIntent());
        TextView navBadge = nav.findViewById(R.id.nav_thirdTab_badge);
        // Bob's two messages are read now; Grace's welcome is left.
        Backend.await(() -> "1".contentEquals(navBadge.getText()));
        Backend.await(() -> MessagesTabTest.settled(conversations).getChildCount() == 2);
        // A null badge means the row must show no badge and a normal typeface.
        MessagesTabTest.assertRow(conversations, 0, "bob", "See you on Monday", null);
        MessagesTabTest.assertRow(conversations, 1, "grace", "Welcome to the Kennet Valley car-sharing scheme!", "1");
    }

    static NavigationActivity signedInOnTheMessagesTab(String email, String password) {
        assertNull(Backend.logIn(email, password));
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Waits for the first tab's fragment before tapping the messages tab.
        Backend.await(() -> nav.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);
        MessagesTabTest.tap(nav.findViewById(R.id.nav_thirdTab));
        RecyclerView conversations = nav.findViewById(R.id.msg_conversation_list);
        // Both an adapter with items and laid-out children are needed before a test can look up
        // row view holders.
        Backend.await(() -> conversations.getAdapter() != null && conversations.getAdapter().getItemCount() > 0
                && MessagesTabTest.settled(conversations).getChildCount() > 0);
        return nav;
    }

    static void awaitRows(RecyclerView thread, int rows) {
        try {
            Backend.await(() -> {
                MessagesTabTest.settle(thread);
                // Settles layout on every poll, and also requires laid-out children, so a matching
                // count alone does not pass.
                return thread.getAdapter().getItemCount() == rows && thread.getChildCount() > 0;
            });
        } catch (AssertionError e) {
            // Reports the counts, for example "expected 58 rows, have 50" when the older page
            // never arrived.
            throw new AssertionError("expected " + rows + " rows, have " + thread.getAdapter().getItemCount(), e);
        }
    }

    /** Asserts the row's text on its side: sent messages show on the right, received on the left. */
    static void assertMessage(RecyclerView thread, int position, boolean sent, String text) {
        // Off-screen positions have no view holder, so the row is scrolled in, laid out and
        // awaited before it is read.
        thread.scrollToPosition(position);
        MessagesTabTest.settle(thread);
        Backend.await(() -> thread.findViewHolderForAdapterPosition(position) != null);
        View row = thread.findViewHolderForAdapterPosition(position).itemView;
        TextView shown = row.findViewById(sent ? R.id.msg_sent : R.id.msg_received);
        TextView other = row.findViewById(sent ? R.id.msg_received : R.id.msg_sent);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, other.getVisibility());
        assertEquals(text, shown.getText().toString());
    }
}
