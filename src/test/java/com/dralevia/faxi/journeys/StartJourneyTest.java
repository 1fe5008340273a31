/*
 * Starts journeys from the journeys tab in the driver, walker, cyclist and passenger modes,
 * numbered 0, 2, 3 and 1. The driver test checks the ETA, the alarm that stops the journey at that
 * ETA, the tracking service and the server jid. The walk and bike test checks that stopping from
 * the tab aborts the walk on the server before a new bike journey starts. The passenger test
 * checks that searching starts the tracking service without creating a server journey.
 * startedService drains Robolectric's queue of started-service intents.
 */
package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.pocs.SimplePoCSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import backendstub.BackendServer;

/** A journey starts from the journeys tab in each role. */
@RunWith(RobolectricTestRunner.class)
public class StartJourneyTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aDriverStartsAJourneyWithItsEtaStopAndTrackingService() throws Exception {
        // The route home-work takes 1 h 30 min (as the route screens store it): the stop is an hour later.
        JourneyScreen screen = JourneyScreen.open(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        // The duration is in seconds: 5400 is 90 minutes, and with the hour added the ETA is 150
        // minutes after the start. It is committed synchronously before startJourney reads it.
        app.getSharedPreferences("DiscoveryMap_Prefs", Context.MODE_PRIVATE).edit().putString("duration", "5400.0").commit();
        long before = System.currentTimeMillis();

        ActiveJourney journey = screen.startJourney(0);

        assertEquals(0, journey.getType());
        assertTrue(journey.getDriver());
        long eta = journey.getEstimatedArrival();
        // The start time is only known to fall between before and now, so the ETA is checked
        // against that window shifted by 150 minutes.
        assertTrue(eta >= before + 150 * 60_000L && eta <= System.currentTimeMillis() + 150 * 60_000L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long etaStop = -1;
        // Finds the alarm whose PendingIntent action is "stopActiveJourney+" followed by the
        // traxid. If several match, the last one wins; if none match, -1 is left and the equality
        // check fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (("stopActiveJourney+" + journey.getTraxid()).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                etaStop = alarm.triggerAtTime;
            }
        }
        assertEquals(eta, etaStop);
        assertTrue(startedService(SimplePoCSService.class));
        assertEquals(View.VISIBLE, screen.view(R.id.journeys_active_journey_view).getVisibility());
        assertNotEquals(0, JourneyScreen.serverJid(journey));
    }

    @Test
    public void walkersAndCyclistsStartTheirOwnJourneyOnTheServer() throws Exception {
        JourneyScreen screen = JourneyScreen.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);

        ActiveJourney walk = screen.startJourney(2);
        assertEquals(2, walk.getType());
        assertNotEquals(0, walk.getJid());
        assertEquals("STARTED", JourneyScreen.serverStatus(walk.getJid()));

        // Stop it from the tab, then cycle: the server ends the walk and starts a bike journey.
        screen.view(R.id.journeys_start).performClick();
        JourneyScreen.clickInLatestDialog(app.getString(R.string.stop_journey));
        com.dralevia.faxi.testsupport.Backend.await(() -> UserHelper.getRunningJourney() == null);
        ActiveJourney ride = screen.startJourney(3);
        assertEquals(3, ride.getType());
        assertNotEquals(walk.getJid(), ride.getJid());
        // The bike journey gets a new jid, and the server marks the earlier walk ABORTED.
        assertEquals("ABORTED", JourneyScreen.serverStatus(walk.getJid()));
        assertEquals("STARTED", JourneyScreen.serverStatus(ride.getJid()));
    }

    @Test
    public void aPassengerStartsSearchingWithoutAServerJourney() throws Exception {
        JourneyScreen screen = JourneyScreen.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);

        // A passenger search returns no ActiveJourney, and yet the start dialog closes, the
        // active-journey view shows and its QR button is visible.
        assertNull(screen.startJourney(1));

        assertFalse(screen.journeys.isStartJourneyDialogVisible());
        assertTrue(startedService(SimplePoCSService.class));
        assertEquals(View.VISIBLE, screen.view(R.id.journeys_active_journey_view).getVisibility());
        assertEquals(View.VISIBLE, screen.view(R.id.ajv_qr_code).getVisibility());
    }

    private boolean startedService(Class<?> type) {
        // Consumes intents from the queue up to and including the first match, so a second call
        // sees only services started after that point. It returns false once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }
}
