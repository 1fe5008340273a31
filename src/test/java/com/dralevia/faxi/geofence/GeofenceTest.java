/*
 * Covers the end of a journey by geofence and the sheet that confirms it. The first test starts a
 * journey, then feeds the geofence intent service an entry event built for that journey's stored
 * fence. It then checks that the running journey is cleared locally, that the validated sheet
 * shows the no-ticket message, and that the server reports the journey as ENDED. The second test
 * checks that the sheet shows or hides its ticket rows according to the extras of each intent it
 * is shown with.
 */
package com.dralevia.faxi.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.journeys.helpers.JourneyValidatedBottomSheet;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.FaxiGeofence;
import com.dralevia.faxi.testsupport.Backend;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import backendstub.BackendServer;

/** A destination geofence ends the journey, and its proof comes back as the validated sheet. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    @Test
    public void enteringTheDestinationEndsTheWalkAndShowsItValidated() throws Exception {
        // Signs in as Alice and starts a journey from the tab with mode argument 2; the returned
        // journey carries the trax id and the server journey id used below.
        ActiveJourney walk = com.dralevia.faxi.journeys.JourneyTestAccess
                .startFromTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD, 2);
        // The fence is the one the app stored for this journey's trax. The event must match its id
        // and region to be recognised as this journey's destination.
        FaxiGeofence fence = UserHelper.getGeofenceForTrax(walk.getTraxid());

        // Calls `onHandleIntent` directly on a created service, so the event is processed without
        // going through a system start.
        Robolectric.buildService(GeofenceIntentService.class).create().get().onHandleIntent(geofencingEvent(fence, Geofence.GEOFENCE_TRANSITION_ENTER));

        Backend.await(() -> UserHelper.getRunningJourney() == null);
        // Both waits are needed: the journey is cleared and the sheet appears asynchronously, so
        // the sheet is only read after it is the latest dialog.
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof JourneyValidatedBottomSheet);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.journey_verified_no_ticket_notification),
                ((TextView) sheet.findViewById(R.id.jvb_message)).getText().toString());
        // Confirms on the server side, through the history call, that the geofence ended the
        // journey and did not just clear it locally.
        assertEquals("ENDED", com.dralevia.faxi.journeys.JourneyTestAccess.serverStatus(walk.getJid()));
    }

    @Test
    public void aTicketShowsItsSpaceAndPassphraseAndNoTicketHidesThem() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        JourneyValidatedBottomSheet sheet = new JourneyValidatedBottomSheet(app);
        // With both extras, the space and passphrase rows show the formatted strings, and the
        // show-ticket button is visible.
        sheet.show(new Intent("TICKET_INTENT").putExtra("ocps_name", "P1 Level 2").putExtra("passphrase", "BLUE-FOX"));
        assertEquals(app.getString(R.string.jvb_space, "P1 Level 2"), ((TextView) sheet.findViewById(R.id.jvb_space)).getText().toString());
        assertEquals(app.getString(R.string.jvb_passphrase, "BLUE-FOX"), ((TextView) sheet.findViewById(R.id.jvb_passphrase)).getText().toString());
        assertEquals(android.view.View.VISIBLE, sheet.findViewById(R.id.jvb_show_ticket).getVisibility());

        // The same sheet is shown again without extras, so each `show` has to hide the three rows
        // itself rather than keep what the earlier call displayed.
        sheet.show(new Intent("TICKET_INTENT"));
        assertEquals(android.view.View.GONE, sheet.findViewById(R.id.jvb_space).getVisibility());
        assertEquals(android.view.View.GONE, sheet.findViewById(R.id.jvb_passphrase).getVisibility());
        assertEquals(android.view.View.GONE, sheet.findViewById(R.id.jvb_show_ticket).getVisibility());
    }

    /** The intent Play services delivers to the registered PendingIntent on a transition. */
    private static Intent geofencingEvent(FaxiGeofence fence, int transition) {
        // Rebuilds the fence as a Play services Geofence with the same id, centre and radius and
        // the requested transition type, so the service sees the stored fence.
        Geofence g = new Geofence.Builder().setRequestId(fence.getId())
                .setCircularRegion(fence.getLat(), fence.getLng(), fence.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transition).build();
        // The geofence is written to a Parcel and marshalled to bytes, one byte array per fence,
        // in a list under the geofence-list extra. The Parcel is recycled only after `marshall()`
        // has produced the array.
        Parcel p = Parcel.obtain();
        ((Parcelable) g).writeToParcel(p, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(p.marshall());
        p.recycle();
        return new Intent(RuntimeEnvironment.getApplication(), GeofenceIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }
}
