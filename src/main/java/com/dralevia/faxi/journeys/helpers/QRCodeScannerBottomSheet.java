/*
 * Hosts a QR-code camera scanner inside a bottom sheet that starts hidden and is opened through
 * expand. The sheet's state callback ties camera use to the sheet: expanding starts the ZXing
 * camera, while collapsing or hiding stops it and notifies the registered IQRCodeBottomSheet. Each
 * scan result is parsed into a ProximityObject, and its owner id is compared with the one stored
 * in shared preferences. A dialog then either reports a mismatch or asks the user to confirm, and
 * every dialog button resumes the preview. A paged ViewPager drives three dot indicators, and a
 * hint overlay hides itself after five seconds or on tap.
 */
package com.dralevia.faxi.journeys.helpers;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoBottomSheetHeader;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeScannerBottomSheet extends CoordinatorLayout {
    private static final String TAG = "QRCodeView";
    /**
     * Listener set through setIqrCodeBottomSheet. The state callback and the confirm button check
     * it for null, but expand calls it without a check when camera permission is missing, so it
     * must be set before expand can reach that branch.
     */
    private IQRCodeBottomSheet iqrCodeBottomSheet;
    private ImageView dotFirst;
    private ImageView dotSecond;
    private ImageView dotThird;

    private ImageView qrImageDescription;
    private TextView  qrImageDescriptionText;
    private BottomSheetBehavior bottomSheetBehavior;
    private ZXingScannerView scannerView;
    /**
     * The Handler is bound to the looper of the thread that builds the view. mRunnable hides the
     * hint overlay; showQRImageDescription posts it, and both hideQRImageDescription and
     * stopCamera cancel it.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    public QRCodeScannerBottomSheet(@NonNull Context context) {
        super(context);
        init();
    }

    public QRCodeScannerBottomSheet(@NonNull Context context,
            @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QRCodeScannerBottomSheet(@NonNull Context context,
            @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors. It inflates the layout into this view, wires the hint
     * overlay, scanner, header, sheet behavior and page dots, and finally leaves the sheet hidden.
     */
    private void init() {
        inflate(getContext(), R.layout.bottom_sheet_qr_code_scanner, this);
        qrImageDescription = findViewById(R.id.qr_image_description);
        qrImageDescription.setOnClickListener(new TrackedViewOnClickListener(view -> {
            hideQRImageDescription();
        }));

        dotFirst  = findViewById(R.id.fwv_image_dot_first);
        dotSecond = findViewById(R.id.fwv_image_dot_second);
        dotThird  = findViewById(R.id.fwv_image_dot_third);

        qrImageDescriptionText = findViewById(R.id.qr_text_image_description);

        // The scanner is built in code and added to the qr_scanner frame. With the laser off and
        // the laser and border colors at 0 (fully transparent), only the camera preview shows.
        scannerView = new ZXingScannerView(getContext());
        scannerView.setLaserEnabled(false);
        scannerView.setLaserColor(0);
        scannerView.setBorderColor(0);
        // resultHandler is an instance field initializer, which runs after super() returns and
        // before init is called, so it is already non-null here.
        scannerView.setResultHandler(resultHandler);

        dotFirst  = findViewById(R.id.qr_image_dot_first);
        dotSecond = findViewById(R.id.qr_image_dot_second);
        dotThird  = findViewById(R.id.qr_image_dot_third);

        FrameLayout cameraFrame = findViewById(R.id.qr_scanner);
        cameraFrame.addView(scannerView);

        mHandler = new Handler();
        mRunnable = () -> {
            hideQRImageDescription();
        };

        KintoBottomSheetHeader header = findViewById(R.id.bottom_sheet_header);
        header.initTexts(getContext().getString(R.string.join_via_code), "bs_qr_code_done");
        // The header button hides the sheet only when it is fully expanded; a tap in any other
        // state does nothing.
        header.setButtonOnClickListener(new TrackedViewOnClickListener(view -> {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                hide();
            }
        }));

        ConstraintLayout bottomSheetHolder = findViewById(R.id.bottom_sheet_holder);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetHolder);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                Logger.e(TAG, "newState " + newState);
                switch (newState) {
                    // Collapsed counts as closed just like hidden, so a sheet dragged down to its
                    // collapsed position also tells the listener and releases the camera.
                    case BottomSheetBehavior.STATE_COLLAPSED:
                    case BottomSheetBehavior.STATE_HIDDEN:
                        if (iqrCodeBottomSheet != null) {
                            iqrCodeBottomSheet.onHidden();
                        }
                        stopCamera();
                        break;
                    // Full expansion is the only state that opens the camera; the case then falls
                    // through to default, which just breaks.
                    case BottomSheetBehavior.STATE_EXPANDED: // when expand
                        startCamera();
                    default:
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // onPageSelected clears every dot and then highlights the dot for the new page. Pages 0 to
        // 2 each leave exactly one dot selected, and any other index leaves all three cleared.
        ViewPager qrViewPager = findViewById(R.id.qr_view_pager);
        qrViewPager.setAdapter(new FaxiQrCodeAdapter(getContext()));
        qrViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                deselectAll();

                switch (i) {
                    case 0:
                        dotFirst.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.indicator_selected_dot_black, null));
                        break;
                    case 1:
                        dotSecond.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.indicator_selected_dot_black, null));
                        break;
                    case 2:
                        dotThird.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.indicator_selected_dot_black, null));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // ViewPager does not call onPageSelected for the starting page, so page 0's dot is
        // highlighted by hand here.
        deselectAll();

        dotFirst.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_selected_dot_black, null));

        // Starting hidden keeps the camera off until expand reaches the expanded state.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Records the screen hit, makes the view visible and shows the hint overlay for five seconds.
     * The sheet expands, and so starts the camera, only when CAMERA permission is already granted.
     * Otherwise the listener is asked to request it, and nothing here expands the sheet
     * afterwards.
     */
    public void expand(NavigationActivity context) {
        FirebaseScreenHit.trackQRCodeScannerBottomSheet(context);
        setVisibility(VISIBLE);

        showQRImageDescription();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        else {
            iqrCodeBottomSheet.requestCameraPermission();
        }
    }

    /**
     * BottomSheetBehavior rejects STATE_HIDDEN on a sheet that is not hideable, so hideable is set
     * first. The resulting state change stops the camera through the callback.
     */
    public void hide() {
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }


    public void setIqrCodeBottomSheet(IQRCodeBottomSheet iBottomSheet) {
        this.iqrCodeBottomSheet = iBottomSheet;
    }

    /**
     * Also cancels the pending auto-hide, so a tap before the five seconds are up leaves no stale
     * task behind.
     */
    private void hideQRImageDescription() {
        qrImageDescription.setVisibility(GONE);
        qrImageDescriptionText.setVisibility(GONE);
        mHandler.removeCallbacks(mRunnable);
    }

    private void showQRImageDescription() {
        qrImageDescription.setVisibility(VISIBLE);
        qrImageDescriptionText.setVisibility(VISIBLE);
        // Each call posts another task 5000 ms out; removeCallbacks later drops every pending post
        // of this same runnable.
        mHandler.postDelayed(mRunnable, 5000);
    }

    public int getState() {
        return bottomSheetBehavior.getState();
    }

    /**
     * The stored owner id defaults to -1 when none is saved, and the journey counts as foreign
     * whenever the scanned oid differs. For example, saved 42 and scanned 42 gives the
     * confirmation dialog, while no saved id (-1) and scanned 42 gives the error dialog.
     * ZXingScannerView pauses decoding after delivering a result, so scanning resumes only when a
     * dialog button calls resumeCameraPreview.
     */
    ZXingScannerView.ResultHandler resultHandler = result -> {
        Logger.debug("Scan result: " + result.getText());

        SharedPreferences preferences =
                getContext().getSharedPreferences("Journey_info_shared_prefs",
                        Context.MODE_PRIVATE);
        int savedJourneyOwnerId = preferences.getInt("SHARED_PREF_OID", -1);
        ProximityObject generatedProximityObject =
                ProximityObject.parseAdvertisementData(result.getText());
        int scannedJourneyOwnerId = generatedProximityObject.getOid();
        boolean journeyIsForeign = scannedJourneyOwnerId != savedJourneyOwnerId;

        showQRCodeDialog(generatedProximityObject, journeyIsForeign);
    };

    /**
     * The dialog cannot be cancelled, so a button press is the only way out, and every button
     * resumes the preview. On confirm with a listener, the object is handed over and the sheet
     * hides, which stops the camera through the callback; the resume call after that still runs.
     * With no listener, confirm only resumes scanning.
     */
    private void showQRCodeDialog(ProximityObject proximityObject, boolean shouldShowErrorDueJourneyIsForeign) {
        KintoDialog.KintoDialogBuilder dialogBuilder =
                new KintoDialog.KintoDialogBuilder(getContext()).setCancelable(false);

        if (shouldShowErrorDueJourneyIsForeign) {
            dialogBuilder.setTitle(getContext().getString(R.string.community_error_title));
            dialogBuilder.setMessage(getContext().getString(R.string.community_error_message));
            dialogBuilder.setPositiveButton(getContext().getString(R.string.ok),
                    "community_error_dialog_ok",
                    () -> scannerView.resumeCameraPreview(resultHandler));
        } else {
            dialogBuilder.setTitle(getContext().getString(R.string.driver_found_title));
            dialogBuilder.setMessage(getContext().getString(R.string.driver_found_message));
            dialogBuilder.setPositiveButton(getContext().getString(R.string.yes),
                    "driver_found_dialog_yes",
                    () -> {
                        if (iqrCodeBottomSheet != null) {
                            iqrCodeBottomSheet.onScanResult(proximityObject);
                            hide();
                        }
                        scannerView.resumeCameraPreview(resultHandler);
                    });
            dialogBuilder.setNegativeButton(getContext().getString(R.string.no),
                    "driver_found_dialog_no",
                    () -> scannerView.resumeCameraPreview(resultHandler));
        }
        KintoDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void deselectAll() {
        dotFirst.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_notselected_dot, null));
        dotSecond.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_notselected_dot, null));
        dotThird.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_notselected_dot, null));
    }

    /**
     * Opening the camera alone is not enough: the handler is registered again so decoding
     * restarts. The state callback calls this on full expansion.
     */
    public void startCamera() {
        if (scannerView != null && resultHandler != null) {
            scannerView.startCamera();
            scannerView.resumeCameraPreview(resultHandler);
        }
    }

    /**
     * Releases the camera and cancels any pending hint auto-hide; the state callback calls this on
     * collapse or hide.
     */
    public void stopCamera() {
        if (scannerView != null && mHandler != null && mRunnable != null) {
            scannerView.stopCamera();
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Host callbacks. onHidden fires on every collapse or hide, onScanResult fires only after the
     * user confirms a non-foreign scan, and requestCameraPermission fires when expand finds the
     * permission missing.
     */
    public interface IQRCodeBottomSheet {
        void onHidden();
        void onScanResult(ProximityObject proximityObject);
        void requestCameraPermission();
    }
}
