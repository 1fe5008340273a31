/*
 * Drives the new-message screen end to end against the test backend. Each test signs in on the
 * messages tab, taps the new-message button, builds NewMessageActivity from the intent the tab
 * started for a result, and hands that activity's result intent back to the tab. The helper pick
 * types into the recipient search, waits for exactly one matching suggestion and confirms it with
 * the keyboard's search key, which is how a recipient gets added. One test follows a single
 * recipient straight into their conversation. The other covers refusals, duplicate picks, removing
 * a recipient and sending to several recipients.
 */
package com.dralevia.faxi.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {

    private BackendServer server;

    @Before
    public void freshBackend() throws Exception {
        // Each test points the app at a fresh backend before any screen is built, so sign-in,
        // search and sending below all reach it.
        server = Backend.pointAppAtBackend();
    }

    /** The new-message button, a recipient found by search, a message, and that conversation opens. */
    @Test
    public void aNewMessageToOneRecipientOpensTheirConversation() {
        NavigationActivity nav = ConversationTest.signedInOnTheMessagesTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        MessagesTabTest.tap(nav.findViewById(R.id.msg_new_message_f));
        // The tab starts the compose screen for a result. Keeping this IntentForResult lets the
        // test pass the result back later through receiveResult with the same intent.
        ShadowActivity.IntentForResult started = shadowOf(nav).getNextStartedActivityForResult();
        NewMessageActivity screen = Robolectric.buildActivity(NewMessageActivity.class, started.intent).setup().get();

        pick(screen, "GRA", "grace");
        ((EditText) screen.findViewById(R.id.new_message_text)).setText("Is the car park open on Sunday?");
        MessagesTabTest.tap(screen.findViewById(R.id.new_message_send));
        // Sending completes asynchronously, so the test polls until the screen finishes before it
        // reads the result code and intent.
        Backend.await(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // With a single recipient the result names that recipient and carries their to_id, which
        // the tab then uses to open the conversation.
        assertEquals("grace", result.getStringExtra("name"));

        // The result is delivered by hand, because Robolectric does not pass results between these
        // activities by itself.
        shadowOf(nav).receiveResult(started.intent, Activity.RESULT_OK, result);
        Intent opened = shadowOf(nav).getNextStartedActivityForResult().intent;
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        // The conversation is opened for the same recipient id that the compose screen returned.
        assertEquals(result.getStringExtra("to_id"), opened.getStringExtra("to_id"));
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, opened).setup().get();
        RecyclerView thread = conversation.findViewById(R.id.conversation_list);
        // Waits for two rows, the existing welcome message and then the message just sent, so the
        // row checks don't run against a thread that is still loading.
        ConversationTest.awaitRows(thread, 2);
        ConversationTest.assertMessage(thread, 0, false, "Welcome to the Kennet Valley car-sharing scheme!");
        ConversationTest.assertMessage(thread, 1, true, "Is the car park open on Sunday?");
    }

    /**
     * No recipient and an empty text are refused, a recipient is picked once and can be removed; a
     * message to several recipients reaches each and returns to the refreshed list.
     */
    @Test
    public void recipientsAreCheckedAndEachOneGetsTheMessage() {
        NavigationActivity nav = ConversationTest.signedInOnTheMessagesTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        MessagesTabTest.tap(nav.findViewById(R.id.msg_new_message_f));
        ShadowActivity.IntentForResult started = shadowOf(nav).getNextStartedActivityForResult();
        NewMessageActivity screen = Robolectric.buildActivity(NewMessageActivity.class, started.intent).setup().get();
        EditText text = screen.findViewById(R.id.new_message_text);
        View send = screen.findViewById(R.id.new_message_send);
        ListView chosen = screen.findViewById(R.id.new_message_recipient_list);

        text.setText("Lift share meeting at noon");
        // Tapping send with text but no recipient is refused with a toast, and the screen stays
        // open.
        MessagesTabTest.tap(send);
        assertEquals(screen.getString(R.string.message_add_recipient), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        pick(screen, "bo", "bob");
        // Confirming the same suggestion a second time shows the duplicate toast, and the list
        // still holds one row.
        pick(screen, "bo", "bob");
        assertEquals(screen.getString(R.string.duplicate_reciepent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, chosen.getAdapter().getCount());
        pick(screen, "gr", "grace");
        // Removing the first-picked recipient leaves only the second one, which the next assertion
        // identifies by name.
        MessagesTabTest.tap(rowOf(chosen, 0).findViewById(R.id.remove_recipient));
        assertEquals(1, chosen.getAdapter().getCount());
        assertEquals("grace", ((TextView) rowOf(chosen, 0).findViewById(R.id.recipient_name)).getText().toString());
        pick(screen, "bo", "bob");
        assertEquals(2, chosen.getAdapter().getCount());

        // Clearing the text hides the send button. The toast count taken before the tap and
        // checked after it shows the tap has no effect: no toast and no finish.
        text.setText("");
        assertEquals(View.GONE, send.getVisibility());
        int toasts = ShadowToast.shownToastCount();
        MessagesTabTest.tap(send);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(screen.isFinishing());

        text.setText("Lift share meeting at noon");
        MessagesTabTest.tap(send);
        Backend.await(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        // When there are several recipients the result carries refreshMessages and no to_id, so
        // the tab refreshes its list instead of opening one conversation.
        assertTrue(result.getBooleanExtra("refreshMessages", false));
        assertFalse(result.hasExtra("to_id"));

        shadowOf(nav).receiveResult(started.intent, Activity.RESULT_OK, result);
        RecyclerView conversations = nav.findViewById(R.id.msg_conversation_list);
        // Both conversations now end with the message; Bob's two earlier ones are still unread.
        Backend.await(() -> MessagesTabTest.settled(conversations).getChildCount() == 2 && lastText(conversations, 0).equals(lastText(conversations, 1)));
        // The test does not fix the order of the two conversation rows, so it looks up which
        // position holds the first recipient. The other recipient is at 1 - bobRow; for example,
        // if position 0 is the other recipient, bobRow is 1 and the other is 0.
        int bobRow = "bob".contentEquals(((TextView) conversations.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.msg_user)).getText()) ? 0 : 1;
        MessagesTabTest.assertRow(conversations, bobRow, "bob", "Lift share meeting at noon", "2");
        MessagesTabTest.assertRow(conversations, 1 - bobRow, "grace", "Lift share meeting at noon", "1");
    }

    /**
     * findViewHolderForAdapterPosition gives no holder for a row that is not laid out. This helper
     * is therefore used only inside the wait, after settled has shown both rows.
     */
    private static String lastText(RecyclerView conversations, int position) {
        return ((TextView) conversations.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.msg_text))
                .getText().toString();
    }

    /** Types into the search box, waits for the one suggestion and takes it with the keyboard's search key. */
    private static void pick(NewMessageActivity screen, String typed, String expected) {
        AutoCompleteTextView search = screen.findViewById(R.id.new_message_recipient_search);
        search.setText(typed);
        // Waits until the adapter offers exactly one suggestion and it is the expected one, so the
        // search key below cannot pick a different match.
        Backend.await(() -> search.getAdapter().getCount() == 1
                && expected.equals(search.getAdapter().getItem(0).toString()));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A confirmed pick empties the search box, which leaves it ready for the next recipient.
        assertEquals("", search.getText().toString());
    }

    private static View rowOf(ListView list, int position) {
        // Asks the adapter for a freshly built row with no recycled view, so the test can read and
        // tap a row without the list having been laid out.
        return list.getAdapter().getView(position, null, list);
    }
}
