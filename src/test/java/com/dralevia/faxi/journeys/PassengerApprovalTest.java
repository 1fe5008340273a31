/*
 * Runs the driver approval flow end to end against the backend. The driver account first starts a
 * journey to get its server jid. The passenger account then asks to join through
 * NetworkController, which yields the passenger's transid. The driver's screen is reopened, and an
 * FCM push built by askToJoin raises the approval dialog; after each answer, passengerState reads
 * the driver's history until it shows "N", "Y" and finally "R". Each step checks the driver's
 * passenger list twice: once in the RecyclerView and once in UserHelper's running journey.
 */
package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.fcm.FcmService;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.ActiveJourneyClass;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/** The driver declines a passenger who asked to join, approves them when they ask again, then removes them. */
@RunWith(RobolectricTestRunner.class)
public class PassengerApprovalTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final JourneyScreen.TrackingService tracking = new JourneyScreen.TrackingService();

    @Test
    public void theDriverDeclinesApprovesAndRemovesAPassenger() throws Exception {
        // The first screen exists only to create the driver journey and its server jid, and it is
        // finished so that later opens start fresh.
        JourneyScreen first = JourneyScreen.open(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        ActiveJourney drive = first.startJourney(0);
        int jid = JourneyScreen.serverJid(drive);
        first.activity.finish();

        // Alice's phone asks to join Bob's journey (as DiscoveringPeopleView does after a tap).
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        String alice = UserHelper.getUser().getId();
        // The driver's proximity data is built from his journey. The sixth-from-last slot gets
        // false, where ProximityPickupTest passes the driver's getAutoAccept(), and the
        // contribution is 0.0.
        ProximityObject bob = new ProximityObject(Integer.parseInt(drive.getDriverId()), drive.getOid(), true,
                drive.getTag(), false, drive.getPin(), 0.0);
        // The Volley callback fills whichever reference applies, and the await below waits until
        // one of them is set.
        AtomicReference<ActiveJourneyClass> joined = new AtomicReference<>();
        AtomicReference<VolleyError> failed = new AtomicReference<>();
        NetworkController.getInstance().createJourneyForPassenger(bob, "0", true, new NetworkController.TraxCallback() {
            @Override
            public void onSuccessResponse(ActiveJourneyClass journey) {
                joined.set(journey);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                failed.set(error);
            }
        }, 0);
        Backend.await(() -> joined.get() != null || failed.get() != null);
        assertNull(failed.get());
        // This is the passenger's trax id, which the push payload carries as "tid".
        int tid = joined.get().getActiveJourney().getTransid();

        // Bob's phone again: his journey resumes with its tracking service; the push arrives.
        UserHelper.saveActiveJourney(drive);
        JourneyScreen driver = JourneyScreen.open(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        tracking.createRunning(null);
        RecyclerView passengers = driver.view(R.id.journey_recycler_passengers);
        // Bob first declines her request (PUT .../decline): she stays out of his journey.
        askToJoin(alice, jid, tid);
        // "N" in the history is the server's record of the decline, and both of the driver's lists
        // must remain empty.
        JourneyScreen.clickInLatestDialog(app.getString(R.string.Decline));
        Backend.await(() -> "N".equals(passengerState(jid)));
        assertEquals(0, passengers.getAdapter().getItemCount());
        assertEquals(0, UserHelper.getRunningJourney().getPassengers().size());

        // She asks again and he accepts.
        askToJoin(alice, jid, tid);
        JourneyScreen.clickInLatestDialog(app.getString(R.string.Accept));

        // After Accept, the row appears in the adapter once the server answers, and the history
        // shows "Y".
        Backend.await(() -> passengers.getAdapter().getItemCount() == 1);
        assertEquals("Y", passengerState(jid));
        assertEquals(1, UserHelper.getRunningJourney().getPassengers().size());

        // Bob comes back to the app: her row is built again from his stored journey, and he removes her.
        driver.activity.finish();
        RecyclerView again = JourneyScreen.open(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD)
                .view(R.id.journey_recycler_passengers);
        Backend.await(() -> again.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no child rows until it is measured and laid out, so without these
        // two calls getChildAt(0) would be null. The 1080×400 size only has to fit one row.
        again.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        again.layout(0, 0, 1080, 400);
        again.getChildAt(0).findViewById(R.id.passenger_remove).performClick();
        Backend.await(() -> again.getAdapter().getItemCount() == 0);
        // After the removal, the server records "R" and both lists are empty again.
        assertEquals("R", passengerState(jid));
        assertEquals(0, UserHelper.getRunningJourney().getPassengers().size());
    }

    /** The push the stand-in sends the driver when a passenger asks to join. */
    private static void askToJoin(String uid, int jid, int tid) throws Exception {
        // The FCM data map carries a category and a "custom" JSON string in which jid and tid are
        // sent as strings. For example, jid 7 and tid 12 become "7" and "12".
        Map<String, String> data = new HashMap<>();
        data.put("category", "NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF");
        data.put("custom", new JSONObject().put("uid", uid).put("jid", String.valueOf(jid))
                .put("tid", String.valueOf(tid)).put("text", "Alice wants to join").toString());
        // Builds and creates FcmService through Robolectric and delivers the message directly,
        // then idles the main looper so that the dialog it raises is showing before the caller
        // clicks.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage("fcm", data));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** passenger_accepted of the only passenger of the journey, as the driver's history shows it. */
    private static String passengerState(int jid) {
        try {
            // Fetches up to 50 history entries of the current user at offset 0 and returns the
            // first passenger's passenger_accepted for the entry whose id_journey equals jid, or
            // null when no entry matches.
            JSONArray history = JourneyScreen.get("/api/user/" + UserHelper.getUser().getId()
                    + "/journey/history?count=50&offset=0&oid=0").getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                if (history.getJSONObject(i).getInt("id_journey") == jid) {
                    return history.getJSONObject(i).getJSONArray("passengers").getJSONObject(0).getString("passenger_accepted");
                }
            }
            return null;
        } catch (org.json.JSONException e) {
            // A malformed response fails the test as an AssertionError instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
