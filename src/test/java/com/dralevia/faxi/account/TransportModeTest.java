/*
 * Checks choosing a mode of transport from the admin's account tab. The row starts
 * SelectorActivity with the showTransportationMode category. Tapping the fourth list entry
 * finishes the selector with need "W", which is also saved to the user. Feeding the result back
 * makes the account tab show the walker label, and need is then set back to "DP" on the server.
 */
package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.navigation.SelectorActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TransportModeTest {

    /** Picking "walker" saves the mode and the account tab shows it on return. */
    @Test
    public void modeOfTransportIsSavedAndShown() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_mode_of_transport);
        Intent request = AccountSettingsScreens.started(nav, SelectorActivity.class);
        assertTrue(request.hasCategory("showTransportationMode"));
        SelectorActivity selector = AccountSettingsScreens.open(SelectorActivity.class, request);

        RecyclerView list = selector.findViewById(R.id.selector_list);
        // RecyclerView creates view holders only after measure and layout, so the list is given a
        // 1080x1920 size before a holder is looked up.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Adapter position 3 is the fourth entry, which the asserts below tie to "W".
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Backend.await(selector::isFinishing);
        // The selector returns the code in its result intent and has also stored it on the cached
        // user.
        assertEquals("W", shadowOf(selector).getResultIntent().getStringExtra("need"));
        assertEquals("W", UserHelper.getUser().getNeed());

        // Hands the selector's result to nav so the account tab refreshes its role text.
        AccountSettingsScreens.returnResult(nav, request, selector);
        TextView role = nav.findViewById(R.id.account_role);
        assertEquals(nav.getString(R.string.A_walker), role.getText().toString());
        // Resets need on the server so later tests start from "DP".
        AccountSettingsScreens.restoreUser(Map.of("need", "DP"));
    }
}
