/*
 * Tests the conversation screen's rules on a fresh stub backend: a long thread is paged 50 rows at
 * a time, and older messages are loaded above when the user scrolls to the top. A second test
 * checks that an empty thread offers a suggestion, which a tap puts in the input box and which
 * goes away once a message is sent. Both tests reuse the sign-in, row and tap helpers of
 * ConversationTest and MessagesTabTest. open builds ConversationActivity with "name" and a string
 * "to_id" extra, and recipient finds a user in the locally stored recipient list by login.
 */
package com.dralevia.faxi.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationRulesTest {

    /**
     * Replaced before each test by a freshly pointed stub backend.
     */
    private BackendServer server;

    @Before
    public void freshBackend() throws Exception {
        server = Backend.pointAppAtBackend();
    }

    /** The thread comes 50 at a time, newest first; scrolling up puts the older page above. */
    @Test
    public void aLongThreadIsPagedByCountWithOlderMessagesAbove() {
        // Adds 55 notes to the 3 seeded messages. The first page holds the newest 50, Note 6 to
        // Note 55 at positions 0 to 49. The older page holds 8 rows: the 3 seed messages at 0 to 2
        // and Note 1 to Note 5 at 3 to 7, which pushes Note 6 to position 8 and gives 58 rows in
        // all.
        for (int i = 1; i <= 55; i++) {
            server.sendMessage(BackendServer.BOB_EMAIL, BackendServer.ALICE_EMAIL, "Note " + i);
        }
        ConversationTest.signedInOnTheMessagesTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        Recipient bob = recipient("bob");

        ConversationActivity conversation = open(bob.getLogin(), bob.getId());
        RecyclerView thread = conversation.findViewById(R.id.conversation_list);
        ConversationTest.awaitRows(thread, 50);
        ConversationTest.assertMessage(thread, 49, false, "Note 55");
        ConversationTest.assertMessage(thread, 0, false, "Note 6");

        // A drag upwards to the top of the thread asks for the older page.
        thread.scrollToPosition(30);
        MessagesTabTest.settle(thread);
        // A 5000 px upward scroll overshoots any top, which is what triggers the load of the older
        // page.
        thread.scrollBy(0, -5000);
        ConversationTest.awaitRows(thread, 58);
        ConversationTest.assertMessage(thread, 0, false, "Hi Alice, I pass Elm Road at 07:10 most mornings. Want a lift?");
        ConversationTest.assertMessage(thread, 1, true, "Yes please, from Monday!");
        ConversationTest.assertMessage(thread, 7, false, "Note 5");
        ConversationTest.assertMessage(thread, 8, false, "Note 6");
    }

    /** An empty conversation offers the suggestion, which a tap puts in the box and sending removes. */
    @Test
    public void anEmptyConversationOffersTheSuggestionUntilSomethingIsSent() {
        // Signs in as the CAROL account only to read her user id before signing in as the ALICE
        // account; logIn is expected to return null.
        assertNull(Backend.logIn(BackendServer.CAROL_EMAIL, BackendServer.CAROL_PASSWORD));
        int carol = Integer.parseInt(UserHelper.getUser().getId());
        ConversationTest.signedInOnTheMessagesTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);

        ConversationActivity conversation = open("carol", carol);
        RecyclerView thread = conversation.findViewById(R.id.conversation_list);
        TextView suggestion = conversation.findViewById(R.id.msg_suggestion);
        Backend.await(() -> suggestion.getVisibility() == View.VISIBLE);
        // The suggestion shows only while the thread has no rows.
        assertEquals(0, thread.getAdapter().getItemCount());
        assertEquals(conversation.getString(R.string.msg_suggestion_to_carpool), suggestion.getText().toString());

        EditText input = conversation.findViewById(R.id.new_message_text);
        MessagesTabTest.tap(suggestion);
        // A tap copies the suggestion into the input and hides it.
        assertEquals(suggestion.getText().toString(), input.getText().toString());
        assertEquals(View.GONE, suggestion.getVisibility());
        input.setText("");
        // Clearing the input brings the suggestion back, so visibility follows the empty input
        // while the thread is still empty.
        assertEquals(View.VISIBLE, suggestion.getVisibility());

        MessagesTabTest.tap(suggestion);
        MessagesTabTest.tap(conversation.findViewById(R.id.new_message_send));
        ConversationTest.awaitRows(thread, 1);
        ConversationTest.assertMessage(thread, 0, true, conversation.getString(R.string.msg_suggestion_to_carpool));
        // Once the thread has a row, the suggestion stays hidden even though sending cleared the
        // input.
        assertEquals(View.GONE, suggestion.getVisibility());
    }

    private static ConversationActivity open(String name, int uid) {
        // The user id goes in as a string extra, as the tab's own intent carries it.
        Intent intent = new Intent().putExtra("name", name).putExtra("to_id", String.valueOf(uid));
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    private static Recipient recipient(String login) {
        for (Recipient r : UserHelper.getRecipientList()) {
            if (r.getLogin().equals(login)) {
                return r;
            }
        }
        // Fails the test with the missing login named, rather than returning null.
        throw new AssertionError("no recipient " + login);
    }
}
