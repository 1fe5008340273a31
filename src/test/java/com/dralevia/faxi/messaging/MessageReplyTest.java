/*
 * Tests the Reply action of a message push. The BOB account sends a message through
 * NetworkController, and the stub server's last mail to the ALICE account yields the link whose
 * selmid is the new message id. Signed in as the ALICE account, the test feeds FcmService a push
 * carrying that link and finds the notification posted under that id. It builds the reply popup
 * from the action's saved intent, checks that an empty send is refused, then sends a text. The
 * reply is checked three ways: the notification is gone, a MSG_ACTION broadcast names the stored
 * message, and the server's conversation list shows it.
 */
package com.dralevia.faxi.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageReplyPopup;
import com.dralevia.faxi.fcm.FcmService;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ConversationsHolder;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.testsupport.Backend;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessageReplyTest {

    /**
     * Replaced before each test by a freshly pointed stub backend.
     */
    private BackendServer server;

    @Before
    public void freshBackend() throws Exception {
        server = Backend.pointAppAtBackend();
    }

    /** The Reply action of a message push opens the popup, which sends, clears the notification and closes. */
    @Test
    public void theReplyActionOfAMessagePushSendsTheAnswer() throws Exception {
        // Signs in as the ALICE account only to read her id, then as the BOB account, who sends.
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        String alice = UserHelper.getUser().getId();
        assertNull(Backend.logIn(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD));
        AtomicReference<JSONObject> sent = new AtomicReference<>();
        // The callback stores the server's JSON response, and an error response fails the test.
        NetworkController.getInstance().sendMessage("Running ten minutes late", alice, callback(sent));
        Backend.await(() -> sent.get() != null);
        // The server pushes the link the sender's app gave, with the new message's id.
        String link = server.lastMail(BackendServer.ALICE_EMAIL);
        // The selmid query parameter of the pushed link must equal the id in the send response,
        // tying the push to the message.
        int mid = Integer.parseInt(Uri.parse(link).getQueryParameter("selmid"));
        assertEquals(sent.get().getInt("id"), mid);

        // Signs back in as the receiver before the push arrives.
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        Map<String, String> push = new HashMap<>();
        push.put("category", "REPLY_TO_MESSAGE_NOTIF");
        push.put("title", "Message from bob");
        push.put("message", "Running ten minutes late");
        push.put("sender", "bob");
        push.put("link", link);
        push.put("custom", "{\"context\":\"message.received\"}");
        // Delivers the push as Firebase would, with the map as its data payload.
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage("faxi", push));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the message id, so the later check for its removal uses
        // the same mid.
        Notification notification = shadowOf(notifications).getNotification(mid);
        assertNotNull(notification);
        Notification.Action reply = notification.actions[0];
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.MessageReply_reply), reply.title.toString());

        // The action's PendingIntent keeps its intent, which starts the popup directly.
        Intent replyIntent = shadowOf(reply.actionIntent).getSavedIntent();
        MessageReplyPopup popup = Robolectric.buildActivity(MessageReplyPopup.class, replyIntent).setup().get();
        MessagesTabTest.tap(popup.findViewById(R.id.messageSend));
        // An empty box only shows a toast; the popup stays open.
        assertEquals(popup.getString(R.string.MessageReply_error_notext), ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isFinishing());

        ((EditText) popup.findViewById(R.id.messageTo)).setText("No problem, I'll wait");
        MessagesTabTest.tap(popup.findViewById(R.id.messageSend));
        // Finishing and removing the notification are both checked right after the tap, with no
        // wait.
        assertTrue(popup.isFinishing());
        assertNull(shadowOf(notifications).getNotification(mid));
        // The sent message is kept locally and announced to the open lists.
        Backend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> FcmService.MSG_ACTION.equals(i.getAction()) && Boolean.TRUE.equals(i.getExtras().get(FcmService.MSG_TYPE))));
        // The await above guarantees a match, so get() finds one.
        Intent announced = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Boolean.TRUE.equals(i.getExtras().get(FcmService.MSG_TYPE))).findFirst().get();
        // MSG_RESULT carries the stored reply's id as a string.
        int replyId = Integer.parseInt(announced.getStringExtra(FcmService.MSG_RESULT));
        assertEquals("No problem, I'll wait", UserHelper.getMessageById(replyId).getText());

        // The server has it as the latest message between Alice and Bob.
        AtomicReference<ConversationsHolder> list = new AtomicReference<>();
        NetworkController.getInstance().loadConversations(new NetworkController.ConversationsListServerCallback() {
            @Override
            public void onSuccessResponse(ConversationsHolder response) {
                list.set(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        }, 0);
        Backend.await(() -> list.get() != null);
        // The first conversation in the server's list is the one with the latest message.
        ConversationsHolder.Conversation withBob = list.get().getConversationList().get(0);
        assertEquals("bob", withBob.getUser_login());
        assertEquals("No problem, I'll wait", withBob.getMessage_text());
    }

    /**
     * Builds a callback that stores a successful JSON response in the given reference and fails
     * the test on error.
     */
    private static NetworkController.JsonServerCallback callback(AtomicReference<JSONObject> into) {
        return new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                into.set(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        };
    }
}
