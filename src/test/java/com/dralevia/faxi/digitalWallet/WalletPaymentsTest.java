/*
 * Robolectric tests of the wallet's money paths: card and PayPal top-ups, and a PayPal cash-out.
 * Each test opens the wallet through AccountTab and follows the intent it starts. For top-ups,
 * startTopUp drives the dialog, and DecliningGateway is installed for the payment page so outgoing
 * gateway traffic gets a 402 from a local proxy. The page's result is then fed back into the
 * wallet with receiveResult. balanceNow asks the backend afresh through NetworkController, so the
 * tests can show that no money moved.
 */
package com.dralevia.faxi.digitalWallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.dralevia.faxi.R;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.InternationalisationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.android.volley.VolleyError;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.WalletConfig;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.net.NetworkController;
import java.util.Locale;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WalletPaymentsTest {

    /**
     * Opening the wallet waits for its config, because every test reads balances and amounts from
     * it.
     */
    private DigitalWalletActivity openWallet(String email, String password) throws Exception {
        AccountTab tab = AccountTab.open(email, password);
        DigitalWalletActivity wallet = AccountTab.follow(DigitalWalletActivity.class, tab.tap(R.id.account_wallet)).get();
        Backend.await(() -> wallet.getWalletConfig() != null);
        return wallet;
    }

    /** The balance the stand-in reports now, asked through the app's NetworkController. */
    private static double balanceNow(DigitalWalletActivity wallet) {
        // The callback runs later, outside this method, so the result is passed out through an
        // AtomicReference that the lambda given to await can read.
        AtomicReference<WalletConfig> config = new AtomicReference<>();
        NetworkController.getInstance().getWalletConfig(UserHelper.getSelectedOrganisation().getId(),
                new NetworkController.EntityServerCallback() {
                    @Override
                    public void onSuccessResponse(Entity result) {
                        config.set((WalletConfig) result);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error response is raised as an AssertionError that carries the Volley
                        // error.
                        throw new AssertionError(error);
                    }
                });
        // The balance returned comes from this new request, not from the config the wallet cached
        // when it opened.
        Backend.await(() -> config.get() != null);
        return config.get().getBalance();
    }

    /**
     * A card top-up goes from WalletDialog to the ePDQ page with the amount and the stand-in's
     * signed order; the gateway stand-in declines, and the wallet gets the cancel result.
     */
    @Test
    public void aCardTopUpThatTheGatewayDeclinesComesBackCancelled() throws Exception {
        DigitalWalletActivity wallet = openWallet(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        double balance = wallet.getWalletConfig().getBalance();
        // startTopUp picks the card option, then taps its button; the amount sent is the first of
        // the card amounts, as checked below.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = startTopUp(wallet, R.id.dwd_choose_card, R.id.dwd_tu_card_button);
        assertEquals(BarclaycardWebView.class.getName(), started.intent.getComponent().getClassName());
        int amount = started.intent.getIntExtra(DigitalWalletActivity.EXTRA_AMOUNT, 0);
        assertEquals(wallet.getWalletConfig().getBarclayCardAmounts()[0], amount);
        // split takes a regex, so the bar is escaped; the signed order must be exactly three
        // bar-separated parts.
        assertEquals(3, started.intent.getStringExtra(DigitalWalletActivity.EXTRA_EPDQ).split("\\|").length);

        try (DecliningGateway gateway = DecliningGateway.install()) {
            BarclaycardWebView page = AccountTab.follow(BarclaycardWebView.class, started.intent).get();
            // The amount travels in whole units and is posted in hundredths; an amount of 10, for
            // example, must give "AMOUNT=1000&CURRENCY=GBP".
            assertTrue(page.postData, page.postData.startsWith("AMOUNT=" + amount * 100 + "&CURRENCY=GBP"));
            // decline makes the page's WebViewClient see the order URL's cancel page start, which
            // is what makes the page finish with RESULT_CANCELED.
            gateway.decline(page.webView, page.barclayUrl);

            assertTrue(page.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
            Intent result = shadowOf(page).getResultIntent();
            assertEquals("Canceled by user", result.getStringExtra("Message"));
            // receiveResult delivers the page's code and intent to the wallet as the system would
            // when the page closes.
            shadowOf(wallet).receiveResult(started.intent, shadowOf(page).getResultCode(), result);
        }
        // Nothing was paid: the wallet stays open with no message and the stand-in's balance is unchanged.
        assertFalse(wallet.isFinishing());
        assertEquals("", Screen.latestDialogText());
        // A tolerance of 0.001 compares the doubles; an unchanged backend balance shows the
        // cancelled top-up moved no money.
        assertEquals(balance, balanceNow(wallet), 0.001);
    }

    /** When the request to the gateway fails (the stand-in lets no tunnel through), the card page closes with the payment-error result. */
    @Test
    public void aCardTopUpThatCannotReachTheGatewayComesBackWithAnError() throws Exception {
        DigitalWalletActivity wallet = openWallet(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = startTopUp(wallet, R.id.dwd_choose_card, R.id.dwd_tu_card_button);
        try (DecliningGateway gateway = DecliningGateway.install()) {
            BarclaycardWebView page = AccountTab.follow(BarclaycardWebView.class, started.intent).get();
            // The local proxy answers every request with 402, so the page's request fails and the
            // page finishes on its own some time later; waiting avoids racing that.
            Backend.await(page::isFinishing);
            assertEquals(2, shadowOf(page).getResultCode());
        }
    }

    /** The top-up dialog's choice of a way to pay opens its page for the first amount. */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult startTopUp(DigitalWalletActivity wallet,
                                                                                    int choice, int button) {
        // Each click is followed by settle because the dialog changes panels through posted and
        // delayed steps; without settling, the second button may not be ready.
        wallet.findViewById(R.id.dw_ah_button_top_up).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        Screen.settle();
        dialog.findViewById(button).performClick();
        Screen.settle();
        // The wallet started the payment page for a result, so it is taken from the for-result
        // queue; this is null if nothing was started.
        return shadowOf(wallet).getNextStartedActivityForResult();
    }

    /** PayPal gets the stand-in's key for the amount; leaving the unpaid page cancels. */
    @Test
    public void aPayPalTopUpLeftUnpaidComesBackCancelled() throws Exception {
        DigitalWalletActivity wallet = openWallet(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        double balance = wallet.getWalletConfig().getBalance();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                startTopUp(wallet, R.id.dwd_choose_paypal, R.id.dwd_tu_paypal_button);
        assertEquals(PayPalWebView.class.getName(), started.intent.getComponent().getClassName());
        int amount = started.intent.getIntExtra(DigitalWalletActivity.EXTRA_AMOUNT, 0);
        // The key sent to the page must be the one the wallet config gives for the chosen amount.
        assertEquals(wallet.getWalletConfig().getPaypalKeyForAmmount(amount),
                started.intent.getStringExtra(DigitalWalletActivity.EXTRA_PAYPAL_KEY));

        try (DecliningGateway gateway = DecliningGateway.install()) {
            PayPalWebView page = AccountTab.follow(PayPalWebView.class, started.intent).get();
            // Back on the unpaid page is the user leaving it; the page must set RESULT_CANCELED.
            page.onBackPressed();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
            shadowOf(wallet).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        }
        // Cancelled, so no "top-up on its way" message; the stand-in's balance is unchanged.
        assertFalse(wallet.isFinishing());
        // An empty string means no dialog with the message layout was shown after the cancelled
        // payment.
        assertEquals("", Screen.latestDialogText());
        assertEquals(balance, balanceNow(wallet), 0.001);
    }

    /**
     * A PayPal cash-out within the balance mails operations and confirms; more than the
     * balance, or a wrong e-mail, is refused in the dialog with nothing sent.
     */
    @Test
    public void aCashOutIsCheckedThenMailedAndConfirmed() throws Exception {
        BackendServer server = Backend.server();
        DigitalWalletActivity wallet = openWallet(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        double balance = wallet.getWalletConfig().getBalance();
        // The outbox size is taken first, so the later checks count only mails sent by this test.
        int mailsBefore = server.outbox().size();

        wallet.findViewById(R.id.dw_ah_button_cash_out).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.dwd_co_paypal_email);
        EditText amount = dialog.findViewById(R.id.dwd_co_paypal_amount);

        email.setText("grace.paypal@example.com");
        // beforeNextTap runs pending steps and waits past the app's 500 ms double-tap window, so
        // the next tap is not dropped.
        Screen.beforeNextTap();
        // Locale.ROOT keeps a dot as the decimal mark whatever the device locale; a balance of
        // 20.0 gives "21.00", one more than can be cashed out.
        amount.setText(String.format(Locale.ROOT, "%.2f", balance + 1));
        dialog.findViewById(R.id.dwd_co_paypal_button).performClick();
        // The expected text is the resource string with its %%amount%% placeholder replaced by the
        // formatted balance.
        assertTrue(Screen.latestDialogText(), Screen.latestDialogText().contains(
                wallet.getString(R.string.dw_msg_error_cant_cash_more).replace("%%amount%%",
                        InternationalisationHelper.formatCurrency(balance))));

        Screen.beforeNextTap();
        email.setText("not-an-address");
        amount.setText("1.00");
        dialog.findViewById(R.id.dwd_co_paypal_button).performClick();
        assertTrue(Screen.latestDialogText().contains(wallet.getString(R.string.register_error_valid_email)));
        // Neither refused attempt may send mail, so the outbox size is unchanged.
        assertEquals(mailsBefore, server.outbox().size());

        // Two decimals at most: the field trims what is typed beyond them.
        email.setText("grace.paypal@example.com");
        // Typing "1.259" must leave "1.25": the third decimal is cut off, not rounded up.
        amount.setText("1.259");
        assertEquals("1.25", amount.getText().toString());
        Screen.beforeNextTap();
        dialog.findViewById(R.id.dwd_co_paypal_button).performClick();
        // The confirmation appears only after the backend answers, so the test waits for the
        // thank-you text.
        Backend.await(() -> Screen.latestDialogText().contains(wallet.getString(R.string.dw_msg_thank_you)));

        List<String> outbox = server.outbox();
        assertEquals(mailsBefore + 1, outbox.size());
        String mail = outbox.get(outbox.size() - 1);
        // The newest mail must carry the cash-out subject, the PayPal address typed and 1.25
        // formatted as currency.
        assertTrue(mail, mail.contains("[cashout] Cashout request") && mail.contains("grace.paypal@example.com")
                && mail.contains(InternationalisationHelper.formatCurrency(1.25)));
        assertNotNull(wallet);
    }
}
