package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralevia.faxi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backendstub.BackendServer;

/** J52: with Bluetooth off, the start dialog's banner names it and its action asks to turn it on. */
@RunWith(RobolectricTestRunner.class)
public class MissingServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bluetoothOffShowsItsBannerWhoseActionAsksToTurnItOn() throws Exception {
        app.getSharedPreferences("Rating_prefs", 0).edit().putBoolean("Rating_enabled", false).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        JourneyScreen screen = JourneyScreen.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);

        Dialog dialog = screen.openStartDialog(0);

        // The holder keeps the top-up notice first and the services notice second.
        View banner = ((ViewGroup) dialog.findViewById(R.id.start_journey_notification_holder)).getChildAt(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.error_bluetooth_title_2),
                ((TextView) banner.findViewById(R.id.ssn_title)).getText().toString());
        assertFalse(dialog.findViewById(R.id.bs_journey_confirm).isEnabled());
        while (shadowOf(screen.activity).getNextStartedActivity() != null) { }
        JourneyScreen.spaceTaps();
        banner.findViewById(R.id.ssn_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen.activity).getNextStartedActivity().getAction());
    }
}
