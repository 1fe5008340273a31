package com.dralevia.faxi.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final AtomicReference<Entity> success = new AtomicReference<>();
    private final AtomicReference<VolleyError> failure = new AtomicReference<>();

    @Before
    public void pointAtBackend() throws Exception {
        Backend.pointAppAtBackend();
    }

    private void logIn(String email, String password) {
        NetworkController.getInstance().logIn(email, password, false, null, "Faxi",
                new NetworkController.EntityServerCallback() {
                    @Override
                    public void onSuccessResponse(Entity user) {
                        success.set(user);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failure.set(error);
                    }
                });
        Backend.await(() -> success.get() != null || failure.get() != null);
    }

    @Test
    public void goodCredentialsStoreTheUserAndTheSession() {
        logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);

        assertNull(failure.get());
        User stored = UserHelper.getUser();
        assertEquals(BackendServer.ALICE_EMAIL, stored.getEmail());
        assertEquals("Y", stored.getEmailv());
        assertFalse(UserHelper.getSid().isEmpty());
        assertFalse(UserHelper.getOrganisations().isEmpty());
    }

    @Test
    public void wrongPasswordComesBackAsTheServersErrorCode() {
        logIn(BackendServer.ALICE_EMAIL, "not-the-password");

        assertTrue(failure.get() instanceof FaxiAPIError);
        assertEquals(BackendServer.ERRC_WRONG_PASSWORD, ((FaxiAPIError) failure.get()).getErrc());
        assertNull(UserHelper.getUser());
    }
}
