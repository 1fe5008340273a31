/*
 * Tests the profile picture flows from the account tab: a gallery pick or a camera photo is
 * cropped and uploaded, then fetched over HTTP from the backend, and the gallery test also deletes
 * it. Upload and delete finish asynchronously, so completion is detected by polling the cached
 * user's tspic: nonzero after upload, zero after delete. picture() builds an authenticated GET for
 * a user's file so the served status, type and size can be checked. The camera test registers a
 * camera activity and replays the permission grant and capture result itself.
 */
package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

    @Test
    public void aGalleryPictureIsCroppedUploadedServedAndDeleted() throws Exception {
        AccountFragment account = AccountSettingsScreens.openAccountTab(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        Activity nav = account.requireActivity();
        // The user id is read once after login; picture() uses it to address this user's file.
        String uid = UserHelper.getUser().getId();

        // Gallery: the picker answers with a picture file.
        account.requireView().findViewById(R.id.account_photo_holder).performClick();
        // The options dialog is the latest dialog shown after tapping the photo holder.
        ShadowDialog.getLatestDialog().findViewById(R.id.pp_dialog_library).performClick();
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        AccountSettingsScreens.answerGalleryPick(nav, "picked.jpg", photo, Bitmap.CompressFormat.JPEG);

        // The cropper runs and hands its result back to the fragment.
        AccountSettingsScreens.crop(nav);
        // A nonzero tspic shows the upload was accepted and the cached user updated.
        Backend.await(() -> UserHelper.getUser().getTspic() != 0);

        HttpURLConnection get = picture(uid);
        // A 200 with image/jpeg shows the server serves the stored picture.
        assertEquals(200, get.getResponseCode());
        assertEquals("image/jpeg", get.getContentType());

        // Delete: the option shows now that there is a picture, and asks first.
        account.requireView().findViewById(R.id.account_photo_holder).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.pp_dialog_delete).performClick();
        // Delete opens a confirmation dialog; its positive button sends the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.kd_positive_button).performClick();
        Backend.await(() -> UserHelper.getUser().getTspic() == 0);
        // After the delete, the same request gets 404.
        assertEquals(404, picture(uid).getResponseCode());
    }

    @Test
    public void aCameraPhotoIsWrittenThroughTheFileProviderCroppedAndUploaded() throws Exception {
        AccountFragment account = AccountSettingsScreens.openAccountTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        Activity nav = account.requireActivity();
        ShadowActivity shadowNav = shadowOf(nav);
        String uid = UserHelper.getUser().getId();
        // A camera app is installed; its capture activity takes the default category, as
        // Intent.resolveActivity looks only at default activities.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without the default category, resolveActivity would not find the camera and the app
        // could not launch it.
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(nav.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(nav.getPackageManager()).addIntentFilterForActivity(camera, capturing);

        // The camera permission is asked first; the system grants it and answers the activity.
        account.requireView().findViewById(R.id.account_photo_holder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pp_dialog_take_photo).performClick();
        // The permission request uses code 102, and the same code must be passed back below.
        assertEquals(102, shadowNav.getLastRequestedPermission().requestCode);
        shadowOf(nav.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The test grants the permission and calls the callback itself with code 102, since no
        // system dialog answers here.
        nav.onRequestPermissionsResult(102, new String[]{android.Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // After the grant, the app starts the capture intent for a result; its EXTRA_OUTPUT URI
        // must come from the app's FileProvider authority.
        ShadowActivity.IntentForResult capture = shadowNav.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dralevia.faxi.fileprovider", output.getAuthority());

        // The camera app writes the photo where it was told and answers with no data.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Writing through the content resolver to that URI plays the camera app's part.
        try (OutputStream out = nav.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With null data, the app has to read the photo from the URI it handed out, not from the
        // result intent.
        shadowNav.receiveResult(capture.intent, Activity.RESULT_OK, null);

        AccountSettingsScreens.crop(nav);
        Backend.await(() -> UserHelper.getUser().getTspic() != 0);

        HttpURLConnection get = picture(uid);
        assertEquals(200, get.getResponseCode());
        Bitmap served = BitmapFactory.decodeStream(get.getInputStream());
        // A 640x480 photo served with equal width and height shows that the crop made it square.
        assertEquals(served.getWidth(), served.getHeight());
    }

    /**
     * Returns an unopened connection; the request is sent when the caller reads the response code
     * or stream. The sid header carries the logged-in session.
     */
    private static HttpURLConnection picture(String uid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.server().httpUrl() + "/api/user/" + uid
                + "?file=PROFILEPIC").openConnection();
        c.setRequestProperty("sid", UserHelper.getSid());
        return c;
    }
}
