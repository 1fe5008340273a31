package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.dralevia.faxi.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Signs in, starts the launcher and opens the account tab as a user would; follows started intents. */
final class AccountSettingsScreens {

    private AccountSettingsScreens() {
    }

    /** Signs in and starts NavigationActivity, which shows the journeys tab. */
    static NavigationActivity signedIn(String email, String password) throws Exception {
        Backend.pointAppAtBackend();
        assertNull(Backend.logIn(email, password));
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Backend.await(() -> nav.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);
        while (shadowOf(nav).getNextStartedActivity() != null) {
            // drop what the start itself opened
        }
        return nav;
    }

    /** Signs in, starts NavigationActivity and taps the account tab; returns the launcher. */
    static NavigationActivity accountTab(String email, String password) throws Exception {
        NavigationActivity nav = signedIn(email, password);
        nav.findViewById(R.id.nav_fourthTab).performClick();
        Backend.await(() -> nav.getSupportFragmentManager().findFragmentByTag("USERPROFILE") != null);
        return nav;
    }

    /** Signs in, opens the account tab and returns it once it shows. */
    static AccountFragment openAccountTab(String email, String password) throws Exception {
        NavigationActivity nav = accountTab(email, password);
        Backend.await(() -> nav.getSupportFragmentManager().findFragmentByTag("USERPROFILE").isVisible());
        return (AccountFragment) nav.getSupportFragmentManager().findFragmentByTag("USERPROFILE");
    }

    /** Taps a row of the account tab. */
    static void tapRow(NavigationActivity nav, int rowId) {
        View row = nav.getSupportFragmentManager().findFragmentByTag("USERPROFILE").requireView().findViewById(rowId);
        row.performClick();
    }

    /** The next activity the given one started, checked against the expected class. */
    static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The next activity of the class the given one started (others skipped), built from its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || !next.getComponent().getClassName().equals(cls.getName())));
        assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
        return open(cls, next);
    }

    /** Starts the screen the intent names, as the system would. */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it with request. */
    static void returnResult(Activity from, Intent request, Activity finished) {
        ShadowActivity child = shadowOf(finished);
        shadowOf(from).receiveResult(request, child.getResultCode(), child.getResultIntent());
    }

    /** Answers the gallery pick the host started with the picture written to a file, as a picker app does. */
    static void answerGalleryPick(Activity host, String fileName, Bitmap picture, Bitmap.CompressFormat format)
            throws java.io.IOException {
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(host.getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(format, 90, out);
        }
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** Runs the cropper the host started and hands its result back to the host. */
    static void crop(Activity host) {
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        assertTrue(cropper.isFinishing());
        returnResult(host, crop.intent, cropper);
    }

    /** Taps a button of the dialog shown last. */
    static void tapInDialog(int buttonId) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        dialog.findViewById(buttonId).performClick();
    }

    /** Puts the signed-in user's profile fields back through the app's own update call. */
    static void restoreUser(java.util.Map<String, String> fields) {
        java.util.concurrent.atomic.AtomicReference<Object> done = new java.util.concurrent.atomic.AtomicReference<>();
        com.dralevia.faxi.net.NetworkController.getInstance().updateUserInfo(new java.util.HashMap<>(fields),
                new com.dralevia.faxi.net.NetworkController.StringServerCallback() {
                    @Override
                    public void onSuccessResponse(String response) {
                        done.set(response);
                    }

                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        done.set(error);
                    }
                });
        Backend.await(() -> done.get() != null);
    }
}
