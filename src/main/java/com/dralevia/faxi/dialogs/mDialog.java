/*
 * A Dialog whose dismiss() is intercepted: while firstDismiss is set, the call clears the flag and
 * goes to the listener instead of closing, and only a later call with the flag clear closes the
 * window. Owners set firstDismiss back to true to intercept the next dismiss as well.
 */
package com.dralevia.faxi.dialogs;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog that hands its first dismiss to a listener instead of closing
 */
public class mDialog extends Dialog {

    public interface OnDismissListener {
        void onDismiss();
    }

    public boolean firstDismiss = true;
    private OnDismissListener dismissListener;

    public mDialog(FindCommunityFilterDialog findCommunityFilterDialog, Context context, int resId) {
        super(context, resId);
        this.dismissListener = findCommunityFilterDialog;
    }

    public mDialog(WalletDialog walletDialog, Context context, int resId) {
        super(context, resId);
        this.dismissListener = walletDialog;
    }

    @Override
    public void dismiss() {
        if(firstDismiss) {
            firstDismiss = false;
            dismissListener.onDismiss();
        } else {
            super.dismiss();
        }
    }

}
