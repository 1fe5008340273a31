/*
 * Checks how the app handles a session that the backend reports as expired. Both tests log in,
 * move the backend clock forward, then load the user through NetworkController.getUserData with
 * the selected organisation's id. One expects a renewed session and the user record, the other the
 * expiry error passed through. The server handle from setUp is kept so the clock can be moved.
 */
package com.dralevia.faxi.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/** A request answered "session expired" logs in again and is sent once more. */
@RunWith(RobolectricTestRunner.class)
public class SessionRenewalTest {

    private BackendServer server;

    @Before
    public void pointAtBackend() throws Exception {
        server = Backend.pointAppAtBackend();
    }

    /**
     * Sends getUserData and waits until either callback fires, returning the User on success or
     * the VolleyError. The AtomicReference lets the anonymous callbacks set a value the waiting
     * lambda can read, and a non-null value marks completion.
     */
    private Object loadUser() {
        AtomicReference<Object> result = new AtomicReference<>();
        NetworkController.getInstance().getUserData(UserHelper.getSelectedOrganisation().getId(),
                new NetworkController.EntityServerCallback() {
                    @Override
                    public void onSuccessResponse(Entity user) {
                        result.set(user);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        result.set(error);
                    }
                });
        Backend.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheRequestRepeated() {
        assertNull(Backend.logIn(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD));
        String oldSid = UserHelper.getSid();
        // 3 × 3_600_000 ms is three hours, so the session from the log-in is past its life on the
        // server.
        server.advanceClock(3 * 3_600_000L);

        Object answer = loadUser();

        // The message argument prints the answer when an error came back instead of a User.
        assertTrue(String.valueOf(answer), answer instanceof User);
        assertEquals(BackendServer.BOB_EMAIL, ((User) answer).getEmail());
        assertNotEquals(oldSid, UserHelper.getSid());
        assertTrue(UserHelper.getSid().length() > 0);
    }

    @Test
    public void withoutAStoredSessionTheExpiryReachesTheCaller() {
        assertNull(Backend.logIn(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD));
        server.advanceClock(3 * 3_600_000L);
        // Blanking the stored session id leaves nothing to renew from, so the expiry must reach
        // the callback.
        UserHelper.saveSid("");

        Object answer = loadUser();

        assertTrue(String.valueOf(answer), answer instanceof FaxiAPIError);
        assertEquals(BackendServer.ERRC_SESSION_EXPIRED, ((FaxiAPIError) answer).getErrc());
    }
}
