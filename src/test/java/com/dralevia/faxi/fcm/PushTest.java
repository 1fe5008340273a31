/*
 * Feeds FcmService hand-built push payloads and checks every visible effect. These are the
 * notifications posted to the NotificationManager, the intents saved in their tap and action
 * PendingIntents, local and global broadcasts, and the messages and journeys stored through
 * UserHelper. setUp registers one local receiver for every action the service is expected to send
 * and collects the intents in arrival order into local, which lastLocal searches newest first. The
 * aborted, removed and carpark-ticket cases first save a journey with the journey helper, because
 * those pushes are checked against the stored journey their jid names.
 */
package com.dralevia.faxi.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageReplyPopup;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.onboarding.OnboardingV2;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backendstub.BackendServer;

/** Each push category FcmService handles, delivered as the push service would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private FcmService service;
    private NotificationManager notifications;
    /**
     * Every local broadcast the receiver has seen, oldest first; tests clear it before a step that
     * must send nothing.
     */
    private final List<Intent> local = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Backend.pointAppAtBackend();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.setupService(FcmService.class);
        // The filter must list each action up front, because a local receiver only gets intents
        // whose action matches.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"TICKET_INTENT", OnboardingV2.UPDATE_UI,
                FcmService.NEW_PASSENGER_IN_JOURNEY_NOTIF, FcmService.NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF,
                FcmService.APPROVED_TO_JOIN_JOURNEY_NOTIF, FcmService.DECLINED_TO_JOIN_JOURNEY_NOTIF,
                FcmService.DRIVER_ABORTED_JOURNEY_NOTIF, FcmService.PASSENGER_REMOVED_FROM_JOURNEY_NOTIF,
                "UPDATE_NOTIFICATION_STATE_DEFAULT"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, filter);
    }

    /**
     * Builds the data map a push carries: category and custom are left out when null, and pairs
     * alternates keys and values, so an odd count fails on the last pairs[i + 1]. Idling the main
     * looper afterwards runs any work the service posted before the test asserts.
     */
    private void push(String category, String custom, String... pairs) {
        Map<String, String> data = new HashMap<>();
        if (category != null) {
            data.put("category", category);
        }
        if (custom != null) {
            data.put("custom", custom);
        }
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage("faxi-server", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * String.valueOf turns a missing text into the string "null" rather than null.
     */
    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String title(Notification n) {
        CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        return t == null ? null : t.toString();
    }

    /**
     * The intent the notification's content PendingIntent would send on tap.
     */
    private static Intent tapped(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Walks local from the end so the latest broadcast with that action wins; returns null when
     * none was sent.
     */
    private Intent lastLocal(String action) {
        for (int i = local.size() - 1; i >= 0; i--) {
            if (action.equals(local.get(i).getAction())) {
                return local.get(i);
            }
        }
        return null;
    }

    @Test
    public void aMessagePushIsSavedBroadcastAndNotifiedWithAReplyAction() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));

        // The notification takes its id from selmid, its tap and reply intents from seluid and oid
        // in the link, and its title from sender even though title is sent empty.
        push("REPLY_TO_MESSAGE_NOTIF", "{\"context\":\"message.received\"}",
                "message", "See you at eight", "sender", "Bob Jones", "title", "",
                "link", "https://service.example/message.php?seluid=2&selmid=77&oid=1");

        Notification n = shadowOf(notifications).getNotification(77);
        assertNotNull(n);
        assertEquals("Bob Jones", title(n));
        assertEquals("See you at eight", text(n));
        assertEquals("appop=openConversation&name=Bob Jones&to_id=2", tapped(n).getDataString());
        assertEquals(1, n.actions.length);
        assertEquals(app.getString(R.string.MessageReply_reply), n.actions[0].title.toString());
        Intent reply = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(MessageReplyPopup.class.getName(), reply.getComponent().getClassName());
        assertEquals("2", reply.getStringExtra("touid"));
        assertEquals("1", reply.getStringExtra("oid"));

        // The message is also stored under its id, from the sender to the signed-in user.
        Message saved = UserHelper.getMessageById(77);
        assertEquals("See you at eight", saved.getText());
        assertEquals(2, saved.getFromId());
        assertEquals(Integer.parseInt(UserHelper.getUser().getId()), saved.getToId());
        // The global broadcast, read from the application shadow rather than the local receiver,
        // announces the stored message's id.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(FcmService.MSG_ACTION, broadcast.getAction());
        assertEquals("77", broadcast.getStringExtra(FcmService.MSG_RESULT));
    }

    @Test
    public void aMessageLinkWithoutSelmidOrAPushWithoutCategoryIsAPlainNotification() {
        // Counting from the existing total limits the check to the notifications these three
        // pushes add.
        int before = shadowOf(notifications).getAllNotifications().size();
        push("REPLY_TO_MESSAGE_NOTIF", "{\"context\":\"message.received\"}",
                "message", "Hello", "sender", "Bob Jones", "link", "https://service.example/message.php");
        push(null, "{\"context\":\"message.received\"}",
                "message", "Welcome", "link", "https://service.example/news.php");
        // A context other than message.received is dropped.
        push(null, "{\"context\":\"other\"}", "message", "Ignored", "link", "https://service.example/x");

        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Two of the three pushes notify: the link without selmid and the push without a category.
        assertEquals(before + 2, all.size());
        boolean plain = false;
        for (Notification n : all) {
            if ("Welcome".equals(text(n))) {
                plain = true;
                assertEquals("User name not available", title(n));
                assertEquals("https://service.example/news.php", tapped(n).getDataString());
                assertEquals(NavigationActivity.class.getName(), tapped(n).getComponent().getClassName());
            } else if ("Hello".equals(text(n))) {
                // Without selmid, the message gets no reply action.
                assertNull(n.actions);
            }
        }
        assertTrue(plain);
        // None of these pushes sends the global message broadcast; no user is signed in during
        // this test.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void driverAndPassengerPushesBroadcastAndOpenTheirAppop() {
        // The approve and decline appops carry no tid, while the two new-passenger cases do.
        String[][] cases = {
                {FcmService.NEW_PASSENGER_IN_JOURNEY_NOTIF, "appop=newPassengerInJourney&uid=21&jid=5&tid=9"},
                {FcmService.NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF,
                        "appop=newPassengerToApproveInJourney&uid=21&jid=5&tid=9"},
                {FcmService.APPROVED_TO_JOIN_JOURNEY_NOTIF, "appop=approvedToJoinJourney&uid=21&jid=5"},
                {FcmService.DECLINED_TO_JOIN_JOURNEY_NOTIF, "appop=declineToJoinJourney&uid=21&jid=5"},
        };
        for (String[] c : cases) {
            // Every case uses uid 21, so each push replaces the previous one under notification id
            // 21, and the title matches SENDER.
            push(c[0], "{\"uid\":\"21\",\"jid\":\"5\",\"tid\":\"9\",\"text\":\"Bob\\\\nwaits\",\"SENDER\":\"Bob\"}");

            Notification n = shadowOf(notifications).getNotification(21);
            assertEquals(c[1], tapped(n).getDataString());
            assertEquals("Bob", title(n));
            // Each broadcast carries uid, jid and tid copied from the custom JSON.
            Intent broadcast = lastLocal(c[0]);
            assertEquals("21", broadcast.getStringExtra("uid"));
            assertEquals("5", broadcast.getStringExtra("jid"));
            assertEquals("9", broadcast.getStringExtra("tid"));
        }
        // uid and jid are required: without them nothing is shown.
        local.clear();
        // local was cleared just above, so an empty list proves that this push sent no broadcast.
        push(FcmService.NEW_PASSENGER_IN_JOURNEY_NOTIF, "{\"uid\":\"22\"}");
        assertNull(shadowOf(notifications).getNotification(22));
        assertTrue(local.isEmpty());
    }

    @Test
    public void abortedAndRemovedPushesActOnTheRunningJourneyOnly() {
        // A passenger journey with jid 5 is the only stored running journey.
        ActiveJourney passengerTrip = journey(5, 500, false);
        UserHelper.saveActiveJourney(passengerTrip);

        // jid 6 matches no stored journey, so the removal is dropped without a notification.
        push(FcmService.PASSENGER_REMOVED_FROM_JOURNEY_NOTIF, "{\"uid\":\"30\",\"jid\":\"6\",\"text\":\"x\"}");
        assertNull(shadowOf(notifications).getNotification(30));

        push(FcmService.DRIVER_ABORTED_JOURNEY_NOTIF,
                "{\"uid\":\"31\",\"jid\":\"5\",\"tid\":\"9\",\"title\":\"Bob\",\"text\":\"Trip cancelled\"}");
        Notification n = shadowOf(notifications).getNotification(31);
        assertEquals("Trip cancelled", text(n));
        // The tap opens the journey with isDriver=false, matching the stored trip, which is a
        // passenger's.
        assertTrue(tapped(n).getDataString().startsWith("appop=userAbortedJourney&uid=31&jid=5&tid=9"));
        assertTrue(tapped(n).getDataString().endsWith("&openJourney=true&isDriver=false"));
        // getBooleanExtra defaults to true here, so the check fails if the extra is missing as
        // well as if it is true.
        assertFalse(lastLocal(FcmService.DRIVER_ABORTED_JOURNEY_NOTIF).getBooleanExtra("isDriver", true));
        assertNotNull(lastLocal("UPDATE_NOTIFICATION_STATE_DEFAULT"));
        // The stored journey is updated too: its driver is no longer marked accepted.
        assertFalse(UserHelper.getActiveJourneyFromJid(5).getDriverAccepted());
    }

    @Test
    public void aCarparkTicketIsShownOncePerJourney() {
        // A driver's journey with jid 7 and type 2; that type comes back as journey_type in the
        // ticket intent.
        ActiveJourney trip = journey(7, 700, true);
        trip.setType(2);
        UserHelper.saveActiveJourney(trip);

        String custom = "{\"jid\":7,\"ocps_name\":\"North\",\"passphrase\":\"PASS1\",\"id_ocp\":\"3\",\"ts\":\"1700\"}";
        push("CARPARK_TICKET_NOTIF", custom);

        // Ticket notifications use the fixed id 410.
        Notification n = shadowOf(notifications).getNotification(410);
        assertEquals(app.getString(R.string.validated_journey_title), title(n));
        assertEquals(app.getString(R.string.journey_verified_notification), text(n));
        Intent open = tapped(n);
        assertEquals("TICKET_INTENT", open.getAction());
        assertEquals("PASS1", open.getStringExtra("passphrase"));
        assertEquals("3", open.getStringExtra("ocpid"));
        assertEquals("2", open.getStringExtra("journey_type"));
        assertEquals(app.getString(R.string.cpt_ticket), open.getStringExtra("name"));
        Intent ticket = lastLocal("TICKET_INTENT");
        assertEquals("North", ticket.getStringExtra("ocps_name"));
        // The journey is marked as having shown its ticket, and that flag is what blocks the
        // repeat below.
        assertTrue(UserHelper.getActiveJourneyFromJid(7).getTicketShown());

        // Clearing the notifications and the collected broadcasts first means any trace after the
        // second push is new.
        notifications.cancelAll();
        local.clear();
        push("CARPARK_TICKET_NOTIF", custom);
        assertNull(shadowOf(notifications).getNotification(410));
        assertTrue(local.isEmpty());
    }

    @Test
    public void serviceNoticesUseTheirFixedIdsAndDefaults() {
        // The literal text "null" is treated as missing and replaced by the default car-park-full
        // string.
        push("CARPARK_FULL_NOTIF", "{\"text\":\"null\",\"title\":\"Car park\"}");
        Notification full = shadowOf(notifications).getNotification(411);
        assertEquals(app.getString(R.string.Carpark_full), text(full));
        assertEquals("Car park", title(full));

        push("TOP_UP_DECLINE_NOTIF", "{\"title\":\"Wallet\"}");
        // The top-up notice reuses id 410, and the e-mail notice below reuses 411, replacing the
        // car-park one.
        Notification topUp = shadowOf(notifications).getNotification(410);
        assertEquals(app.getString(R.string.no_money_for_carpooling), text(topUp));
        assertEquals("appop=openWallet", tapped(topUp).getDataString());

        push("VERIFICATION_EMAIL", "{\"text\":\"Your e-mail is verified\"}");
        Notification verified = shadowOf(notifications).getNotification(411);
        assertEquals("Your e-mail is verified", text(verified));
        assertEquals("appop=emailVerified", tapped(verified).getDataString());
        // Besides notifying, the e-mail notice tells the onboarding screen to refresh through its
        // UPDATE_UI broadcast.
        assertNotNull(lastLocal(OnboardingV2.UPDATE_UI));

        // A tracking type of 2 sets tracking value 5; an empty payload falls back to type 1 with
        // value 100.
        push("CONFIGURE_GPS_NOTIF", "{\"GPS_TRACKING_TYPE\":2}");
        assertEquals(2, ConfigurationUtils.getGPSTrackingType(app));
        assertEquals(5, ConfigurationUtils.getGPSTrackingValue(app));
        push("CONFIGURE_GPS_NOTIF", "{}");
        assertEquals(1, ConfigurationUtils.getGPSTrackingType(app));
        assertEquals(100, ConfigurationUtils.getGPSTrackingValue(app));
    }

    /**
     * Builds a running, unfinished journey with oid 1 and tag "t" plus traxid, stamped now with an
     * arrival estimated one hour (3,600,000 ms) later.
     */
    static ActiveJourney journey(int jid, int traxid, boolean driver) {
        ActiveJourney j = new ActiveJourney();
        j.setJid(jid);
        j.setTraxid(traxid);
        j.setOid(1);
        j.setTag("t" + traxid);
        j.setToWork(true);
        j.setDriver(driver);
        j.setPin("0000");
        j.setEnded(false);
        j.setJourneyDestination(false);
        j.setJourneyDestinationDelivered(false);
        j.setJourneyTerminate(false);
        j.setTs(System.currentTimeMillis());
        j.setEstimatedArrival(System.currentTimeMillis() + 3_600_000L);
        return j;
    }
}
