/*
 * Wraps a locked bottom-sheet dialog for notification-style messages, with a builder that fills in
 * its views. The builder inflates the layout, hides the title, subtitle and both action buttons,
 * and creates the underlying dialog at once. Each setter therefore edits that live dialog and
 * unhides the view it fills. create() only wraps that same dialog, so setters called on the
 * builder afterwards still change it. show() logs an analytics event before showing.
 */
package com.dralevia.faxi.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonTertiary;

public class KintoNotificationBottomSheetDialog {

    /**
     * Shared with the builder that made it; this class only forwards show, dismiss and isShowing
     * to it.
     */
    private final KintoBottomSheetDialog kintoBottomSheetDialog;

    public KintoNotificationBottomSheetDialog(KintoBottomSheetDialog kintoBottomSheetDialog) {
        this.kintoBottomSheetDialog = kintoBottomSheetDialog;
    }

    public void show() {
        FirebaseEvents.trackKintoNotificationBottomSheetDialog();
        kintoBottomSheetDialog.show();
    }

    public void dismiss() {
        kintoBottomSheetDialog.dismiss();
    }

    public boolean isShowing() {
        return kintoBottomSheetDialog.isShowing();
    }

    public static class KintoNotificationBottomSheetDialogBuilder {

        private final TextView dialogTitle;
        private final TextView dialogSubtitle;
        private final KintoButtonPrimary actionFirstButton;
        private final KintoButtonTertiary actionSecondButton;
        private final ImageView dialogIcon;
        private final ImageView actionClose;
        private final KintoBottomSheetDialog kintoBottomSheetDialog;

        /**
         * The icon and close views stay visible; every other view stays hidden until its setter
         * runs. The dialog starts locked against dragging, and the close view dismisses it.
         */
        public KintoNotificationBottomSheetDialogBuilder(Context context) {
            View view = View.inflate(context, R.layout.bottom_sheet_notification_dialog, null);

            dialogTitle = view.findViewById(R.id.nbs_text_title);
            dialogTitle.setVisibility(View.GONE);

            dialogSubtitle = view.findViewById(R.id.nbs_text_description);
            dialogSubtitle.setVisibility(View.GONE);

            actionFirstButton = view.findViewById(R.id.nbs_first_action_button);
            actionFirstButton.setVisibility(View.GONE);

            actionSecondButton = view.findViewById(R.id.nbs_second_action_button);
            actionSecondButton.setVisibility(View.GONE);

            dialogIcon = view.findViewById(R.id.nbs_icon);
            actionClose = view.findViewById(R.id.nbs_close);

            kintoBottomSheetDialog = new KintoBottomSheetDialog(context);
            kintoBottomSheetDialog.setContentView(view);
            actionClose.setOnClickListener(new TrackedViewOnClickListener(v -> kintoBottomSheetDialog.dismiss()));
            kintoBottomSheetDialog.setLockDialog(true);
        }

        public KintoNotificationBottomSheetDialogBuilder setTitle(String title) {
            dialogTitle.setText(title);
            dialogTitle.setVisibility(View.VISIBLE);
            return this;
        }

        public KintoNotificationBottomSheetDialogBuilder setSubtitle(String subtitle) {
            dialogSubtitle.setText(subtitle);
            dialogSubtitle.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * Sets the drawable as the view background rather than its image source; since the icon is
         * already visible, this mainly swaps the drawable.
         */
        public KintoNotificationBottomSheetDialogBuilder setDialogIcon(@DrawableRes int icon) {
            dialogIcon.setBackgroundResource(icon);
            dialogIcon.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * Shows and labels the primary button and attaches the tag to the view. On click the
         * listener runs first, if it is not null, and the dialog is then dismissed only when
         * dismiss is true; calling this again replaces the click handler.
         */
        public KintoNotificationBottomSheetDialogBuilder setActionFirstButton(String text, String tag, boolean dismiss, KintoNotificationBottomSheetDialog.KintoNotificationBottomSheetDialogBuilder.ActionFirstListener listener) {
            actionFirstButton.setVisibility(View.VISIBLE);
            actionFirstButton.setText(text);
            actionFirstButton.setTag(tag);
            actionFirstButton.setOnClickListener(new TrackedViewOnClickListener(view -> {
                if (listener != null) {
                    listener.onActionFirstClicked();
                }
                if (dismiss) {
                    kintoBottomSheetDialog.dismiss();
                }
            }));
            return this;
        }

        /**
         * Same pattern as the first button, applied to the tertiary-styled second button.
         */
        public KintoNotificationBottomSheetDialogBuilder setActionSecondButton(String text, String tag, boolean dismiss, KintoNotificationBottomSheetDialog.KintoNotificationBottomSheetDialogBuilder.ActionSecondListener listener) {
            actionSecondButton.setVisibility(View.VISIBLE);
            actionSecondButton.setText(text);
            actionSecondButton.setTag(tag);
            actionSecondButton.setOnClickListener(new TrackedViewOnClickListener(view -> {
                if (listener != null) {
                    listener.onActionSecondClicked();
                }
                if (dismiss) {
                    kintoBottomSheetDialog.dismiss();
                }
            }));
            return this;
        }

        /**
         * With false, the back key no longer cancels the dialog.
         */
        public KintoNotificationBottomSheetDialogBuilder setCancelable(boolean cancelable) {
            kintoBottomSheetDialog.setCancelable(cancelable);
            return this;
        }

        /**
         * Overrides the locked default set in the constructor; with false the sheet can be
         * dragged.
         */
        public KintoNotificationBottomSheetDialogBuilder setLocked(boolean locked) {
            kintoBottomSheetDialog.setLockDialog(locked);
            return this;
        }

        /**
         * Replaces any earlier dismiss listener on the dialog; a null listener is accepted, and
         * the wrapper then does nothing. It fires however the dialog is dismissed.
         */
        public KintoNotificationBottomSheetDialogBuilder setOnDismissListener(onDismissListener onDismissListener) {
            kintoBottomSheetDialog.setOnDismissListener(dialogInterface -> {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
            });
            return this;
        }


        /**
         * Each call wraps the same dialog, so two results control one window.
         */
        public KintoNotificationBottomSheetDialog create() {
            return new KintoNotificationBottomSheetDialog(kintoBottomSheetDialog);
        }

        public interface onDismissListener {
            void onDismiss();
        }

        public interface ActionSecondListener {
            void onActionSecondClicked();
        }

        public interface ActionFirstListener {
            void onActionFirstClicked();
        }
    }
}
