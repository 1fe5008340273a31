package com.dralevia.faxi.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dralevia.faxi.utils.StaticConstants;

import java.util.function.BooleanSupplier;

import backendstub.BackendServer;

/**
 * Starts the backend stand-in once for the test run and points the app at it through its own
 * custom-server setting, as SelectServerDialog stores one.
 */
public final class Backend {

    private static BackendServer server;

    private Backend() {
    }

    public static synchronized BackendServer server() throws Exception {
        if (server == null) {
            server = BackendServer.start();
        }
        return server;
    }

    /** Starts the stand-in if needed and stores its HTTPS address as the app's current server. */
    public static BackendServer pointAppAtBackend() throws Exception {
        BackendServer s = server();
        Context context = RuntimeEnvironment.getApplication();
        StaticConstants.updateSelectedServer(context, s.httpsUrl());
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
}
