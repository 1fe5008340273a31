/*
 * Shows a simple message with a title and a single OK button, unless the activity behind the
 * context is already finishing. The context must be an Activity, since it is cast to one.
 */
package com.dralevia.faxi.dialogs;

import android.app.Activity;
import android.content.Context;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;

public class MessageDialog {
    public static void buildDialog(Context context, String title, String message) {

        if (!((Activity) context).isFinishing()) {
            KintoDialog.KintoDialogBuilder kintoDialogBuilder = new KintoDialog.KintoDialogBuilder(context);
            kintoDialogBuilder
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.ok), "dialog_ok", null)
            .create().show();

        }
    }
}
