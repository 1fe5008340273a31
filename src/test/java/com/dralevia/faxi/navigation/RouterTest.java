/*
 * Tests how deep links, app-op links and notification taps are routed. The route helper runs
 * NotificationParser.handleAPPOPAndDeepLinkingNotifications on a VIEW intent. A dynamic proxy of
 * the parser's interface records each callback as its method name followed by its arguments in
 * brackets, so a test compares the whole sequence of calls as plain strings. Other tests build
 * real activities: a notification from FcmService is tapped into NavigationActivity, and an app
 * link passes through DeepLinkingActivity into NavigationActivity and then onboarding. The route
 * depends on whether a user is signed in, so the signed-in tests log in first.
 */
package com.dralevia.faxi.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.dralevia.faxi.digitalWallet.DigitalWalletActivity;
import com.dralevia.faxi.fcm.FcmService;
import com.dralevia.faxi.onboarding.OnboardingV2;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.tickets.TicketsActivity;
import com.dralevia.faxi.utils.NotificationParser;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backendstub.BackendServer;

/** The deep-link and notification router, and DeepLinkingActivity. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    private Context app;

    @Before
    public void pointAtBackend() throws Exception {
        Backend.pointAppAtBackend();
        app = RuntimeEnvironment.getApplication();
    }

    /** Records each call the parser makes on its interface as "method(arg, ...)". */
    private static List<String> route(String link) {
        // Collects the recorded calls in the order the parser makes them.
        List<String> calls = new ArrayList<>();
        NotificationParser parser = new NotificationParser();
        // The proxy stands in for the interface with no hand-written class. Every call is recorded
        // and returns null.
        parser.setNotificationParserInterface((NotificationParser.NotificationParserInterface) Proxy.newProxyInstance(
                NotificationParser.class.getClassLoader(), new Class<?>[]{NotificationParser.NotificationParserInterface.class},
                (proxy, method, args) -> {
                    List<String> shown = new ArrayList<>();
                    for (Object a : args == null ? new Object[0] : args) {
                        // Class arguments are shown by simple name, and Bundles only by their
                        // USER_ID value. Anything else goes through String.valueOf, so null prints
                        // as "null". For example, passing TicketsActivity.class and "USERPROFILE"
                        // gives [TicketsActivity, USERPROFILE].
                        shown.add(a instanceof Class ? ((Class<?>) a).getSimpleName()
                                : a instanceof Bundle ? String.valueOf(((Bundle) a).get("USER_ID")) : String.valueOf(a));
                    }
                    // List.toString supplies the brackets and commas, so a call with no arguments
                    // is recorded as name[].
                    calls.add(method.getName() + shown);
                    return null;
                }));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null link leaves the intent without data, which the parser routes to the initial page,
        // as the last check of the signed-in test shows.
        if (link != null) {
            intent.setData(Uri.parse(link));
        }
        parser.handleAPPOPAndDeepLinkingNotifications(intent, RuntimeEnvironment.getApplication());
        return calls;
    }

    @Test
    public void tappingATopUpNotificationOpensTheWallet() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        FcmService service = Robolectric.setupService(FcmService.class);
        // A top-up-decline message reaches the service, which posts a notification that is read
        // back by the id 410.
        service.onMessageReceived(new RemoteMessage("faxi-server",
                Collections.singletonMap("category", "TOP_UP_DECLINE_NOTIF")));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(410);
        // The saved intent behind the notification's content PendingIntent is what a tap delivers.
        // Building NavigationActivity with it replays the tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Records a class name for each explicit launch and the action for each implicit one, so a
        // failure message lists everything that started.
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent() == null ? String.valueOf(i.getAction()) : i.getComponent().getClassName());
        }
        assertTrue(String.valueOf(started), started.contains(DigitalWalletActivity.class.getName()));
        // Opening the wallet from the tap also leaves the account tab showing behind it.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("USERPROFILE").isVisible());
    }

    @Test
    public void anAppLinkGoesThroughDeepLinkingActivityToOnboardingWithItsFastcode() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/@KVH123"));
        DeepLinkingActivity trampoline = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();
        // DeepLinkingActivity forwards the unchanged link data to NavigationActivity and finishes
        // itself.
        Intent handed = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), handed.getComponent().getClassName());
        assertEquals("https://service.example/@KVH123", handed.getDataString());
        assertTrue(trampoline.isFinishing());

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, handed).setup().get();
        // No user is signed in here, so NavigationActivity passes the code after "/@" to
        // onboarding as FASTCODE.
        Intent onboarding = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingV2.class.getName(), onboarding.getComponent().getClassName());
        assertEquals("KVH123", onboarding.getStringExtra("FASTCODE"));
    }

    @Test
    public void appopsOfASignedInUserGoToTheirScreens() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        // Each case pairs a link with the expected second call. A null marks links whose
        // parameters are incomplete, such as an empty name or tid or a uid with no value, after
        // which only the first call is made.
        String[][] cases = {
                {"appop=pnrreminder", "onStartActivityAndReplaceFragment[TicketsActivity, USERPROFILE]"},
                {"appop=openWallet", "onStartActivityAndReplaceFragment[DigitalWalletActivity, USERPROFILE]"},
                {"appop=whreminder", "onStartWorkingHours[]"},
                {"appop=openCarpoolStatus", "onReplaceFragment[CARPOOLSCHEDULE]"},
                {"appop=stillCommuting", "onStillCommuting[]"},
                {"appop=ticket", "onStartCarparkTicketErrorDialog[]"},
                {"appop=qrCodeNotification", "onQrCode[]"},
                {"appop=openConversation&name=Bob Jones&to_id=2", "onStartConversationActivity[Bob Jones, 2]"},
                {"appop=openConversation&name=&to_id=2", null},
                {"appop=newPassengerInJourney&uid=21&jid=5&tid=9", "onNewPassengerJoined[21, 5, 9]"},
                {"appop=newPassengerInJourney&uid=21&jid=5&tid=", null},
                {"appop=newPassengerToApproveInJourney&uid=21&jid=5&tid=9", "onNewPassengerToApprove[21, 5, 9]"},
                {"appop=approvedToJoinJourney&uid=21&jid=5", "onApprovedToJoin[21, 5]"},
                {"appop=declineToJoinJourney&uid=21&jid=5", "onDeclined[21, 5]"},
                {"appop=removedFromJourney&uid=21&jid=5", "onPassengerRemoved[21, 5]"},
                {"appop=userAbortedJourney&uid=21&jid=5&tid=9&openJourney=true&isDriver=false",
                        "onUserAbortJourney[21, 5, 9, true, true]"},
                {"appop=userAbortedJourney&uid=21&jid=5&tid=9&openJourney&isDriver", "onUserAbortJourney[21, 5, 9, true, true]"},
                {"appop=removedFromJourney&uid&jid=5", null},
                {"https://service.example/map.php?appop=waiting&msuid=44", "onReplaceFragmentWithBundle[DISCOVERYMAP, 44]"},
                {"https://service.example/news.php?appop=read", "onOpenInitialPage[]"},
        };
        for (String[] c : cases) {
            List<String> calls = route(c[0]);
            // For a signed-in user, every app-op link first asks for the user's organisation
            // details.
            assertEquals(c[0], "onGetUserInOrganizationDetails[]", calls.get(0));
            // The news.php case makes one extra call, the web view call checked after the loop, so
            // it is subtracted. That link makes 3 calls, and 3 minus 1 gives the expected 2.
            assertEquals(c[0], c[1] == null ? 1 : 2, calls.size() - (c[0].contains("news.php") ? 1 : 0));
            if (c[1] != null) {
                assertEquals(c[0], c[1], calls.get(1));
            }
        }
        // An unknown appop opens the initial page and the link in the web view.
        assertEquals("onStartFaxiWebViewActivity[https://service.example/news.php?appop=read]",
                route("https://service.example/news.php?appop=read").get(2));

        // Deep links of a signed-in user.
        assertEquals(Arrays.asList("onOpenInitialPage[]"), route("https://service.example/login.php?resetpwd=abc"));
        // Deep links of a signed-in user record a single call with no organisation-details call.
        // /@code goes to find-community, and message.php opens the messages tab whatever its
        // selmid is.
        assertEquals(Arrays.asList("onStartFindCommunityActivity[KVH123]"), route("https://service.example/@KVH123"));
        assertEquals(Arrays.asList("onReplaceFragment[MESSAGES]"), route("https://service.example/message.php?selmid=999"));
        assertEquals(Arrays.asList("onReplaceFragment[MESSAGES]"), route("https://service.example/message.php"));
        assertEquals(Arrays.asList("onReplaceFragment[MESSAGES]"), route("https://service.example/message.php?selmid=new"));
        assertEquals(Arrays.asList("onReplaceFragment[USERPROFILE]"),
                route("https://service.example/settings.php?from=message.php"));
        // An intent without data opens the initial page.
        assertEquals(Arrays.asList("onOpenInitialPage[]"), route(null));
    }

    @Test
    public void linksWithoutAUserLeadToOnboarding() {
        // No one signs in in this test, so links lead to onboarding callbacks. In
        // onStartOnBoarding's five arguments, the reset token is second, the activation code third
        // and the fastcode fourth.
        assertEquals(Arrays.asList("onStartOnBoardingFromNotification[emailVerified]"), route("appop=emailVerified"));
        assertEquals(Arrays.asList("onStartOnBoarding[null, null, null, null, null]"), route("appop=openWallet"));
        assertEquals(Arrays.asList("onStartOnBoarding[null, tok42, null, null, null]"),
                route("https://service.example/login.php?resetpwd=tok42"));
        assertEquals(Arrays.asList("onStartOnBoarding[null, tok42, null, null, null]"),
                route("https://service.example/login.php?resetpwd=tok42&app"));
        assertEquals(Arrays.asList("onStartOnBoarding[null, null, null, KVH123, null]"),
                route("https://service.example/register.php?fastcode=KVH123"));
        // The fastcode of the register link is kept for the activation link that follows.
        assertEquals(Arrays.asList("onStartOnBoarding[null, null, act7, KVH123, null]"),
                route("https://service.example/activate.php?code=act7"));
        // A second activation link no longer carries the fastcode that was kept for the first.
        assertEquals(Arrays.asList("onStartOnBoarding[null, null, act8, null, null]"),
                route("https://service.example/activate.php?code=act8"));
        // Without a user, a messages link only opens the initial page.
        assertEquals(Arrays.asList("onOpenInitialPage[]"), route("https://service.example/message.php?selmid=1"));
    }
}
