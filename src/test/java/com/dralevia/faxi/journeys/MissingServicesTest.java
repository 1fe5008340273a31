/*
 * Checks the banners the journeys screens show when a service they need is unavailable. The first
 * test grants every permission and turns GPS on, so Bluetooth being off is the only gap. The
 * second test turns Bluetooth on but without multiple-advertisement support. It then steps the
 * main looper's clock forward so the discovery stages fail one after another, and clicks each
 * banner's action. The TrackingService rule is shared by both tests, and the second test uses it
 * to create the tracking service once a passenger journey is running.
 */
package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralevia.faxi.R;
import com.dralevia.faxi.pocs.SimplePoCSService;

import org.junit.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backendstub.BackendServer;

/**
 * With Bluetooth off, the start dialog's banner names it and its action asks to turn it on;
 * when discovery can't start, the main screen's banner offers a new search or the QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingServicesTest {

    /**
     * The Robolectric application, used for shadows, string resources, preferences and the local
     * broadcast manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final JourneyScreen.TrackingService tracking = new JourneyScreen.TrackingService();

    @Test
    public void bluetoothOffShowsItsBannerWhoseActionAsksToTurnItOn() throws Exception {
        // Written before the screen is opened, so the rating preference is already off when the
        // screen reads it.
        app.getSharedPreferences("Rating_prefs", 0).edit().putBoolean("Rating_enabled", false).apply();
        // Every location, activity and Bluetooth permission is granted and GPS is enabled, so no
        // other notice can take the banner's place and the title check below can only match
        // Bluetooth.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This is the one condition the test varies.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        JourneyScreen screen = JourneyScreen.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);

        // Mode 0 is the driver role, as StartJourneyTest shows through getType() and getDriver().
        Dialog dialog = screen.openStartDialog(0);

        // The holder keeps the top-up notice first and the services notice second.
        View banner = ((ViewGroup) dialog.findViewById(R.id.start_journey_notification_holder)).getChildAt(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.error_bluetooth_title_2),
                ((TextView) banner.findViewById(R.id.ssn_title)).getText().toString());
        // While the banner reports a missing service, the confirm button stays disabled.
        assertFalse(dialog.findViewById(R.id.bs_journey_confirm).isEnabled());
        // Drains every activity started so far, so the assertion after the click sees only the
        // intent that the click launches.
        while (shadowOf(screen.activity).getNextStartedActivity() != null) { }
        JourneyScreen.spaceTaps();
        banner.findViewById(R.id.ssn_action).performClick();
        ShadowLooper.idleMainLooper();
        // The action must have launched the platform's standard request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void discoveryFailuresShowBannersOfferingANewSearchAndTheQrCode() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on, but the adapter reports no multiple-advertisement support; the later
        // BLE stage relies on this to fail.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        JourneyScreen passenger = JourneyScreen.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        // Mode 1 is the passenger role; the tracking service is created only after this journey
        // exists.
        passenger.startJourney(1);
        tracking.create(null);
        View banner = passenger.activity.findViewById(R.id.navigation_notification);
        TextView title = banner.findViewById(R.id.nv_title);

        // Nearby (no Play services here) fails first: "Search again" asks the service to restart
        // the discovery.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.nv_connection_failed_title), title.getText().toString());
        // The receiver is registered only after the banner shows and before the click, so the
        // singleton-list assertion proves that one click sent exactly one restart broadcast.
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, new IntentFilter(SimplePoCSService.RESTART_SEARCH_DISCOVERY_BROADCAST));
        JourneyScreen.spaceTaps();
        banner.findViewById(R.id.nv_action_first).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(SimplePoCSService.RESTART_SEARCH_DISCOVERY_BROADCAST), sent);

        // Then BLE, which this phone can't advertise on: its banner opens the QR code scanner,
        // which first asks for the camera.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.nv_bluetooth_failed_title), title.getText().toString());
        JourneyScreen.spaceTaps();
        banner.findViewById(R.id.nv_action_first).performClick();
        ShadowLooper.idleMainLooper();
        // After the tap, the banner is no longer visible and the bottom navigation is gone while
        // the scanner is up. Camera was never granted in this test, so the last permission
        // requested must be the camera.
        assertNotEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, passenger.activity.findViewById(R.id.bottom_nav).getVisibility());
        assertEquals(Manifest.permission.CAMERA, shadowOf(passenger.activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
