/*
 * Opens every activity that the package manifest declares, for a signed-in user. After signing in
 * against the test backend, it reads the activity list from the package manager. It builds each
 * activity with an intent carrying the extras its usual starter supplies, and records a failure
 * instead of stopping at the first one. The final comparison against an empty list means a failing
 * run names every activity that threw and what it threw.
 */
package com.dralevia.faxi.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.dralevia.faxi.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backendstub.BackendServer;

/** Each activity of the manifest opens for a signed-in user, with the extras its starter gives. */
@RunWith(RobolectricTestRunner.class)
public class EveryActivityOpensTest {

    private static final String WALLET = "com.dralevia.faxi.digitalWallet.";

    @Test
    public void everyManifestActivityOpens() throws Exception {
        Backend.pointAppAtBackend();
        // Sign-in must succeed, which here means logIn returns null, before any activity is built.
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;

        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : activities) {
            // This cast is outside the try, so a manifest entry that is not an Activity fails the
            // whole test at once instead of being collected.
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent(app, type);
            addStarterExtras(type.getSimpleName(), intent);
            try {
                Robolectric.buildActivity(type, intent).setup();
                // The wait is inside the try, so anything thrown while it runs is recorded against
                // this activity.
                Backend.await(() -> true);
            } catch (Throwable t) {
                failures.add(info.name + ": " + t);
            }
        }
        assertEquals(new ArrayList<String>(), failures);
    }

    private static void addStarterExtras(String activity, Intent intent) {
        // Activities are matched by simple name. Any activity not listed here falls to default and
        // opens with a bare intent.
        switch (activity) {
            case "BarclaycardWebView":
                // The two wallet web views read their extras under keys prefixed with the package
                // path held in WALLET.
                intent.putExtra(WALLET + "EXTRA_AMOUNT", 10)
                        .putExtra(WALLET + "EXTRA_CURRENCY", "GBP")
                        .putExtra(WALLET + "EXTRA_EPDQ", "SIGNATURE|ORDER1|COMPLUS");
                break;
            case "PayPalWebView":
                intent.putExtra(WALLET + "EXTRA_AMOUNT", 10)
                        .putExtra(WALLET + "EXTRA_CURRENCY", "GBP")
                        .putExtra(WALLET + "EXTRA_PAYPAL_KEY", "KEY10");
                break;
            case "ConversationActivity":
                // The conversation screen needs a display name and the recipient id it was opened
                // for.
                intent.putExtra("name", "bob").putExtra("to_id", "2");
                break;
            case "ParkAndRideTicketDetails":
                intent.putExtra("name", "Park and ride").putExtra("date", "17/12/2026")
                        .putExtra("code", "PNR").putExtra("passphrase", "ABC123")
                        .putExtra("ocpid", 1).putExtra("time", "08:00");
                break;
            case "TicketConfirmActivity":
                intent.putExtra("name", "Park and ride").putExtra("code", "PNR")
                        .putExtra("amount", "2.5").putExtra("ocpid", 1).putExtra("date", "17.12.2026");
                break;
            default:
                break;
        }
    }
}
