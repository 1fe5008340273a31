/*
 * Shows the current user's running journey as a QR code in a bottom-sheet dialog, for another
 * device to scan. On construction it reads the user and the running journey from UserHelper, packs
 * the journey into a ProximityObject, converts that to advertisement text and renders it with
 * ZXing into a bitmap of about 500x500. Without a user id or a running journey, the title is
 * hidden and dismiss is called. Once shown, the sheet is forced fully expanded with zero peek
 * height, and dragging it to collapsed or hidden dismisses the dialog.
 */
package com.dralevia.faxi.journeys.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonTertiary;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeBottomSheet extends BottomSheetDialog {
    private static final String TAG = "QrCodeBottomSheet";

    /**
     * The content, including the code image, is built here in the constructor, before onCreate, so
     * everything is ready by the time showDialog shows the dialog.
     */
    public QrCodeBottomSheet(@NonNull Context context) {
        super(context, R.style.MyBottomSheetDialogTheme);
        View view = View.inflate(getContext(), R.layout.bottom_sheet_qr_code, null);
        setContentView(view);
        init(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The design_bottom_sheet container is looked up only when the dialog shows, and its
        // behavior is configured then.
        setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;

            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // With a peek height of zero, collapsed looks the same as closed, which is why the
                // callback below dismisses on either state.
                bottomSheetBehavior.setPeekHeight(0);

                bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN
                                || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });
            }
        });
    }

    private void init(View view) {
        ImageView qrImage = view.findViewById(R.id.qr_image);
        KintoButtonTertiary cancel = view.findViewById(R.id.qr_cancel);
        cancel.setOnClickListener(new TrackedViewOnClickListener(v -> dismiss()));
        TextView textTitle = view.findViewById(R.id.qr_text_title);

        User user = UserHelper.getUser();
        ActiveJourney runningJourney = UserHelper.getRunningJourney();
        // The user id must be non-null because generateProximityObject parses it with
        // Integer.parseInt.
        if (user != null && user.getId() != null && runningJourney != null) {
            Bitmap bitmap = null;
            try {
                bitmap = encodeAsBitmap(
                        ProximityObject.generateAdvertisementData(
                                generateProximityObject(runningJourney)
                        )
                );
                qrImage.setImageBitmap(bitmap);
            } catch (WriterException e) {
                Logger.error(TAG, "Error encoding QR code: " + e.toString());
                e.printStackTrace();
            }
            textTitle.setText(Utils.getFormattedName(user));
        } else {
            textTitle.setVisibility(View.GONE);
            dismiss();
        }

        CircleImageView imageView = view.findViewById(R.id.qr_profile_image);
        Utils.loadProfilePictureThumb(getContext(), imageView);
    }

    /**
     * Encodes the text as UTF-8 at error-correction level L with a one-module margin and a
     * requested 500x500 size. An IllegalArgumentException from the writer returns null. Each
     * matrix cell becomes one pixel, black when set and white otherwise, stored row by row at
     * index y*w + x; for example, cell (3, 2) in a 500-wide matrix lands at 1003.
     */
    private Bitmap encodeAsBitmap(String str) throws WriterException {
        BitMatrix result;
        try {
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            hintMap.put(EncodeHintType.MARGIN, 1);
            result = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, 500, 500, hintMap);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 500, 0, 0, w, h);
        return bitmap;
    }

    /**
     * If there is no user, the owner id falls back to -1. setEncryption is called only when the
     * journey's secret key is neither null nor empty; otherwise the object is returned without it.
     */
    private ProximityObject generateProximityObject(ActiveJourney journey) {
        User user = UserHelper.getUser();
        Integer userId = null;
        if (user != null) {
            userId = Integer.parseInt(user.getId());
        }
        else {
            userId = -1;
        }
        ProximityObject proximityObject = new ProximityObject(
                userId,
                journey.getOid(),
                journey.getDriver(),
                journey.getTag(),
                journey.getAutoAccept(),
                journey.getPin(),
                Double.valueOf(journey.getContribution())
        );

        String secretKey = journey.getSecretKey();
        if (!(secretKey == null || secretKey.equals(""))) {
            proximityObject.setEncryption(secretKey);
        }

        return proximityObject;
    }

    /**
     * Records the screen hit before showing the dialog.
     */
    public void showDialog(NavigationActivity activity) {
        FirebaseScreenHit.trackQRCodeBottomSheet(activity);
        this.show();
    }
}
