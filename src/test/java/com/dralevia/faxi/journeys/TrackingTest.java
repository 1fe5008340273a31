/*
 * Robolectric tests that take a journey from the journeys screen through the tracking foreground
 * service to the stub backend. The first test feeds an activity-recognition result and one GPS fix
 * into private static fields of GPSPoCSModule. It then checks the stored unsent trax record,
 * resends it so the journey gets its server id, and fires the ETA alarm's saved intent to end the
 * journey. The second test shows that the ETA stop of a journey with no server id ends it only
 * locally, and that an abort from the tab looks the id up first. The helpers rely on the order
 * start service, act, then stopsTrackingService, which expects the app to have already stopped the
 * service.
 */
package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.View;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.pocs.CommuteUtils;
import com.dralevia.faxi.pocs.GPSPoCSModule;
import com.dralevia.faxi.pocs.SimplePoCSService;
import com.dralevia.faxi.scheduler.ScheduledEventReceiver;
import com.dralevia.faxi.testsupport.Backend;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Collections;

import backendstub.BackendServer;

/** The tracking service and GPS upload, the ETA stop, and stop/abort when the journey id is unknown. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * The application Robolectric builds for each test, used as the context for intents, system
     * services and shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * startTrackingService builds the tracking service through this rule's createRunning.
     */
    @Rule
    public final JourneyScreen.TrackingService tracking = new JourneyScreen.TrackingService();

    /**
     * The journey starts locally with jid 0 and receives a vehicle activity and one fix. The
     * resend then gives it its server jid, and the ETA alarm ends it on the server.
     */
    @Test
    public void gpsFixesReachTheServerAndTheEtaAlarmStopsTheJourney() throws Exception {
        JourneyScreen.open(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD).startJourney(0);
        ActiveJourney journey = UserHelper.getRunningJourney();
        // A newly started journey has no server id yet; the await on getJid() != 0 below waits for
        // that to change.
        assertEquals(0, journey.getJid());

        ServiceController<SimplePoCSService> controller = startTrackingService(journey);
        SimplePoCSService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Play services reports the phone in a vehicle through the app's PendingIntent.
        Field updates = GPSPoCSModule.class.getDeclaredField("mActivityRecognitionPendingIntent");
        // The field is static, read with get(null), so creating the service must already have set
        // it; if it were still null the send below would throw.
        updates.setAccessible(true);
        // IN_VEHICLE at confidence 90 is what the stored mode is expected to reflect: a prefix of
        // "Automotive_(HighConfidence)_".
        ActivityRecognitionResult inVehicle = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        ((PendingIntent) updates.get(null)).send(app, 0, new Intent().putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", SafeParcelableSerializer.serializeToBytes(inVehicle)));
        // Runs the queued PendingIntent delivery so the activity result is handled before the fix
        // arrives, which the mode assertion below depends on.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        deliverFix(51.4545, -0.9781);
        // One fix gives exactly one unsent record, looked up by the journey's trax id as a string.
        assertEquals(1, UserHelper.getUnsentTraxesPerTraxId(String.valueOf(journey.getTraxid())).size());
        assertTrue(UserHelper.getUnsentTraxesPerTraxId(String.valueOf(journey.getTraxid())).get(0).getMode().startsWith("Automotive_(HighConfidence)_"));

        // The resend that NavigationActivity.onStart and the sync adapter run.
        CommuteUtils.checkUnsentTrax(app);
        // The resend is asynchronous, so the test polls until nothing is left unsent for this trax
        // id.
        Backend.await(() -> UserHelper.getUnsentTraxesPerTraxId(String.valueOf(journey.getTraxid())).isEmpty());
        Backend.await(() -> UserHelper.getRunningJourney().getJid() != 0);
        // Read only after the await, once the server has answered with an id other than 0.
        int jid = UserHelper.getRunningJourney().getJid();
        assertEquals(JourneyScreen.serverJid(journey), jid);

        // The alarm is matched by its action, "stopActiveJourney+" followed by the trax id; a null
        // result would fail at the next line.
        ShadowAlarmManager.ScheduledAlarm alarm = etaAlarm(journey);
        // Hands the receiver the alarm's own saved intent rather than advancing the clock.
        new ScheduledEventReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Backend.await(() -> UserHelper.getRunningJourney() == null);
        // With a server jid the stop reaches the backend, unlike the second test, where the server
        // journey stays STARTED.
        assertEquals("ENDED", JourneyScreen.serverStatus(jid));
        Backend.await(() -> etaAlarm(journey) == null);
        // Must come last: it expects the app to have stopped the service as the journey ended.
        stopsTrackingService(controller);
    }

    @Test
    public void aJourneyWhoseIdIsUnknownStopsLocallyAndAbortsAfterALookup() throws Exception {
        JourneyScreen screen = JourneyScreen.open(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        ActiveJourney first = screen.startJourney(0);
        // The local journey has no usable id, so the server's id for it is kept to check the
        // server status later.
        int serverJid = JourneyScreen.serverJid(first);
        ServiceController<SimplePoCSService> controller = startTrackingService(first);

        // The ETA stop of a journey without id ends it here only: the server journey runs on.
        new ScheduledEventReceiver().onReceive(app, shadowOf(etaAlarm(first).operation).getSavedIntent());
        Backend.await(() -> UserHelper.getRunningJourney() == null);
        // The local stop never reached the server, so the server journey is still running.
        assertEquals("STARTED", JourneyScreen.serverStatus(serverJid));
        stopsTrackingService(controller);
        assertNotEquals(View.VISIBLE, screen.view(R.id.journeys_active_journey_view).getVisibility());

        // Started again (the server hands back the running trax), then aborted from the tab:
        // the id is looked up by trax, then the abort reaches the server.
        ActiveJourney second = screen.startJourney(0);
        // The restarted journey again has jid 0 locally, although the server handed back the
        // running trax.
        assertEquals(0, second.getJid());
        screen.view(R.id.journeys_start).performClick();
        JourneyScreen.clickInLatestDialog(app.getString(R.string.stop_journey));
        Backend.await(() -> UserHelper.getRunningJourney() == null);
        // The same serverJid now reads as aborted, so the lookup by trax found the first journey's
        // server id.
        assertEquals("ABORTED_NOT_APPROVED", JourneyScreen.serverStatus(serverJid));
        // No ETA alarm remains for the aborted journey.
        assertNull(etaAlarm(second));
        assertNotEquals(View.VISIBLE, screen.view(R.id.journeys_active_journey_view).getVisibility());
    }

    /** Creates the service the app asked for, as the system does, and lists it as running. */
    private ServiceController<SimplePoCSService> startTrackingService(ActiveJourney journey) {
        // The trax id travels as the string extra "traxID", matching the key used for the unsent
        // records.
        return tracking.createRunning(
                new Intent(app, SimplePoCSService.class).putExtra("traxID", String.valueOf(journey.getTraxid())));
    }

    /** The app stopped the service: the system destroys it. */
    private void stopsTrackingService(ServiceController<SimplePoCSService> controller) {
        // Drains every stopped-service intent and keeps the last one; if the app stopped none,
        // stopped stays null.
        Intent stopped = null;
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped = i;
        }
        assertEquals(SimplePoCSService.class.getName(), stopped.getComponent().getClassName());
        // Empties the running-services list that createRunning filled, so the service no longer
        // shows as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        controller.destroy();
        // Lets work posted while the service was destroyed run before the test goes on.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first scheduled alarm whose saved intent action matches this journey's trax id,
     * or null if there is none.
     */
    private ShadowAlarmManager.ScheduledAlarm etaAlarm(ActiveJourney journey) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (("stopActiveJourney+" + journey.getTraxid()).equals(saved.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Hands the tracking callback a fix as the fused location provider does. */
    static void deliverFix(double lat, double lng) throws Exception {
        // The callback field is static and is set once the service has created the module.
        Field field = GPSPoCSModule.class.getDeclaredField("mLocationCallback");
        field.setAccessible(true);
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // A 12 m accuracy and the current wall-clock and elapsed-realtime stamps make the fix look
        // fresh to the tracking code.
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ((LocationCallback) field.get(null)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
    }
}
