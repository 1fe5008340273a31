/*
 * Shows the tickets on sale for one carpark, whose id arrives as the "ocpid" extra, and starts
 * their purchase. onCreate fills a today list and, for park-and-ride tickets, a tomorrow list,
 * then checkBought records whether the user already holds a ticket for today or tomorrow at this
 * carpark. The tab bar swaps the shown list, and buyTicket, called from BuyTicketAdapter rows,
 * either opens TicketConfirmActivity with request code 28 or shows a dialog leading to the ticket
 * already held. Results go back through the intent that started this activity.
 */
package com.dralevia.faxi.tickets.dynamicTickets;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Ticket;
import com.dralevia.faxi.model.entities.TicketToBuy;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.tickets.TicketConfirmActivity;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoTabBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyTicketActivity extends LokaliseActivity {

    private KintoTabBar kintoTabBar;
    private ListView mRoutesList;
    private BuyTicketAdapter adapter;
    /**
     * True while the second tab is selected; it decides which list is shown, whether a purchase is
     * dated one day ahead, and the adapter's button label.
     */
    private boolean buyTomorrow = false;
    /**
     * The today list holds every ticket of the carpark; availability counts from the server are
     * written into its items.
     */
    List<BuyTicketItem> ticketItemsToday = new ArrayList<>();
    List<BuyTicketItem> ticketItemsTomorrow = new ArrayList<>();

    /**
     * -1 means no carpark was passed; fillData then shows the no-tickets message and never creates
     * the list.
     */
    private int ocpid = -1;
    private boolean boughtToday = false;
    /**
     * Ids of held tickets, opened by the error dialog's OK action; -1 until checkBought finds one.
     */
    private int idOfBoughtToday = -1;
    private boolean boughtTomorrow = false;
    private int idOfBoughtTomorrow = -1;

    private KintoDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_ticket_v2);

        kintoTabBar = findViewById(R.id.buy_headerLayout);

        kintoTabBar.setKintoTabBarInterface(new KintoTabBar.KintoTabBarInterface() {
            @Override
            public void onTabFirstClick() {
                // The adapter is rebuilt only when the tab actually changes; mRoutesList is null
                // when no carpark was given.
                if(buyTomorrow && mRoutesList != null) {
                    adapter = new BuyTicketAdapter(BuyTicketActivity.this, BuyTicketActivity.this, ticketItemsToday, ocpid);
                    mRoutesList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

                buyTomorrow = false;
            }

            @Override
            public void onTabSecondClick() {
                if(!buyTomorrow && mRoutesList != null) {
                    adapter = new BuyTicketAdapter(BuyTicketActivity.this, BuyTicketActivity.this, ticketItemsTomorrow, ocpid);
                    mRoutesList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

                buyTomorrow = true;
            }
        });

        Intent i = getIntent();
        ocpid = i.getIntExtra("ocpid", -1);

        fillData(ocpid);
        // Must come after ocpid is read from the intent, since held tickets are matched by that
        // id.
        checkBought();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackBuyTicketActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(alert != null && alert.isShowing())
            alert.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent returningIntent = getIntent();
            setResult(RESULT_CANCELED, returningIntent);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 28: result of TicketConfirmActivity
        if(requestCode == 28 && resultCode == RESULT_OK){
            Intent returningIntent = getIntent();
            setResult(RESULT_OK, returningIntent);
            // The topUp flag from the confirmation screen is passed on to the caller; setResult
            // holds this same Intent, so the extra added after it is still returned.
            returningIntent.putExtra("topUp", data.getBooleanExtra("topUp", false));

            finish();
        }
    }

    public void buyTicket(TicketToBuy ticket){
        Calendar buyFor;
        buyFor = Calendar.getInstance();

        // Only PNR, PARK and RIDE tickets honour the tomorrow tab; any other code is always bought
        // for today and checked against today's holding.
        if(ticket.getCode().equals("PNR") || ticket.getCode().equals("PARK") || ticket.getCode().equals("RIDE") ) {
            // On the tomorrow tab buyFor moves from the current date to the next calendar day
            // before it is formatted for the confirmation screen.
            if (buyTomorrow)
                buyFor.add(Calendar.DAY_OF_YEAR, 1);

            if(buyTomorrow) {
                if(!boughtTomorrow) {
                    // The amount travels as text with two decimals and a dot separator, so 2.5
                    // becomes "2.50".
                    confirmTicket(ticket.getName(), String.format(Locale.ROOT, "%.2f", ticket.getAmount()), ticket.getCode(), buyFor);
                }
                else {
                    // A ticket for that day is already held, so the dialog names the carpark and
                    // its OK button opens the held ticket.
                    String placeholder = getString(R.string.parkNRide_already_purchasedTomorrow);
                    String message = placeholder + " <b>" + UserHelper.getCarpark(ocpid).getName() + "</b>";
                    showErrorDialog(getString(R.string.parkNRide_already_bought), message, 1, idOfBoughtTomorrow);
                }
            }
            else {
                if(!boughtToday) {
                    confirmTicket(ticket.getName(), String.format(Locale.ROOT, "%.2f", ticket.getAmount()), ticket.getCode(), buyFor);
                }
                else {
                    String placeholder = getString(R.string.parkNRide_already_purchased);
                    String message = placeholder + " <b>" + UserHelper.getCarpark(ocpid).getName() + "</b>";
                    showErrorDialog(getString(R.string.parkNRide_already_bought), message, 1, idOfBoughtToday);
                }
            }
        }
        else{
            if(!boughtToday) {
                confirmTicket(ticket.getName(), String.format(Locale.ROOT, "%.2f", ticket.getAmount()), ticket.getCode(), buyFor);
            }
            else {
                String placeholder = getString(R.string.parkNRide_already_purchased);
                String message = placeholder + " <b>" + UserHelper.getCarpark(ocpid).getName() + "</b>";
                showErrorDialog(getString(R.string.parkNRide_already_bought), message, 1, idOfBoughtToday);
            }
        }
    }

    private void confirmTicket(String name, String amount, String code, Calendar date){
        Intent intent = new Intent(this, TicketConfirmActivity.class);

        // The date is sent as day.month.year text in the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String buyDate = sdf.format(date.getTime());

        intent.putExtra("name", name);
        intent.putExtra("code", code);
        intent.putExtra("amount", amount);
        intent.putExtra("ocpid", ocpid);
        intent.putExtra("date", buyDate);

        startActivityForResult(intent, 28);
    }

    private void fillData(int ocpid){
        if(ocpid != -1){
            List<TicketToBuy> carparkTickets = UserHelper.getCarparkTickets(ocpid);

            for(TicketToBuy ticket : carparkTickets){
                // Every ticket is listed for today, with a count of -1 until its availability is
                // known.
                ticketItemsToday.add(new BuyTicketItem(ticket, -1));
                // Tickets that are not park-and-ride get an availability request, while
                // park-and-ride ones are also listed for tomorrow. The index passed is the
                // ticket's position in carparkTickets, which matches its row in ticketItemsToday
                // because that list is filled in the same order.
                if(!Utils.isTicketParkAndRide(ticket))
                    checkIfTicketAvailable(ticket, carparkTickets.indexOf(ticket));
                else
                    ticketItemsTomorrow.add(new BuyTicketItem(ticket, -1));
            }

            mRoutesList = findViewById(R.id.buy_tickets_listview);

            adapter = new BuyTicketAdapter(this, this, ticketItemsToday, ocpid);
            mRoutesList.setAdapter(adapter);

            // The day tabs are hidden for carparks that are not in a park-and-ride group.
            if(!UserHelper.isGroupParkAndRide(ocpid))
                kintoTabBar.setVisibility(View.GONE);
        }
        else {
            TextView noTickets = findViewById(R.id.buy_no_tickets);
            noTickets.setVisibility(View.VISIBLE);
        }
    }

    private void openTicket(int ocpid){
        Intent returningIntent = getIntent();
        setResult(RESULT_OK, returningIntent);
        // The held ticket's id is returned under "openTicket" for the caller to open.
        returningIntent.putExtra("openTicket", ocpid);

        finish();
    }

    private void showErrorDialog(String title, String message, int action, int actionData) {
        alert = new KintoDialog.KintoDialogBuilder(this)
                .setTitle(title)
                .setMessage(String.valueOf(Utils.fromHtml(message)))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok), "error_dialog_ok", () -> {
                    // action 1: open the ticket given in actionData
                    if(action == 1)
                        openTicket(actionData);
                })
                .create();

        alert.show();
    }

    private void checkBought(){
        List<Ticket> tickets = UserHelper.getAccountentryTickets();

        // Only tickets at this carpark count; a timestamp tomorrow sets the tomorrow flag, one
        // today sets the today flag, others are ignored, and a later match overwrites the stored
        // id.
        for(int i = 0; i < tickets.size(); i++){
            if(tickets.get(i).getOcpid() ==  ocpid){
                if(InternationalisationHelper.isTomorrow(tickets.get(i).getTs())) {
                    boughtTomorrow = true;
                    idOfBoughtTomorrow = tickets.get(i).getId();
                }
                else if(InternationalisationHelper.isToday(tickets.get(i).getTs())) {
                    boughtToday = true;
                    idOfBoughtToday = tickets.get(i).getId();
                }
            }
        }
    }

    /**
     * Read by BuyTicketAdapter to label its buy buttons.
     */
    public boolean isTicketForTomorrow(){
        return buyTomorrow;
    }

    private void checkIfTicketAvailable(TicketToBuy ticket, int index){
        NetworkController.getInstance().checkIfTicketAvailable(ticket, ocpid, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    // Only an "ok" rc updates the row; a missing count is stored as 0, which the
                    // adapter shows as not available, replacing the -1 loading state.
                    String rc = response.getString("rc");
                    if(rc.equals("ok")){
                        int count = response.optInt("count", 0);
                        ticketItemsToday.get(index).setCount(count);

                        // Notifies whichever adapter is current, so the count appears once the
                        // today list is shown again.
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("JSONException: " + e.toString());
                }

            }

            @Override
            public void onErrorResponse(VolleyError e) {
                Logger.error("FaxiAPIError: " + e.toString());
            }
        });
    }
}
