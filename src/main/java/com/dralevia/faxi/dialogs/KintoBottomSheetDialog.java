/*
 * Bottom-sheet dialog that opens fully expanded and can be locked so that a drag gesture snaps it
 * back open instead of moving it. The show listener installed in onCreate sets up the behavior and
 * a state callback. That callback reads lockDialog on every state change, so setLockDialog takes
 * effect whether it is called before or after show.
 */
package com.dralevia.faxi.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dralevia.faxi.R;

public class KintoBottomSheetDialog extends BottomSheetDialog {

    /**
     * Read by the bottom-sheet callback each time the state changes; it is false by default, so
     * dragging works until setLockDialog(true) is called.
     */
    boolean lockDialog;

    public KintoBottomSheetDialog(@NonNull Context context) {
        super(context, R.style.MyBottomSheetDialogThemeNotDimmed);
        lockDialog = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

            // Looked up on each show; if no view with this id exists, no behavior setup or lock is
            // installed.
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(0);

                behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_DRAGGING && lockDialog) {
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    }
                });
            }
        });
    }

    public void setLockDialog(boolean lockDialog) {
        this.lockDialog = lockDialog;
    }

}
