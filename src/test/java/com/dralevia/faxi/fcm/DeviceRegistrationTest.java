/*
 * Checks how FcmService and the navigation screen hand the push token to the backend's device
 * registration. The backend object returned by pointAppAtBackend records each user's registered
 * device fields, and the tests read them with deviceOf after awaiting the asynchronous call. A
 * token that arrives before sign-in is only stored under registration_id in the default shared
 * preferences. Once a user is signed in, the stored token is sent either on the next new token or
 * when the navigation activity starts.
 */
package com.dralevia.faxi.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backendstub.BackendServer;

/** The push token is registered with POST /api/session/devicereg. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {

    private BackendServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointAppAtBackend();
        app = RuntimeEnvironment.getApplication();
        // Every device has an Android id; the host here starts without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * Returns an empty string when no token has been stored yet.
     */
    private String storedToken() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("registration_id", "");
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredOnlyForASignedInUser() {
        FcmService service = Robolectric.setupService(FcmService.class);
        service.onNewToken("token-before-login");
        assertEquals("token-before-login", storedToken());

        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        service.onNewToken("token-alice-1");

        Backend.await(() -> "token-alice-1".equals(server.deviceOf(BackendServer.ALICE_EMAIL).get("regid")));
        assertEquals("a1b2c3d4e5f60718", server.deviceOf(BackendServer.ALICE_EMAIL).get("deviceid"));
        Map<String, String> device = server.deviceOf(BackendServer.ALICE_EMAIL);
        assertEquals("A", device.get("type"));
        assertEquals("5.1", device.get("appVersion"));
        assertEquals("116", device.get("appBuildNumber"));
        assertFalse(device.get("status_gps").isEmpty());
        // Scans every user's device record, showing that the pre-login token reached none of them.
        for (String email : server.users().keySet()) {
            assertFalse(server.deviceOf(email).containsValue("token-before-login"));
        }
    }

    @Test
    public void eachUserLoadRegistersTheStoredToken() {
        // Seeds the stored token directly, so only the navigation activity's start can be what
        // sends it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("registration_id", "token-bob-7").apply();
        assertNull(Backend.logIn(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD));

        Robolectric.buildActivity(NavigationActivity.class).setup();

        Backend.await(() -> "token-bob-7".equals(server.deviceOf(BackendServer.BOB_EMAIL).get("regid")));
    }
}
