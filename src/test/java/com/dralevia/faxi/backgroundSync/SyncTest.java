/*
 * Tests the background sync. After Bob logs in and NavigationActivity starts, one sync account of
 * the app's type must exist, with automatic sync, an hourly periodic sync and background sync
 * enabled. The package must expose the sync adapter and authenticator services and the content
 * provider. Running SyncAdapter.onPerformSync directly, a journey whose estimated arrival has
 * passed has its unsent trax points sent and is ended, while one whose arrival is still ahead
 * keeps running. point() builds the stored, undelivered points for the first run.
 */
package com.dralevia.faxi.backgroundSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.FaxiTrax;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.ActiveJourneyClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/** The sync account, the services the framework binds, and a sync run. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The content authority and account type the app registers; every lookup below uses these.
     */
    private static final String AUTHORITY = "com.dralevia.faxi";
    private static final String TYPE = "com.dralevia.faxi.account";

    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointAppAtBackend();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds one undelivered location point for journey traxId; fid and latitude are the only
     * arguments, so two calls give distinct points.
     */
    private static FaxiTrax point(int fid, int traxId, double lat) {
        FaxiTrax t = new FaxiTrax();
        t.setFid(fid);
        t.setTraxid(String.valueOf(traxId));
        t.setLat(lat);
        t.setLng(-0.93);
        t.setAccuracy(5f);
        t.setAltitude(40.0);
        t.setBearing(0f);
        t.setSpeed(10f);
        t.setDelta(1.0);
        t.setMode("C");
        t.setJid("0");
        t.setDelivered(false);
        // Timestamp in seconds with a fraction: current milliseconds divided by 1000.
        t.setTs(System.currentTimeMillis() / 1000.0);
        return t;
    }

    @Test
    public void aSyncResendsUnsentTraxAndStopsAnOverdueJourney() {
        assertNull(Backend.logIn(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD));
        // Starting the main activity after login is expected to create the sync account checked
        // below.
        Robolectric.buildActivity(NavigationActivity.class).setup();

        Account[] accounts = AccountManager.get(app).getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        Account account = accounts[0];
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // 3600 s is one hour, read from the first periodic sync.
        assertEquals(3600L, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
        assertTrue(AccountUtils.isBackgroundSyncEnabled(app));

        // The framework finds the adapter and the authenticator through their services.
        List<ResolveInfo> sync = app.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(app.getPackageName()), 0);
        assertEquals(SyncService.class.getName(), sync.get(0).serviceInfo.name);
        // A non-null binder shows the service can be bound for that action.
        assertNotNull(Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        List<ResolveInfo> auth = app.getPackageManager().queryIntentServices(
                new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName()), 0);
        assertEquals(AuthenticatorService.class.getName(), auth.get(0).serviceInfo.name);
        assertNotNull(Robolectric.setupService(AuthenticatorService.class).onBind(new Intent()));
        assertNotNull(app.getPackageManager().resolveContentProvider(AUTHORITY, 0));

        // A driver's journey whose trax points were never sent and whose arrival time has passed.
        AtomicReference<Object> started = new AtomicReference<>();
        // Starts a driver journey on the backend and waits for either callback before using it.
        NetworkController.getInstance().getTraxForDriver(true, false, "test", new NetworkController.TraxCallback() {
            @Override
            public void onSuccessResponse(ActiveJourneyClass journey) {
                started.set(journey);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                started.set(error);
            }
        }, 4);
        Backend.await(() -> started.get() != null);
        ActiveJourney journey = ((ActiveJourneyClass) started.get()).getActiveJourney();
        // Moving the estimated arrival a minute into the past makes the journey overdue when the
        // sync runs.
        journey.setEstimatedArrival(System.currentTimeMillis() - 60_000L);
        UserHelper.saveActiveJourney(journey);
        int traxId = journey.getTraxid();
        // Two points with delivered false stand for data that never reached the server.
        UserHelper.saveTraxes(Arrays.asList(point(1, traxId, 51.43), point(2, traxId, 51.44)));

        // Calls the adapter as the framework would, with a null provider client.
        new SyncAdapter(app, true).onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult());

        // The server must record both points, and the local list of unsent trax ids must empty.
        Backend.await(() -> server.traxPoints(traxId) == 2);
        Backend.await(() -> UserHelper.getUnsentTraxIds().isEmpty());
        // The overdue journey is marked ended, and no running journey remains.
        assertTrue(UserHelper.getActiveJourneyFromTraxID(traxId).getEnded());
        assertNull(UserHelper.getRunningJourney());
    }

    @Test
    public void aSyncLeavesAJourneyBeforeItsArrivalTime() {
        assertNull(Backend.logIn(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD));
        // A journey built only locally with traxid 990, whose arrival is ten minutes ahead.
        ActiveJourney journey = new ActiveJourney();
        journey.setTraxid(990);
        journey.setOid(1);
        journey.setTag("t990");
        journey.setToWork(true);
        journey.setDriver(true);
        journey.setPin("0000");
        journey.setEnded(false);
        journey.setJourneyDestination(false);
        journey.setJourneyDestinationDelivered(false);
        journey.setJourneyTerminate(false);
        journey.setEstimatedArrival(System.currentTimeMillis() + 600_000L);
        UserHelper.saveActiveJourney(journey);

        // A bare Account of the app's type is enough to drive the adapter.
        new SyncAdapter(app, true).onPerformSync(new Account("Faxi", TYPE), new Bundle(), AUTHORITY, null,
                new SyncResult());

        // Before its arrival time, the sync leaves the journey running.
        assertFalse(UserHelper.getRunningJourney().getEnded());
    }
}
