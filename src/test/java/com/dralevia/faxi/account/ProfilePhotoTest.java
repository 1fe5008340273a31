package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.testsupport.Backend;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

    @Test
    public void aGalleryPictureIsCroppedUploadedServedAndDeleted() throws Exception {
        AccountFragment account = AccountScreens.openAccountTab(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        Activity nav = account.requireActivity();
        ShadowActivity shadowNav = shadowOf(nav);
        String uid = UserHelper.getUser().getId();

        // Gallery: the picker answers with a picture file.
        account.requireView().findViewById(R.id.account_photo_holder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pp_dialog_library).performClick();
        ShadowActivity.IntentForResult pick = shadowNav.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(nav.getCacheDir(), "picked.jpg");
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowNav.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The cropper runs and hands its result back to the fragment.
        ShadowActivity.IntentForResult crop = shadowNav.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        assertTrue(cropper.isFinishing());
        shadowNav.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Backend.await(() -> UserHelper.getUser().getTspic() != 0);

        HttpURLConnection get = picture(uid);
        assertEquals(200, get.getResponseCode());
        assertEquals("image/jpeg", get.getContentType());

        // Delete: the option shows now that there is a picture, and asks first.
        account.requireView().findViewById(R.id.account_photo_holder).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.pp_dialog_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kd_positive_button).performClick();
        Backend.await(() -> UserHelper.getUser().getTspic() == 0);
        assertEquals(404, picture(uid).getResponseCode());
    }

    private static HttpURLConnection picture(String uid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.server().httpUrl() + "/api/user/" + uid
                + "?file=PROFILEPIC").openConnection();
        c.setRequestProperty("sid", UserHelper.getSid());
        return c;
    }
}
