/*
 * Reuses the onboarding dialog layout as a small join prompt with a transparent window background,
 * so the layout's own shape shows. The title, message and login button are hidden, leaving a join
 * button and a cancel button. Join calls the interface's joinCommunityCallback and then dismisses;
 * cancel only dismisses. setDialogInterface must be called before join is tapped, or the tap
 * throws a NullPointerException.
 */
package com.dralevia.faxi.account.community;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;

import java.util.Objects;

public class JoinCreateCommunityDialog extends Dialog {

    public JoinCreateCommunityDialog(Context context) {
        super(context);
    }

    private JoinCreateCommunityDialogInterface dialogInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_dialog);
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);

        KintoButtonPrimary signupButton = findViewById(R.id.onb_dialog_signup_button);
        signupButton.setText(R.string.mJoin_a_group);
        signupButton.setTag("join_community");
        // The callback runs before dismiss, so the owner reacts while the dialog is still
        // attached.
        signupButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
            dialogInterface.joinCommunityCallback();
            dismiss();
        }));

        KintoButtonPrimary loginButton = findViewById(R.id.onb_dialog_login_button);
        loginButton.setVisibility(View.GONE);

        KintoButtonSecondary cancelButton = findViewById(R.id.onb_dialog_cancel_button);
        cancelButton.setTag("cancel_community");
        cancelButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
            dismiss();
        }));

        TextView title = findViewById(R.id.onb_dialog__title);
        title.setVisibility(View.GONE);

        TextView message = findViewById(R.id.onb_dialog__message);
        message.setVisibility(View.GONE);

    }

    /**
     * Package-private, so only classes in this package can supply the join callback.
     */
    void setDialogInterface(JoinCreateCommunityDialogInterface dialogInterface) {
        this.dialogInterface = dialogInterface;
    }

    public interface JoinCreateCommunityDialogInterface {
        void joinCommunityCallback();
    }
}
