package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.JourneyHistoryDetailsDialog;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backendstub.BackendServer;

/** The history sheet lists the past journeys from the stand-in and opens one. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void theHistoryListsPastCarpoolsAndShowsOne() throws Exception {
        JourneyScreen screen = JourneyScreen.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);

        screen.view(R.id.journeys_history).performClick();
        RecyclerView list = screen.view(R.id.jh_journeyList);
        Backend.await(() -> list.getAdapter().getItemCount() >= 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = null;
        for (int i = 0; row == null && i < list.getChildCount(); i++) {
            View commute = list.getChildAt(i).findViewById(R.id.csc_commute);
            row = commute != null && commute.isShown() ? commute : null;
        }
        row.performClick();
        ShadowLooper.idleMainLooper();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof JourneyHistoryDetailsDialog);
        assertTrue(shown.isShowing());
    }
}
