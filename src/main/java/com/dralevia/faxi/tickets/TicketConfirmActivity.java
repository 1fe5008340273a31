/*
 * Shows a ticket's name, date and price taken from the launching intent, compares the price with
 * the signed-in user's balance, and then offers either a pay button or top-up prompts. onCreate
 * reads the extras, fillData fills the labels, and syncUI(hasMoney()) chooses which controls are
 * visible. If the balance looks too low, hasMoney asks the server once for fresh user data and
 * then runs the check again. Paying posts a purchase request; an "ok" reply opens a ticket details
 * screen and finishes with RESULT_OK, while failures show a dialog that cannot be cancelled. The
 * progress dialog, the error dialog and the refresh flag are shared by these callbacks.
 */
package com.dralevia.faxi.tickets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketConfirmActivity extends LokaliseActivity {
    private String name;
    private String code;
    private String date;
    private String price;
    /**
     * Defaults to -1 when the intent has no "ocpid" extra; that value is then sent as "idocp" and
     * passed on to the details screens.
     */
    private int ocpid;

    /**
     * Created in startProgressDialog and used by stopProgressDialog to post the dismiss, so a
     * dialog must have been started before it can be stopped.
     */
    private Handler guiThread;
    private ProgressDialog progressDialog;
    private KintoDialog alert;
    private KintoButtonPrimary buyTicketButton;

    private TextView ticketType;
    private TextView ticketDate;
    private TextView ticketPrice;

    /**
     * Set to true on the first short-balance check, so the server refresh runs at most once for
     * each instance of this screen; this also stops the success callback's second hasMoney call
     * from asking again.
     */
    private Boolean refresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_confirm);

        ticketType = (TextView) findViewById(R.id.ticketConfirm_details);
        ticketDate = (TextView) findViewById(R.id.ticketConfirm_date);
        ticketPrice = (TextView) findViewById(R.id.ticketConfirm_price);

        buyTicketButton = (KintoButtonPrimary) findViewById(R.id.ticketConfirm_pay);
        // Shows the progress dialog first. If no user is stored, the caught exception stops the
        // dialog, shows an error and leaves uid empty, so no purchase is sent.
        buyTicketButton.setOnClickListener(new TrackedViewOnClickListener(view -> {
            startProgressDialog("", getString(R.string.Connecting));
            String uid = "";
            try {
                uid = UserHelper.getUser().getId();
            } catch (NullPointerException e) {
                e.printStackTrace();
                Logger.error("NullPointerException: " + e.toString());
                stopProgressDialog();
                showErrorDialog(getString(R.string.Error), getString(R.string.Error_unknown));
            }
            if (!uid.equals("")) {
                buyTicket(uid);
            }
        }));

        // The "amount" extra must be a numeric string, because fillData parses it with no catch,
        // so a missing or bad amount throws here in onCreate.
        name = getIntent().getStringExtra("name");
        code = getIntent().getStringExtra("code");
        date = getIntent().getStringExtra("date");
        price = getIntent().getStringExtra("amount");
        ocpid = getIntent().getIntExtra("ocpid", -1);

        fillData();
        // The labels are filled first, then visibility is set from the balance check, which may
        // also start a background refresh.
        syncUI(hasMoney());
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackTicketConfirm(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a visible error dialog so it is not left attached to a destroyed activity.
        if (alert != null) {
            if (alert.isShowing()) {
                alert.cancel();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button returns RESULT_CANCELED along with the original intent.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * A missing user or a null balance counts as 0, and a price that fails to parse also counts as
     * 0. For example, balance 5.00 and price "7.50" gives 7.5 > 5.0, so a refresh starts and false
     * is returned for now.
     */
    private Boolean hasMoney() {
        User currentUser = UserHelper.getUser();
        double balance = currentUser != null && UserHelper.getUser().getBalance() != null ? UserHelper.getUser().getBalance() : 0.00d;
        double ticketPrice = 0.00d;

        try {
            ticketPrice = Double.parseDouble(price);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("NullPointerException: " + e.toString());
        }

        if (ticketPrice > balance && !refresh) {
            // Stays 0 when no organisation is selected, and the refresh request is still sent with
            // it.
            int organisationId = 0;
            try {
                organisationId = UserHelper.getSelectedOrganisation().getId();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            refresh = true;
            NetworkController.getInstance().getUserData(organisationId, new NetworkController.EntityServerCallback() {
                @Override
                public void onSuccessResponse(Entity entity) {
                    // Ignores the returned entity and reads UserHelper again. Because refresh is
                    // already true, this second call only recomputes the result and does not send
                    // another request.
                    syncUI(hasMoney());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.error("FaxiAPIError " + error);
                    // stopProgressDialog does nothing when no dialog is showing, which is the
                    // usual case when this runs from onCreate.
                    stopProgressDialog();
                    showErrorDialog(getString(R.string.Error), getString(R.string.connection_error));
                }
            });
        }
        // A balance equal to the price is enough: 7.50 against 7.50 returns true.
        return balance >= ticketPrice;
    }

    /**
     * Subtracts the price from the cached balance without a server round trip; for example, 10.00
     * minus 7.50 stores 2.50. A parse failure leaves the price at 0, so the stored balance stays
     * the same.
     */
    private void updateBalanceLocally() {
        double balance = 0.00d;
        try {
            balance = UserHelper.getUser().getBalance();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Logger.error("NullPointerException: " + e.toString());
        }

        double ticketPrice = 0.00d;
        try {
            ticketPrice = Double.parseDouble(price);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("NullPointerException: " + e.toString());
        }

        double newBalance = balance - ticketPrice;

        try {
            UserHelper.getUser().setBalance(newBalance);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Logger.error("NullPointerException: " + e.toString());
        }
    }

    //Sync the UI with the current balance
    private void syncUI(Boolean hasMoney) {
        // Not enough funds: hides the pay button and shows the fund sign, the funds text, the
        // top-up button and the PayPal text. INVISIBLE keeps their layout space, so nothing
        // shifts.
        if (!hasMoney) {
            buyTicketButton.setVisibility(View.INVISIBLE);

            ImageView fundSign = (ImageView) findViewById(R.id.ticketConfirm_fundSign);
            TextView fundsDesc = (TextView) findViewById(R.id.ticketConfirm_funds_desc);
            KintoButtonSecondary topUpButton = (KintoButtonSecondary) findViewById(R.id.ticketConfirm_topup);
            TextView paypayDesc = (TextView) findViewById(R.id.ticketConfirm_paypal_desc);

            fundSign.setVisibility(View.VISIBLE);
            fundsDesc.setVisibility(View.VISIBLE);
            topUpButton.setVisibility(View.VISIBLE);
            paypayDesc.setVisibility(View.VISIBLE);

            topUpButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
                // With the wallet enabled, returns RESULT_OK with "topUp" set to true, so the
                // caller can start a top-up; otherwise only a toast is shown.
                if (ConfigurationUtils.isWalletEnabled()) {
                    Intent i = getIntent();
                    setResult(RESULT_OK, i);
                    i.putExtra("topUp", true);
                    finish();
                } else {
                    Toast.makeText(this, R.string.comming_soon, Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            // Enough funds: shows the reverse set of controls, using the same views as the
            // shortfall branch.
            buyTicketButton.setVisibility(View.VISIBLE);

            ImageView fundSign = (ImageView) findViewById(R.id.ticketConfirm_fundSign);
            TextView fundsDesc = (TextView) findViewById(R.id.ticketConfirm_funds_desc);
            KintoButtonSecondary topUpButton = (KintoButtonSecondary) findViewById(R.id.ticketConfirm_topup);
            TextView paypayDesc = (TextView) findViewById(R.id.ticketConfirm_paypal_desc);

            fundSign.setVisibility(View.INVISIBLE);
            fundsDesc.setVisibility(View.INVISIBLE);
            topUpButton.setVisibility(View.INVISIBLE);
            paypayDesc.setVisibility(View.INVISIBLE);
        }
    }

    private void fillData() {
        ticketType.setText(name);
        ticketDate.setText(date);
        ticketPrice.setText(InternationalisationHelper.formatCurrency(Double.parseDouble(price)));
    }

    private void buyTicket(String uid) {
        // Logs the endpoint before sending, and the map below also goes to the debug log.
        String url = StaticConstants.getServer(this) + "/api/accountentry";

        Logger.debug("Buy ticket URL: " + url);

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("code", code);
        params.put("date", date);
        params.put("idocp", String.valueOf(ocpid));
        // A fixed app marker is sent with every purchase.
        params.put("app", "A");

        Logger.debug("buyTicket params: " + params.toString());

        NetworkController.getInstance().buyTicket(params, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                stopProgressDialog();

                try {
                    // getString throws JSONException when "rc" is absent, and the outer catch
                    // turns that into the purchase error dialog.
                    if (response.getString("rc").equals("ok")) {
                        String passphrase = "";
                        String parkID = "";
                        String time = "";

                        try {
                            passphrase = response.optString("passphrase", "");
                            // When the reply has no "ts", the time falls back to the current local
                            // time in the same "yyyy-MM-dd HH:mm:ss" pattern, so time is only
                            // empty if the server sends an empty "ts".
                            time = response.optString("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
                                    new Date()));
                            // "space" is a JSON object encoded as a string. If it is absent,
                            // parsing "" throws, parkID stays empty, and passphrase and time keep
                            // the values already read.
                            JSONObject space = new JSONObject(response.optString("space", ""));
                            parkID = space.optString("ocps_name", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // These three codes lead to the park-and-ride screen and need both a
                        // passphrase and a time; only this branch lowers the local balance.
                        if (code != null && (code.equals("PARK") || code.equals("RIDE") || code.equals("PNR"))) {
                            if (!passphrase.equals("") && !time.equals("")) {
                                updateBalanceLocally();
                                String ticketDate = Utils.getDateFromUTC(time);

                                Intent intent = new Intent(TicketConfirmActivity.this, ParkAndRideTicketDetails.class);
                                intent.putExtra("name", name);
                                intent.putExtra("date", ticketDate);
                                intent.putExtra("code", code);
                                intent.putExtra("passphrase", passphrase);
                                // The UTC time is shown in local time using a long date and a
                                // short time.
                                intent.putExtra("time", InternationalisationHelper.formatDate(Utils.convertUTCToLocalTime(time), java.text.DateFormat.LONG, java.text.DateFormat.SHORT));
                                intent.putExtra("ocpid", ocpid);
                                startActivity(intent);
                                // The launching intent goes back with "topUp" set to false. It is
                                // the same object passed to setResult, so the extra added
                                // afterwards is still included.
                                Intent i = getIntent();
                                setResult(RESULT_OK, i);
                                i.putExtra("topUp", false);
                                finish();
                            } else {
                                showErrorDialog(getString(R.string.Error), getString(R.string.parkNRide_buy_error));
                            }
                        } else {
                            // Any other code needs a space name or a passphrase, and each one is
                            // added only when present.
                            if (!parkID.equals("") || !passphrase.equals("")) {
                                Intent intent = new Intent(TicketConfirmActivity.this, carparkTicketDetails.class);
                                if (!parkID.equals("")) {
                                    intent.putExtra("ocps_name", parkID);
                                }
                                if (!passphrase.equals("")) {
                                    intent.putExtra("passphrase", passphrase);
                                }
                                intent.putExtra("ts", Utils.getDateFromUTC(time));
                                // Unlike the park-and-ride path, ocpid is passed here as a String.
                                intent.putExtra("ocpid", String.valueOf(ocpid));
                                intent.putExtra("name", name);
                                intent.putExtra("code", code);
                                startActivity(intent);
                                Intent i = getIntent();
                                setResult(RESULT_OK, i);
                                i.putExtra("topUp", false);
                                finish();
                            } else {
                                showErrorDialog(getString(R.string.Error), getString(R.string.parkNRide_buy_error));
                            }
                        }
                    } else {
                        // Any "rc" other than "ok" gets the same error as a failed request.
                        showErrorDialog(getString(R.string.Error), getString(R.string.parkNRide_buy_error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("Error: " + e.toString());
                    showErrorDialog(getString(R.string.Error), getString(R.string.parkNRide_buy_error));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("FaxiAPIError " + error);
                stopProgressDialog();
                showErrorDialog(getString(R.string.Error), getString(R.string.parkNRide_buy_error));
            }
        });
    }

    private void startProgressDialog(String title, String message) {
        guiThread = new Handler();
        // ProgressDialog.show already displays the dialog, so the posted show below runs only if
        // it is not yet showing.
        progressDialog = ProgressDialog.show(this, title, message);
        if (progressDialog != null && !progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.show());
        }
    }

    private void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.dismiss());
        }
    }

    private void showErrorDialog(String title, String message) {
        // Kept in a field so onDestroy can cancel the latest dialog. It cannot be cancelled and
        // has a single OK button whose listener is null, tracked as "error_dialog_ok".
        alert = new KintoDialog.KintoDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok), "error_dialog_ok", null).create();
        alert.show();
    }
}
