/*
 * Two Robolectric tests of the wallet screen. The first signs in through AccountTab, taps the
 * wallet row and follows the started intent into DigitalWalletActivity. It then checks the toolbar
 * balance and the first history row against the data the screen loaded. The second checks
 * InternationalisationHelper.formatCurrency directly under fixed default locales.
 */
package com.dralevia.faxi.digitalWallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.InternationalisationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DigitalWalletTest {

    /** The wallet row opens the balance and the history from the stand-in's ledger. */
    @Test
    public void theWalletRowShowsBalanceAndHistory() throws Exception {
        // AccountTab.open signs in, waits for the launcher and opens the account tab before any
        // row can be tapped.
        AccountTab tab = AccountTab.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        Intent started = tab.tap(R.id.account_wallet);
        assertEquals(DigitalWalletActivity.class.getName(), started.getComponent().getClassName());

        DigitalWalletActivity wallet = AccountTab.follow(DigitalWalletActivity.class, started).get();
        ListView history = wallet.findViewById(R.id.dw_ah_list_view);
        // The history adapter and the wallet config both arrive asynchronously from the backend,
        // so the checks below wait until both are present.
        Backend.await(() -> history.getAdapter() != null && history.getAdapter().getCount() > 0
                && wallet.getWalletConfig() != null);

        // The one-argument formatCurrency is used here, while the history row below is checked
        // with the two-argument form and "GBP".
        String balance = InternationalisationHelper.formatCurrency(wallet.getWalletConfig().getBalance());
        TextView right = wallet.findViewById(R.id.wallet_toolbar).findViewById(R.id.kinto_toolbar_right_text);
        assertEquals(balance, right.getText().toString());
        assertTrue(history.getAdapter().getCount() >= 1);

        // Each row: the entry's description, type and amount in the community's currency.
        com.dralevia.faxi.model.entities.Accountentry newest =
                (com.dralevia.faxi.model.entities.Accountentry) history.getAdapter().getItem(0);
        // A null convertView makes the adapter inflate and bind a fresh row for position 0, so its
        // text comes from the same item read above.
        android.view.View row = history.getAdapter().getView(0, null, history);
        assertEquals(newest.getDescription(), ((TextView) row.findViewById(R.id.dw_ah_item_description)).getText().toString());
        assertEquals(InternationalisationHelper.formatCurrency(newest.getAmount().doubleValue(), "GBP"),
                ((TextView) row.findViewById(R.id.dw_ah_item_amount)).getText().toString());
    }

    /** Amounts are written in the given currency with the device's number format. */
    @Test
    public void currencyFormattingFollowsTheCurrencyAndTheDeviceLocale() {
        // The default locale is global to the JVM, so it is saved here and restored in finally,
        // whatever assertion fails.
        java.util.Locale before = java.util.Locale.getDefault();
        try {
            java.util.Locale.setDefault(java.util.Locale.UK);
            assertEquals("£2.50", InternationalisationHelper.formatCurrency(2.5, "GBP"));
            assertEquals("-£1.50", InternationalisationHelper.formatCurrency(-1.5, "GBP"));
            assertEquals("€30.00", InternationalisationHelper.formatCurrency(30, "EUR"));
            // An unknown code keeps the locale's own currency rather than failing.
            assertEquals("£1.00", InternationalisationHelper.formatCurrency(1, "XXQ"));
            java.util.Locale.setDefault(java.util.Locale.GERMANY);
            assertEquals("2,50\u00a0€", InternationalisationHelper.formatCurrency(2.5, "EUR"));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }
}
