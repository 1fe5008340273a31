/*
 * Checks that the trip count the backend holds for Alice appears in the account header as 2, and
 * that the statistics screen fills its grid with items whose first value is "1".
 */
package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.account.statistics.StatisticsActivity;
import com.dralevia.faxi.account.statistics.StatisticsItem;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Test
    public void theHeaderAndTheStatisticsScreenShowTheTripsTheServerCounted() throws Exception {
        AccountFragment account = AccountSettingsScreens.openAccountTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        TextView trips = account.requireView().findViewById(R.id.account_trips);
        // The count loads asynchronously, so this polls until the header shows 2.
        Backend.await(() -> trips.getText().toString().equals("2"));

        account.requireView().findViewById(R.id.account_statistics).performClick();
        StatisticsActivity stats = AccountSettingsScreens.follow(account.requireActivity(), StatisticsActivity.class);
        GridView grid = stats.findViewById(R.id.statistics_view);
        // Waits until the adapter has items before reading the first one.
        Backend.await(() -> grid.getAdapter().getCount() > 0);
        StatisticsItem rank = (StatisticsItem) grid.getAdapter().getItem(0);
        assertEquals("1", rank.getValue());
    }
}
