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

    /** J30: the wallet row opens the balance and the history from the stand-in's ledger. */
    @Test
    public void theWalletRowShowsBalanceAndHistory() throws Exception {
        AccountTab tab = AccountTab.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        Intent started = tab.tap(R.id.account_wallet);
        assertEquals(DigitalWalletActivity.class.getName(), started.getComponent().getClassName());

        DigitalWalletActivity wallet = AccountTab.follow(DigitalWalletActivity.class, started).get();
        ListView history = wallet.findViewById(R.id.dw_ah_list_view);
        Backend.await(() -> history.getAdapter() != null && history.getAdapter().getCount() > 0
                && wallet.getWalletConfig() != null);

        String balance = InternationalisationHelper.formatCurrency(wallet.getWalletConfig().getBalance());
        TextView right = wallet.findViewById(R.id.wallet_toolbar).findViewById(R.id.kinto_toolbar_right_text);
        assertEquals(balance, right.getText().toString());
        assertTrue(history.getAdapter().getCount() >= 1);
    }
}
