package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

/**
 * Thin wrapper over a configured AlertDialog. Instances come only from
 * KintoDialogBuilder.create().
 */
public class KintoDialog {
    private final AlertDialog alertDialog;

    private KintoDialog(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }

    public void show() {
        alertDialog.show();
    }

    public void dismiss() {
        alertDialog.dismiss();
    }

    public boolean isShowing() {
        return alertDialog.isShowing();
    }

    public void cancel() {
        alertDialog.cancel();
    }

    /**
     * The AlertDialog exists from the constructor on, and each setter changes its views directly.
     * Setters called after create() still affect the dialog, except setCancelable, which is
     * applied only in create().
     */
    public static class KintoDialogBuilder {
        private final AlertDialog alertDialog;
        private final TextView dialogTitle;
        private final TextView dialogMessage;
        private final KintoButtonAlert dialogPositiveButton;
        private final KintoButtonTertiary dialogNegativeButton;
        private final KintoButtonTertiary dialogNeutralButton;
        private boolean cancelable = false;

        public KintoDialogBuilder(Context context) {
            View view = View.inflate(context, R.layout.kinto_dialog, null);
            dialogTitle = view.findViewById(R.id.kd_title);
            // The title and all three buttons start hidden and appear only when their setter is
            // called. The message stays visible even if never set.
            dialogTitle.setVisibility(View.GONE);

            dialogMessage = view.findViewById(R.id.kd_message);

            dialogPositiveButton = view.findViewById(R.id.kd_positive_button);
            dialogPositiveButton.setVisibility(View.GONE);
            dialogNegativeButton = view.findViewById(R.id.kd_negative_button);
            dialogNegativeButton.setVisibility(View.GONE);
            dialogNeutralButton = view.findViewById(R.id.kd_neutral_button);
            dialogNeutralButton.setVisibility(View.GONE);

            // Created without AlertDialog buttons; the buttons in the inflated layout are used
            // instead.
            alertDialog = new AlertDialog.Builder(context)
                    .create();

            alertDialog.setView(view);
        }

        /**
         * Add title to the dialog
         *
         * @param text String title
         */
        public KintoDialogBuilder setTitle(String text) {
            dialogTitle.setText(text);
            dialogTitle.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * Add title to the dialog
         *
         * @param spanned Spanned title
         */
        public KintoDialogBuilder setTitle(Spanned spanned) {
            dialogTitle.setText(spanned);
            dialogTitle.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * Add content description to the dialog
         *
         * @param text String description
         */
        public KintoDialogBuilder setMessage(String text) {
            dialogMessage.setText(text);
            return this;
        }

        /**
         * Add content description to the dialog
         *
         * @param spanned Spanned description
         */
        public KintoDialogBuilder setMessage(Spanned spanned) {
            dialogMessage.setText(spanned);
            return this;
        }

        /**
         * Add positive button to the dialog
         *
         * @param text     String button text
         * @param tag      String button tag
         * @param listener callback
         */
        public KintoDialogBuilder setPositiveButton(
                String text,
                String tag,
                PositiveButtonInterface listener
        ) {
            dialogPositiveButton.setVisibility(View.VISIBLE);
            dialogPositiveButton.setText(text);
            // The tag is stored as the button's view tag. The listener may be null, and then a
            // click only dismisses.
            dialogPositiveButton.setTag(tag);
            dialogPositiveButton.setOnClickListener(
                    new TrackedViewOnClickListener(view -> {
                                if (listener != null) {
                                    listener.onPositiveButtonClick();
                                }
                                // Dismiss runs after the callback, so the callback still sees the
                                // dialog showing. It dismisses rather than cancels, so an
                                // OnCancelListener is not called.
                                alertDialog.dismiss();
                            }
                    )
            );
            return this;
        }

        /**
         * Add negative button to the dialog
         *
         * @param text     String button text
         * @param tag      String button tag
         * @param listener callback
         */
        public KintoDialogBuilder setNegativeButton(
                String text,
                String tag,
                NegativeButtonInterface listener
        ) {
            dialogNegativeButton.setVisibility(View.VISIBLE);
            dialogNegativeButton.setText(text);
            dialogNegativeButton.setTag(tag);
            dialogNegativeButton.setOnClickListener(
                    new TrackedViewOnClickListener(view -> {
                                if (listener != null) {
                                    listener.onNegativeButtonClick();
                                }
                                alertDialog.dismiss();
                            }
                    )
            );
            return this;
        }

        /**
         * Add neutral button to the dialog
         *
         * @param text     String button text
         * @param tag      String button tag
         * @param listener callback
         */
        public KintoDialogBuilder setNeutralButton(
                String text,
                String tag,
                NeutralButtonInterface listener
        ) {
            dialogNeutralButton.setVisibility(View.VISIBLE);
            dialogNeutralButton.setText(text);
            dialogNeutralButton.setTag(tag);
            dialogNeutralButton.setOnClickListener(
                    new TrackedViewOnClickListener(view -> {
                                if (listener != null) {
                                    listener.onNeutralButtonClick();
                                }
                                alertDialog.dismiss();
                            }
                    )
            );
            return this;
        }

        /**
         * This method control cancellation of the dialog, possibility to cancel by pressing
         * outside of the dialog or in Android devices by pressing back button
         *
         * @param cancelable boolean [true/false]
         */
        public KintoDialogBuilder setCancelable(
                boolean cancelable
        ) {
            // Only stored here. It takes effect when create() applies it, so a call after create()
            // changes nothing.
            this.cancelable = cancelable;
            return this;
        }

        /**
         * This method can be used to set the positive button type
         *
         * @param type KintoButtonAlert.ButtonType
         */
        public KintoDialogBuilder setPositiveBG(
                KintoButtonAlert.ButtonType type) {
            // Affects only the positive button, the one KintoButtonAlert in the layout.
            this.dialogPositiveButton.setButtonType(type);
            return this;
        }

        /**
         * Call this before show(). Calling it again wraps the same AlertDialog in a new
         * KintoDialog.
         */
        public KintoDialog create() {

            Window window = alertDialog.getWindow();
            if (window != null) {
                // Clears the window's default background so only the inflated layout's own
                // background is drawn.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            alertDialog.setCancelable(cancelable);

            return new KintoDialog(alertDialog);
        }

        /**
         * One single-method interface per button, so each setter accepts a lambda.
         */
        public interface PositiveButtonInterface {
            void onPositiveButtonClick();
        }

        public interface NegativeButtonInterface {
            void onNegativeButtonClick();
        }

        public interface NeutralButtonInterface {
            void onNeutralButtonClick();
        }
    }
}
