/*
 * Dialog fragment that asks the user to accept the terms and privacy policy before continuing, or
 * to sign out. It sets its style in onCreate, shapes the dialog window in onCreateView and widens
 * it in onStart. Every button decision is passed to the TacDialogInterface set by the host. While
 * none is set, clicks do nothing apart from the error message and the analytics event.
 */
package com.dralevia.faxi.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

public class TacPrivacyDialog extends DialogFragment {

    private TacDialogInterface dialogInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle only affects the dialog if it is called before the dialog is created, which is
        // why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.GroupSelectionPopup);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // The title feature is requested before the content view is attached, as the platform
        // requires. The inset leaves 48 px of transparent margin on each side of the window.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 48);
            dialog.getWindow().setBackgroundDrawable(insetDrawable);
        }

        View v = inflater.inflate(R.layout.tac_dialog, container, false);
        initUI(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // Width is set after the dialog has been shown so that it fills the screen width; height
        // follows the content.
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initUI(View v) {
        KintoSwitch tacSwitch = v.findViewById(R.id.tac_tacSwitch);

        KintoButtonPrimary agree = v.findViewById(R.id.tac_agree);
        TextView signOut = v.findViewById(R.id.tac_sign_out);

        LinearLayout tacViewHolder = v.findViewById(R.id.tac_tacViewHolder);
        LinearLayout prpHolder = v.findViewById(R.id.tac_prpHolder);

        agree.setOnClickListener(new TrackedViewOnClickListener(view -> {
            // With the switch off, an error dialog is shown instead; getContext() must be an
            // Activity for MessageDialog.
            if (!tacSwitch.isChecked()) {
                MessageDialog.buildDialog(getContext(), "", getString(R.string.register_error_terms));
            } else {
                if (dialogInterface != null)
                    dialogInterface.agreeAndContinue();
            }
        }));

        tacViewHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (dialogInterface != null) {
                dialogInterface.viewTac();
            }
        }));
        prpHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (dialogInterface != null) {
                dialogInterface.viewPrp();
            }
        }));

        signOut.setOnClickListener(new TrackedViewOnClickListener(view -> {
            // The decline event is logged even when no interface is set.
            FirebaseEvents.trackButtonClick("decline_new_t&c");
            if (dialogInterface != null) {
                dialogInterface.signOut();
            }
        }));
    }

    public interface TacDialogInterface {
        void agreeAndContinue();

        void viewTac();

        void viewPrp();

        void signOut();
    }

    public void setDialogInterface(TacDialogInterface dialogInterface) {
        this.dialogInterface = dialogInterface;
    }
}
