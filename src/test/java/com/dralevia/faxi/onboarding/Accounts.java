/*
 * Creates throwaway accounts on the test backend by calling the same NetworkController methods the
 * app uses, waiting for each call before the next. Each helper builds a unique e-mail, registers
 * or joins, then reads the activation code the server recorded for that address and verifies it.
 * member also logs in, creates a Home place under the logged-in user's id, optionally records T&C
 * consent, and clears local users. Any error response becomes an AssertionError thrown from the
 * callback.
 */
package com.dralevia.faxi.onboarding;

import com.android.volley.VolleyError;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.testsupport.Backend;

import com.dralevia.faxi.model.UserHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import backendstub.BackendServer;

/** New users for a test, signed up (and verified) through the app's own NetworkController calls. */
public final class Accounts {
    public static final String PASSWORD = "Secret12";
    /**
     * Counter shared by every generated address in the run.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private Accounts() {
    }

    public static String freshEmail(String domain) {
        return "user" + System.nanoTime() + COUNT.incrementAndGet() + "@" + domain;
    }

    public static String signUp(String domain, boolean verified) throws Exception {
        String email = freshEmail(domain);
        AtomicBoolean done = new AtomicBoolean();
        // Registers with both the t&c and prp consents set to Y. The flag is set only on success,
        // so the optional verification starts after registration has finished.
        NetworkController.getInstance().registerAccount(email, PASSWORD,
                "[{\"key\":\"t&c\",\"val\":\"Y\"},{\"key\":\"prp\",\"val\":\"Y\"}]", 1, callback(done));
        Backend.await(done::get);
        if (verified) {
            AtomicBoolean activated = new AtomicBoolean();
            // The code comes from the backend's record of the last activation mail for this
            // address, so it exists only once registration is done.
            NetworkController.getInstance().verifyEmail(Backend.server().lastActivationCode(email), callback(activated));
            Backend.await(activated::get);
        }
        return email;
    }

    /**
     * A verified member of the open community (joined with a password, which signs up an unknown
     * e-mail) with a Home place there, who has accepted the T&C or not. Nothing stays stored locally.
     */
    public static String member(boolean terms) throws Exception {
        String email = freshEmail("example.com");
        Map<String, String> join = new HashMap<>();
        join.put("email", email);
        join.put("pwd", PASSWORD);
        join.put("rcode", "RKVH01");
        join.put("login", "newbie");
        join.put("need", "DP");
        AtomicBoolean joined = new AtomicBoolean();
        NetworkController.getInstance().joinUserGroup(join, callback(joined));
        Backend.await(joined::get);
        AtomicBoolean activated = new AtomicBoolean();
        NetworkController.getInstance().verifyEmail(Backend.server().lastActivationCode(email), callback(activated));
        Backend.await(activated::get);
        // Logging in is what puts the new user into UserHelper, and the place below takes its uid
        // from there.
        if (Backend.logIn(email, PASSWORD) != null) {
            throw new AssertionError("the new member cannot log in");
        }
        Map<String, String> home = new HashMap<>();
        home.put("uid", UserHelper.getUser().getId());
        home.put("readonly", "N");
        home.put("name", "Home");
        home.put("type", "Home");
        home.put("rcode", "RKVH01");
        home.put("country", "GB");
        home.put("address", "8 Mill Lane");
        home.put("postcode", "RG40 9ZD");
        home.put("city", "Wokingham");
        home.put("lat", "51.4112");
        home.put("lng", "-0.8339");
        AtomicBoolean placed = new AtomicBoolean();
        NetworkController.getInstance().createPlace(home, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String result) {
                placed.set(true);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError("stand-in refused: " + error);
            }
        });
        Backend.await(placed::get);
        if (terms) {
            AtomicBoolean agreed = new AtomicBoolean();
            NetworkController.getInstance().updateUserInfo(Map.of("consent", "[{\"key\":\"t&c\",\"val\":\"Y\"}]"),
                    new NetworkController.StringServerCallback() {
                        @Override
                        public void onSuccessResponse(String result) {
                            agreed.set(true);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            throw new AssertionError("stand-in refused: " + error);
                        }
                    });
            Backend.await(agreed::get);
        }
        // This must come last, because the place and consent calls above rely on the stored login.
        UserHelper.clearUsers();
        return email;
    }

    /**
     * Shared JSON callback: success sets the flag the caller waits on, while an error throws
     * instead, so the flag stays false.
     */
    private static NetworkController.JsonServerCallback callback(AtomicBoolean done) {
        return new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject result) {
                done.set(true);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError("stand-in refused: " + error);
            }
        };
    }

    /**
     * Gives tests in this package the same running backend that Backend uses.
     */
    static BackendServer server() throws Exception {
        return Backend.server();
    }
}
