package com.dralevia.faxi.digitalWallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.dralevia.faxi.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** What a user sees after a step: the main looper run on, and the text of the latest dialog. */
public final class Screen {

    private Screen() {
    }

    /** Lets the app's posted and delayed steps (dialog slides, 300 ms hand-overs) run. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /**
     * Before tapping the same button again: the app's click listeners drop a tap that comes within
     * 500 ms of the previous one on the wall clock, as a user's double tap.
     */
    public static void beforeNextTap() {
        settle();
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Title and message of the latest dialog shown (KintoDialog layout), or "" when none. */
    public static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || dialog.findViewById(R.id.kd_message) == null) {
            return "";
        }
        TextView title = dialog.findViewById(R.id.kd_title);
        TextView message = dialog.findViewById(R.id.kd_message);
        return title.getText() + "\n" + message.getText();
    }
}
