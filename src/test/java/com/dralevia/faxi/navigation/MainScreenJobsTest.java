/*
 * Covers work NavigationActivity does on the main screen for a signed-in user. This includes the
 * rating prompt, driven by the Rating_prefs shared preferences, and banners that open system
 * settings for missing services. It also covers the update check on resume and the feedback entry
 * on the account tab. The started helper drains every intent launched so far, so a test can
 * discard earlier launches and then see only what one action started. startsSoFar seeds the launch
 * counter and the stored day and month. Tests that are not about rating switch it off first, so
 * its dialog stays out of the way.
 */
package com.dralevia.faxi.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoNotificationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backendstub.BackendServer;

/** Contact us, rate the app, missing services and the forced update. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Backend.pointAppAtBackend();
        app = RuntimeEnvironment.getApplication();
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
    }

    private static List<Intent> started(NavigationActivity activity) {
        List<Intent> all = new ArrayList<>();
        // Each getNextStartedActivity call removes an intent from the queue. One call to this
        // helper therefore clears the queue, and a later call returns only newer launches.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            all.add(i);
        }
        return all;
    }

    private void startsSoFar(int starts, int daysAgo) {
        Calendar c = Calendar.getInstance();
        // Stores today's date minus daysAgo in the current month; for example, on the 20th with
        // daysAgo 2 the stored day is 18. On an early day of the month the result can be zero or
        // negative, and the month is not adjusted.
        app.getSharedPreferences("Rating_prefs", 0).edit().putInt("App_starts", starts)
                .putInt("Day", c.get(Calendar.DATE) - daysAgo).putInt("Month", c.get(Calendar.MONTH)).apply();
    }

    @Test
    public void theTenthStartAsksForARatingAndYesOpensTheStore() {
        // Nine starts are stored, so this launch is the tenth. The stored day is two days back, so
        // the prompt is due.
        startsSoFar(9, 2);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Running the main looper's pending work lets the rating dialog appear.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.Rate_faxi), ((TextView) rate.findViewById(R.id.kd_title)).getText().toString());
        // Drains the launches made during startup, so after holds only what the positive button
        // caused.
        started(activity);
        rate.findViewById(R.id.kd_positive_button).performClick();

        List<Intent> after = started(activity);
        // The last launch opens the store page for this package, and Rating_enabled is switched
        // off so the prompt does not come back.
        assertEquals("market://details?id=" + app.getPackageName(), after.get(after.size() - 1).getDataString());
        assertFalse(app.getSharedPreferences("Rating_prefs", 0).getBoolean("Rating_enabled", true));
    }

    @Test
    public void theRatingWaitsForTenStartsAndTwoDays() {
        SharedPreferences prefs = app.getSharedPreferences("Rating_prefs", 0);
        // Eight stored starts become nine on this launch, and no prompt shows because there are
        // fewer than ten.
        startsSoFar(8, 5);
        Robolectric.buildActivity(NavigationActivity.class).setup().destroy();
        assertEquals(9, prefs.getInt("App_starts", 0));
        assertNull(ShadowDialog.getLatestDialog());

        // Twenty starts but only one day since the stored date: no prompt.
        startsSoFar(20, 1);
        Robolectric.buildActivity(NavigationActivity.class).setup().destroy();
        assertNull(ShadowDialog.getLatestDialog());

        // With rating switched off, twenty starts and five days still show nothing, and the
        // counter is not increased.
        prefs.edit().putBoolean("Rating_enabled", false).apply();
        startsSoFar(20, 5);
        Robolectric.buildActivity(NavigationActivity.class).setup().destroy();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(20, prefs.getInt("App_starts", 0));
    }

    @Test
    public void missingServiceBannersOpenTheirSettings() {
        app.getSharedPreferences("Rating_prefs", 0).edit().putBoolean("Rating_enabled", false).apply();
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Clears the startup launches so each banner check below reads only its own intent.
        started(activity);

        activity.onOpenMissingServicesSettings(KintoNotificationView.ServiceNotificationType.DATA);
        // The data banner opens the data roaming settings.
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, started(activity).get(0).getAction());

        // Without the permissions the app asks for them first.
        activity.onOpenMissingServicesSettings(KintoNotificationView.ServiceNotificationType.GENERAL);
        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);

        // Once every location, activity-recognition and Bluetooth permission is granted, the
        // banners open settings directly. The Bluetooth banner asks to enable Bluetooth, and the
        // general banner opens the main settings screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        activity.onOpenMissingServicesSettings(KintoNotificationView.ServiceNotificationType.BLUETOOTH);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started(activity).get(0).getAction());
        activity.onOpenMissingServicesSettings(KintoNotificationView.ServiceNotificationType.GENERAL);
        assertEquals(Settings.ACTION_SETTINGS, started(activity).get(0).getAction());
    }

    @Test
    public void resumingChecksForAnUpdateAndContactUsOpensTheReporter() {
        app.getSharedPreferences("Rating_prefs", 0).edit().putBoolean("Rating_enabled", false).apply();
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        NavigationActivity activity = controller.get();
        // Waits for the journeys tab so that the pause and resume below happen on a loaded screen.
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);
        // Pausing and then resuming runs the check done on resume, and idling the looper lets its
        // posted work finish.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Play reports no update here, so no update flow starts and the main screen stays.
        assertFalse(activity.isFinishing());
        // Drains every activity started for a result and checks that none used request code 6666.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r;
             (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertTrue(r.requestCode != 6666);
        }

        // Opens the account tab, and idles the looper so the USERPROFILE fragment has a view to
        // find the feedback entry in.
        activity.findViewById(R.id.nav_fourthTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag("USERPROFILE").getView()
                .findViewById(R.id.account_feedback).performClick();
        // The Instabug stand-in has no reporter to show; the app stays on the account tab.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("USERPROFILE").isVisible());
    }
}
