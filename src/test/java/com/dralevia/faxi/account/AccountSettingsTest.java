/*
 * Drives the account settings screens end to end against the stub backend. Each test signs in
 * through AccountSettingsScreens, opens the account tab, taps a row, builds the started activity
 * from its intent and then acts on views as a user would. Saves are asynchronous network calls, so
 * results are checked with Backend.await on the user stored by UserHelper rather than straight
 * after a click. Tests that change server-side profile fields end with restoreUser, so the seeded
 * accounts start from the same values for later tests. Local-only settings are read back from
 * shared preferences at once.
 */
package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDelegate;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.ThemeHelper;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /** A changed preference is confirmed, saved and read back into the stored user. */
    @Test
    public void carpoolingPreferencesAreSaved() throws Exception {
        // Signs in as the admin seed account and waits for the account tab before any row is
        // tapped.
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_carpooling_preferences);
        CarpoolingPreferencesActivity prefs = AccountSettingsScreens.open(CarpoolingPreferencesActivity.class,
                AccountSettingsScreens.started(nav, CarpoolingPreferencesActivity.class));
        View bar = prefs.findViewById(R.id.user_profile_bottom_layout);
        // The save bar stays hidden until a preference differs from its stored value.
        assertEquals(View.GONE, bar.getVisibility());

        prefs.findViewById(R.id.user_profile_quiet_yes).performClick();
        prefs.findViewById(R.id.user_profile_smoking_no).performClick();
        // The changed answers make the save bar appear.
        assertEquals(View.VISIBLE, bar.getVisibility());
        prefs.findViewById(R.id.user_profile_save).performClick();
        // Save asks for confirmation first; nothing is sent until the dialog's positive button is
        // tapped.
        AccountSettingsScreens.tapInDialog(R.id.kd_positive_button);

        // Waiting on both conditions covers the full round trip: the stored user is refreshed, and
        // the bar hides again once the save has succeeded.
        Backend.await(() -> "Y".equals(UserHelper.getUser().getQuiet()) && bar.getVisibility() == View.GONE);
        assertEquals("N", UserHelper.getUser().getSmoke());
        // Gender was not touched, so the admin's stored "O" must come back unchanged.
        assertEquals("O", UserHelper.getUser().getGender());
        // The screen keeps showing the saved choice after the user is refreshed.
        assertTrue(((RadioButton) prefs.findViewById(R.id.user_profile_quiet_yes)).isChecked());
        // Puts the admin's original quiet and smoking answers back for later tests.
        AccountSettingsScreens.restoreUser(Map.of("quiet", "D", "smoke", "D"));
    }

    /** A preference left as it was keeps its stored value, here Alice's same-gender "N". */
    @Test
    public void untouchedPreferencesKeepTheirStoredValues() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_carpooling_preferences);
        CarpoolingPreferencesActivity prefs = AccountSettingsScreens.open(CarpoolingPreferencesActivity.class,
                AccountSettingsScreens.started(nav, CarpoolingPreferencesActivity.class));

        // Only the quiet answer changes; same-gender is left as loaded.
        prefs.findViewById(R.id.user_profile_quiet_yes).performClick();
        prefs.findViewById(R.id.user_profile_save).performClick();
        AccountSettingsScreens.tapInDialog(R.id.kd_positive_button);

        Backend.await(() -> "Y".equals(UserHelper.getUser().getQuiet()));
        // Checks that the save did not overwrite the untouched field with a default.
        assertEquals("N", UserHelper.getUser().getSamegender());
        AccountSettingsScreens.restoreUser(Map.of("quiet", "D", "samegender", "N"));
    }

    /** Switching can-drive on with a registration saves both. */
    @Test
    public void vehicleInformationIsSaved() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_vehicle_information);
        VehicleInformationActivity vehicle = AccountSettingsScreens.open(VehicleInformationActivity.class,
                AccountSettingsScreens.started(nav, VehicleInformationActivity.class));

        KintoSwitch canDrive = vehicle.findViewById(R.id.user_profile_can_drive);
        // Precondition: the admin account starts with can-drive off, which the restore below
        // re-establishes.
        assertFalse(canDrive.isChecked());
        canDrive.performClick();
        ((EditText) vehicle.findViewById(R.id.user_profile_registration)).setText("GT21 VAN");
        vehicle.findViewById(R.id.user_profile_save).performClick();
        // A confirmation dialog may or may not appear on this save, so it is answered only when
        // one is showing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            AccountSettingsScreens.tapInDialog(R.id.kd_positive_button);
        }

        // The registration is compared exactly as typed, including the space.
        Backend.await(() -> "GT21 VAN".equals(UserHelper.getUser().getVrm()));
        assertEquals("Y", UserHelper.getUser().getCandrive());
        // Resets the vehicle fields to the admin's seeded values, need included.
        AccountSettingsScreens.restoreUser(Map.of("vrm", "", "candrive", "N", "need", "DP"));
    }

    /** A picked car photo is cropped and uploaded on save, then deleted after a confirm. */
    @Test
    public void carPhotoIsUploadedAndDeleted() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_vehicle_information);
        VehicleInformationActivity vehicle = AccountSettingsScreens.open(VehicleInformationActivity.class,
                AccountSettingsScreens.started(nav, VehicleInformationActivity.class));

        // Tapping the photo opens the picture dialog; choosing the library starts a gallery pick
        // intent.
        vehicle.findViewById(R.id.vehicle_information_photo).performClick();
        AccountSettingsScreens.tapInDialog(R.id.pp_dialog_library);
        Intent pick = shadowOf(vehicle).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(vehicle.getCacheDir(), "car.jpg");
        // A 320 by 240 red bitmap is written as JPEG to the cache dir and returned by file Uri as
        // the pick result, as a picker app would.
        Bitmap picked = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(vehicle).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The pick must be followed by a start of the cropper, whose result is then handed back as
        // the system would deliver it.
        Intent crop = AccountSettingsScreens.started(vehicle, CropImageActivity.class);
        AccountSettingsScreens.returnResult(vehicle, crop, AccountSettingsScreens.open(CropImageActivity.class, crop));
        // A cropped but unsaved photo counts as a change, so the save bar shows.
        assertEquals(View.VISIBLE, vehicle.findViewById(R.id.user_profile_bottom_layout).getVisibility());

        vehicle.findViewById(R.id.user_profile_save).performClick();
        // tscarpic is checked for null first since it may be unset before the upload; a nonzero
        // timestamp marks an uploaded picture.
        Backend.await(() -> UserHelper.getUser().getTscarpic() != null && UserHelper.getUser().getTscarpic() != 0);

        vehicle.findViewById(R.id.vehicle_information_photo).performClick();
        // Delete takes two taps: the option in the picture dialog, then the positive button of the
        // confirmation.
        AccountSettingsScreens.tapInDialog(R.id.pp_dialog_delete);
        AccountSettingsScreens.tapInDialog(R.id.kd_positive_button);
        // A timestamp of 0 marks that no car photo is stored, which also returns the admin to its
        // starting state.
        Backend.await(() -> UserHelper.getUser().getTscarpic() == 0);
    }

    /** The essential-notifications switch is stored. */
    @Test
    public void notificationSwitchIsStored() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_notifications);
        NotificationsActivity notifications = AccountSettingsScreens.open(NotificationsActivity.class,
                AccountSettingsScreens.started(nav, NotificationsActivity.class));

        // The switch writes straight to the default shared preferences, so no await is needed
        // before reading.
        notifications.findViewById(R.id.not_essential_switch).performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(nav).getBoolean(StaticConstants.Notification_essential_prefs, false));
    }

    /** The theme dialog stores and applies dark, then follows the system again. */
    @Test
    public void themeDialogSetsTheNightMode() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_apptheme);
        AccountSettingsScreens.tapInDialog(R.id.dct_radio_dark);

        // The choice applies at once through AppCompatDelegate and is also stored under
        // ThemeHelper.APP_THEME.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(ThemeHelper.DARK_MODE, nav.getSharedPreferences(ThemeHelper.THEME_PREFERENCES, Context.MODE_PRIVATE)
                .getString(ThemeHelper.APP_THEME, null));
        // Choosing an option closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        AccountSettingsScreens.tapRow(nav, R.id.account_apptheme);
        // Reopening the dialog shows the stored choice checked, which proves it is read back.
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.dct_radio_dark)).isChecked());
        AccountSettingsScreens.tapInDialog(R.id.dct_radio_system);
        // Choosing system puts the global night mode back to following the device.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    /** Hiding the last-active time is saved and read back. */
    @Test
    public void lastActiveCanBeHidden() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_last_activity);
        AccountLastActivity last = AccountSettingsScreens.open(AccountLastActivity.class,
                AccountSettingsScreens.started(nav, AccountLastActivity.class));
        KintoSwitch lastActive = last.findViewById(R.id.last_activity_switch);
        // The admin account starts with the last-active time shown.
        assertTrue(lastActive.isChecked());

        lastActive.performClick();

        // One tap saves immediately, with no save bar or dialog, and the stored user reads "N"
        // once the server has answered.
        Backend.await(() -> "N".equals(UserHelper.getUser().getSnowLastactive()));
        assertFalse(lastActive.isChecked());
        // Shows the last-active time again for later tests.
        AccountSettingsScreens.restoreUser(Map.of("show_lastactive", "Y"));
    }
}
