/*
 * Runs a QR pickup on one device with two accounts. The driver starts a journey and opens his QR
 * sheet, and decode reads the code's text back from the displayed bitmap with ZXing. His local
 * journeys are then ended and the passenger starts searching with the camera permission granted.
 * Her scanner's private result handler is fed the decoded text, and confirming puts the driver in
 * her circle. joinFirstInCircle then joins her to the same server journey as the driver.
 */
package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.journeys.helpers.QRCodeScannerBottomSheet;
import com.dralevia.faxi.journeys.helpers.QrCodeBottomSheet;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.pocs.ProximityObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;

import backendstub.BackendServer;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** The passenger scans the QR code the driver shows and joins the driver's journey. */
@RunWith(RobolectricTestRunner.class)
public class PickupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPassengerJoinsTheDriverByScanningItsCode() throws Exception {
        // Bob's phone: a driver journey and its QR code on screen.
        JourneyScreen driver = JourneyScreen.open(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        // Mode 0 starts a driver journey; tapping the QR button then shows a QrCodeBottomSheet.
        ActiveJourney drive = driver.startJourney(0);
        driver.view(R.id.ajv_qr_code).performClick();
        ShadowLooper.idleMainLooper();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr instanceof QrCodeBottomSheet);
        String code = decode(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable()).getBitmap());
        driver.activity.finish();

        // Alice's phone (the same device here: Bob's local journey is not hers).
        UserHelper.endAllJourneys();
        // Camera is granted up front, so the scanner opens straight away. In MissingServicesTest,
        // without this grant, the same path requests the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        JourneyScreen passenger = JourneyScreen.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        passenger.startJourney(1);
        passenger.view(R.id.ajv_qr_code).performClick();
        ShadowLooper.idleMainLooper();
        QRCodeScannerBottomSheet scanner = passenger.view(R.id.journey_qr_code_bottom_sheet);
        // The camera stand-in: the scanner view hands its handler what it decoded.
        Field handler = QRCodeScannerBottomSheet.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        ((ZXingScannerView.ResultHandler) handler.get(scanner)).handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        ShadowLooper.idleMainLooper();
        JourneyScreen.clickInLatestDialog(app.getString(R.string.yes));

        // The scanned driver shows in the passenger's circle, ready to be tapped to join.
        RecyclerView circle = passenger.view(R.id.inner_circle_recycler);
        assertEquals(1, circle.getAdapter().getItemCount());
        // The scanned text parses to the driver's id and to a driver flag, which ties the circle
        // entry to him.
        assertEquals(ProximityObject.parseAdvertisementData(code).getId(), Integer.parseInt(drive.getDriverId()));
        assertTrue(ProximityObject.parseAdvertisementData(code).isDriver());

        // She taps him (POST /api/user/{uid}/journey): her trax rides in his journey, awaiting his approval.
        ActiveJourney ride = passenger.joinFirstInCircle();
        assertEquals(drive.getDriverId(), ride.getDriverId());
        // The ride takes the jid of the driver's server journey, and the server reports the same
        // jid for the ride.
        assertEquals(JourneyScreen.serverJid(drive), ride.getJid());
        assertEquals(ride.getJid(), JourneyScreen.serverJid(ride));
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Copies the bitmap into row-major ARGB ints with the stride equal to the width; for
        // example, a 300×300 bitmap gives 90,000 entries. These become a luminance source for
        // ZXing.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // PURE_BARCODE tells the reader that the image holds only an unrotated code, which is how
        // the sheet draws it. If no code is found, decode throws instead of returning.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
