/*
 * Exercises the developer options dialog, opened by tapping a view seven times. tapSevenTimes
 * checks the dialog isn't showing before each tap and is showing after the seventh. choose taps an
 * option and returns the latest dialog once the main looper has run. From the account tab, an
 * administrator hijacks Bob's account; from onboarding, each option is driven in turn; on a
 * production server only log sending and the registration id stay visible. The @After resets the
 * static strategy flags the strategy step sets.
 */
package com.dralevia.faxi.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralevia.faxi.R;
import com.dralevia.faxi.account.EncryptTest;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.onboarding.OnboardingV2;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.StaticConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;

/** §5: the developer options, reached by seven taps on the onboarding logo or the app version. */
@RunWith(RobolectricTestRunner.class)
public class DevOptionsTest {

    private BackendServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointAppAtBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void resetStrategy() {
        // Both flags are static fields, so they would carry into later tests unless reset here.
        StaticConstants.NEARBY_OLNY = false;
        StaticConstants.BLE_OLNY = false;
    }

    /**
     * Runs work posted to the main thread, such as dialogs shown through handlers, before the next
     * check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DevOptionsDialog tapSevenTimes(View v) {
        for (int i = 0; i < 7; i++) {
            // Fewer than seven taps must not open the dialog; this is checked before every tap.
            assertFalse(ShadowDialog.getLatestDialog() instanceof DevOptionsDialog && ShadowDialog.getLatestDialog().isShowing());
            v.performClick();
        }
        // The dialog may be shown by posted work, so the looper runs before it is looked up.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), d instanceof DevOptionsDialog && d.isShowing());
        return (DevOptionsDialog) d;
    }

    private static Dialog choose(Dialog options, int item) {
        options.findViewById(item).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fromTheAccountTabAnAdministratorHijacksAnotherUser() {
        assertNull(Backend.logIn(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD));
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Waits for the schedule fragment, which shows the activity has loaded, before switching
        // tabs.
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);
        // The fourth tab holds the account fragment tagged USERPROFILE.
        activity.findViewById(R.id.nav_fourthTab).performClick();
        idle();
        Fragment account = activity.getSupportFragmentManager().findFragmentByTag("USERPROFILE");
        assertTrue(account.isVisible());

        DevOptionsDialog options = tapSevenTimes(account.getView().findViewById(R.id.account_app_version_text));
        Dialog hijack = choose(options, R.id.dev_hijackUser);
        assertTrue(hijack instanceof HiJackUserDialog);
        ((EditText) hijack.findViewById(R.id.hju_user_id)).setText(BackendServer.BOB_EMAIL);
        hijack.findViewById(R.id.hju_done).performClick();

        // A successful hijack closes the dialog, shows no toast and makes the cached user Bob; the
        // options dialog is closed too.
        Backend.await(() -> !hijack.isShowing());
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(BackendServer.BOB_EMAIL, UserHelper.getUser().getEmail());
        assertFalse(options.isShowing());
    }

    @Test
    public void fromOnboardingEachDeveloperOptionDoesItsJob() {
        OnboardingV2 onboarding = Robolectric.buildActivity(OnboardingV2.class).setup().get();
        View logo = onboarding.findViewById(R.id.onb_logo);

        // The strategy dialog sets which proximity technology the next journey uses.
        Dialog strategy = choose(tapSevenTimes(logo), R.id.dev_strategy);
        assertTrue(strategy instanceof DialogChangeStrategy);
        // Choosing BLE sets BLE_OLNY, clears NEARBY_OLNY and closes the dialog.
        strategy.findViewById(R.id.dcs_radio_ble).performClick();
        assertTrue(StaticConstants.BLE_OLNY);
        assertFalse(StaticConstants.NEARBY_OLNY);
        assertFalse(strategy.isShowing());

        // The registration id is copied to the clipboard.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("registration_id", "reg-123").apply();
        DevOptionsDialog options = tapSevenTimes(logo);
        choose(options, R.id.dev_regId);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("reg-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(options.isShowing());

        // Send logs uploads the zipped database and reports success.
        int before = server.appLogs().size();
        options = tapSevenTimes(logo);
        options.findViewById(R.id.dev_sendLogs).performClick();
        Backend.await(() -> server.appLogs().size() > before);
        // Waits until the progress dialog is replaced by the result dialog, whose message must be
        // the success string.
        Backend.await(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(app.getString(R.string.success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.kd_message)).getText().toString());

        // Platform configuration and tracking system open their dialogs.
        assertTrue(choose(tapSevenTimes(logo), R.id.dev_platformConfig) instanceof PlatformConfigurationDialog);
        // Closes the configuration dialog before the next round of taps.
        ShadowDialog.getLatestDialog().dismiss();
        choose(tapSevenTimes(logo), R.id.dev_trackingSystem);
        // The tracking system option shows a dialog fragment, so it is found by tag rather than as
        // the latest dialog.
        assertTrue(onboarding.getSupportFragmentManager().findFragmentByTag("TrackingSystemConfigurationDialog")
                instanceof TrackingSystemDialog);

        // The encryption tester encrypts and decrypts with the app's key.
        choose(tapSevenTimes(logo), R.id.dev_encryption);
        // The option starts EncryptTest; the intent is only recorded, so the test builds the
        // activity from it.
        Intent started = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(EncryptTest.class.getName(), started.getComponent().getClassName());
        EncryptTest tester = Robolectric.buildActivity(EncryptTest.class, started).setup().get();
        EditText input = tester.findViewById(R.id.input);
        EditText result = tester.findViewById(R.id.result);
        input.setText("carpool");
        tester.findViewById(R.id.encrypt).performClick();
        String cipher = result.getText().toString();
        // The cipher must be non-empty and differ from the input, and decrypting it must give back
        // the input.
        assertNotEquals("", cipher);
        assertNotEquals("carpool", cipher);
        input.setText(cipher);
        tester.findViewById(R.id.decrypt).performClick();
        assertEquals("carpool", result.getText().toString());

        // The server selection moves the app to another server and onboarding reloads from it.
        Dialog select = choose(tapSevenTimes(logo), R.id.dev_serverChange);
        assertTrue(select instanceof SelectServerDialog);
        // The current server label shows the backend's https URL, the one the app was pointed at.
        assertEquals(server.httpsUrl(), ((TextView) select.findViewById(R.id.ssd_current_selected_server)).getText().toString());
        EditText custom = select.findViewById(R.id.ssd_enter_custom_server);
        assertTrue(custom.isEnabled());
        custom.setText(server.httpUrl());
        select.findViewById(R.id.ssd_done).performClick();
        idle();
        // After Done, the custom http URL becomes the app's selected server.
        assertEquals(server.httpUrl(), StaticConstants.getServer(app));
        assertFalse(select.isShowing());
    }

    @Test
    public void onTheProductionServerOnlyLogsAndRegistrationIdAreOffered() {
        // Selecting this URL as the server limits which options the dialog shows.
        StaticConstants.updateSelectedServer(app, "https://service.example");
        OnboardingV2 onboarding = Robolectric.buildActivity(OnboardingV2.class).setup().get();

        DevOptionsDialog options = tapSevenTimes(onboarding.findViewById(R.id.onb_logo));

        for (int id : new int[]{R.id.dev_serverChange, R.id.dev_platformConfig, R.id.dev_hijackUser,
                R.id.dev_trackingSystem, R.id.dev_strategy, R.id.dev_encryption}) {
            // assertNotEquals VISIBLE accepts both GONE and INVISIBLE.
            assertNotEquals(View.VISIBLE, options.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, options.findViewById(R.id.dev_sendLogs).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.dev_regId).getVisibility());
    }
}
