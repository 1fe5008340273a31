/*
 * Logs in through Backend.logIn against the backend each test first points the app at, then checks
 * what UserHelper holds afterwards. Backend.logIn returns null on success and the VolleyError
 * otherwise, so a good log-in is asserted with assertNull.
 */
package com.dralevia.faxi.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void pointAtBackend() throws Exception {
        Backend.pointAppAtBackend();
    }

    @Test
    public void goodCredentialsStoreTheUserAndTheSession() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));

        User stored = UserHelper.getUser();
        assertEquals(BackendServer.ALICE_EMAIL, stored.getEmail());
        // The account's e-mail-verified flag comes back as the string "Y".
        assertEquals("Y", stored.getEmailv());
        // SessionRenewalTest reads the saved session id and the selected organisation back, so a
        // good log-in must leave both behind.
        assertFalse(UserHelper.getSid().isEmpty());
        assertFalse(UserHelper.getOrganisations().isEmpty());
    }

    @Test
    public void wrongPasswordComesBackAsTheServersErrorCode() {
        VolleyError error = Backend.logIn(BackendServer.ALICE_EMAIL, "not-the-password");

        assertTrue(error instanceof FaxiAPIError);
        // A refused log-in arrives as a FaxiAPIError carrying the server's error code, and no user
        // is stored.
        assertEquals(BackendServer.ERRC_WRONG_PASSWORD, ((FaxiAPIError) error).getErrc());
        assertNull(UserHelper.getUser());
    }
}
