package com.dralevia.faxi.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dralevia.faxi.utils.StaticConstants;

import com.android.volley.VolleyError;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.net.NetworkController;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backendstub.BackendServer;

/**
 * Starts a freshly seeded backend stand-in for each test (each test gets a new application) and
 * points the app at it through its own custom-server setting, as SelectServerDialog stores one.
 */
public final class Backend {

    private static BackendServer server;
    private static Context serverApp;

    private Backend() {
    }

    public static synchronized BackendServer server() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (server == null || serverApp != app) {
            if (server != null) {
                server.stop();
            }
            // The request queue outlives a test: nothing an earlier test sent is delivered here.
            if (NetworkController.getInstance() != null) {
                NetworkController.getInstance().cancelAllAPICalls();
            }
            server = BackendServer.start();
            serverApp = app;
        }
        return server;
    }

    /** Starts the test's stand-in if needed and stores its HTTPS address as the app's server. */
    public static BackendServer pointAppAtBackend() throws Exception {
        BackendServer s = server();
        Context context = RuntimeEnvironment.getApplication();
        StaticConstants.updateSelectedServer(context, s.httpsUrl());
        // Google's geocode and directions calls go to the stand-in, which answers them.
        StaticConstants.geoCoderAPIUrl = s.httpsUrl() + "/maps/api/geocode/";
        StaticConstants.directionAPIUrl = s.httpsUrl() + "/maps/api/directions/";
        return s;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Logs in through the app's NetworkController, as OnboardingV2 does; returns the error, if any. */
    public static VolleyError logIn(String email, String password) {
        AtomicReference<Entity> success = new AtomicReference<>();
        AtomicReference<VolleyError> failure = new AtomicReference<>();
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
        await(() -> success.get() != null || failure.get() != null);
        return failure.get();
    }
}
