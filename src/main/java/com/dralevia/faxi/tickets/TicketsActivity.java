/*
 * Shows the user's parking tickets in a paged, pull-to-refresh list and opens the ticket-detail
 * and ticket-purchase screens from it. onCreate loads the first page from the server through
 * getTickets, or uses the tickets stored by UserHelper when there is no network. Each server
 * response either replaces or extends the shared tickets list, and setupUI then either builds a
 * new adapter or refreshes the existing one. Scrolling to the bottom asks for the next page, and
 * the gettingMore and noMore flags stop overlapping or useless requests. Results from the purchase
 * screen (request 27) and the carpark chooser (request 277) lead to a reload, opening a ticket, or
 * returning a top-up request to the caller.
 */
package com.dralevia.faxi.tickets;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Carpark;
import com.dralevia.faxi.model.entities.Ticket;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.scheduler.Scheduler;
import com.dralevia.faxi.tickets.adapters.ticketItemAdapter;
import com.dralevia.faxi.tickets.carparkSelector.cpsDialog;
import com.dralevia.faxi.tickets.dynamicTickets.BuyTicketActivity;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This activity shows the list of user's parking tickets and allows to buy new tickets
 */

public class TicketsActivity extends LokaliseActivity {

    private ListView ticketList;
    private LinearLayout buyTicketsLayout;
    private TextView noTickets;
    private KintoButtonPrimary buyButton;
    private KintoSwitch reminderSwitch;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout reminderLayout;
    private ticketItemAdapter ticketAdapter;
    /**
     * Starts true so the scroll listener cannot ask for a second page before the first load ends.
     * Only the getTickets callbacks set it back to false, so on the offline path it stays true and
     * scrolling requests no pages.
     */
    private boolean gettingMore = true;
    /**
     * Set when the server returns an empty page. Only a full reload (more == false) clears it
     * again.
     */
    private boolean noMore = false;
    /**
     * The adapter wraps this same list instance, so tickets appended here appear after
     * notifyDataSetChanged. List positions passed to openTicket index into it.
     */
    private List<Ticket> tickets = new ArrayList<Ticket>();
    private Boolean hasTickets = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);
        ticketList = (ListView) findViewById(R.id.ts_ticket_list);
        ticketList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen. For example, first visible 10 plus 5
                // visible equals a total of 15, so the next page is requested at offset
                // tickets.size().
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!gettingMore && !noMore) {
                        gettingMore = true;
                        getTickets(true);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        noTickets = (TextView) findViewById(R.id.ts_noTickets);
        buyTicketsLayout = (LinearLayout) findViewById(R.id.ts_buy_layout);
        buyButton = (KintoButtonPrimary) findViewById(R.id.ts_buy_tickets);
        reminderSwitch = (KintoSwitch) findViewById(R.id.ts_reminder_switch);
        reminderLayout = (RelativeLayout) findViewById(R.id.ts_reminder_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ts_swipe_to_refresh);

        // A pull-to-refresh always reloads from the start (more == false), which replaces the
        // whole list.
        swipeRefreshLayout.setOnRefreshListener(() -> getTickets(false));
        // The spinner stays on until the success or error callback, or setupUI, turns it off.
        swipeRefreshLayout.setRefreshing(true);

        if (Utils.isNetworkConnected(this)) {
            getTickets(false);
        } else {
            // When offline, the list shown is whatever earlier successful responses passed to
            // UserHelper.saveAccountentryTickets.
            tickets = UserHelper.getAccountentryTickets();

            if (tickets.size() > 0) {
                hasTickets = true;
            }

            setupUI(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseScreenHit.trackTicketsActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes are the ones this class passes to startActivityForResult: 27 for
        // BuyTicketActivity and 277 for cpsDialog.
        switch (requestCode) {
            case 27: {
                if (resultCode == Activity.RESULT_OK) {
                    // The purchase screen answers in one of three ways. topUp true is passed up to
                    // this activity's caller, topUp false reloads the list, and openTicket carries
                    // the id of a ticket to show.
                    if (data.hasExtra("topUp")) {
                        if (data.getBooleanExtra("topUp", false)) {
                            // The launch intent is reused as the result data and marked with
                            // topUp, so the caller also receives the top-up request.
                            Intent topup = getIntent();
                            setResult(Activity.RESULT_OK, topup);
                            topup.putExtra("topUp", true);
                            finish();
                        } else {
                            swipeRefreshLayout.setRefreshing(true);
                            getTickets(false);
                        }
                    } else if (data.hasExtra("openTicket")){
                        // Only tickets that are already loaded are searched, and the first match
                        // is opened. If no loaded ticket has this id, nothing opens.
                        int id = data.getIntExtra("openTicket", -1);
                        for(int i = 0; i < tickets.size(); i++){
                            if(tickets.get(i).getId() == id){
                                openTicket(i);
                                break;
                            }
                        }
                    }
                }
            }
            break;

            case 277:
                if (resultCode == Activity.RESULT_OK) {
                    // The chooser returns the chosen carpark id. A missing extra gives -1, and
                    // then no purchase screen opens.
                    int ocpid = data.getIntExtra("ocpid", -1);
                    if (ocpid != -1) {
                        openBuyTicketsScreen(ocpid);
                    }
                }
                break;
        }
    }

    /**
     * With more true, the adapter already wraps tickets and only needs a notify. With more false,
     * a new adapter is built, which is also needed after the offline path replaces the tickets
     * list object.
     */
    private void setupUI(boolean more) {
        buyTicketsLayout.setVisibility(View.VISIBLE);

        if (hasTickets) {
            ticketList.setVisibility(View.VISIBLE);
            noTickets.setVisibility(View.GONE);

            if (!more) {
                ticketAdapter = new ticketItemAdapter(this, tickets);
                ticketList.setAdapter(ticketAdapter);
            } else {
                ticketAdapter.notifyDataSetChanged();
            }

            ticketList.setOnItemClickListener((parent, view, position, id) -> {
                openTicket(position);
            });
        } else {
            ticketList.setVisibility(View.GONE);
            noTickets.setVisibility(View.VISIBLE);
        }

        // The reminder row appears only for users with a park-and-ride group. On first display the
        // preference is written as false, so later reads always find the key.
        if (UserHelper.isAtLeastOneGroupParkAndRide()) {
            reminderLayout.setVisibility(View.VISIBLE);
            SharedPreferences prefs = getSharedPreferences("ParkNRide_prefs", MODE_PRIVATE); // 0 - for private mode
            if (prefs.contains("PnR_reminder")) {
                boolean reminder = prefs.getBoolean("PnR_reminder", false);
                reminderSwitch.setChecked(reminder);
            } else {
                prefs.edit().putBoolean("PnR_reminder", false).apply();
                reminderSwitch.setChecked(false);
            }
            // Each toggle saves the new state and lets Scheduler.handlePNRReminder act on it.
            reminderSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                reminderSwitch.setChecked(isChecked);
                SharedPreferences pref = getSharedPreferences("ParkNRide_prefs", MODE_PRIVATE);
                pref.edit().putBoolean("PnR_reminder", isChecked).apply();
                Scheduler.handlePNRReminder(this, false);
            });
        } else {
            reminderLayout.setVisibility(View.GONE);
        }

        // The buy button depends on how many carparks sell tickets. With one, it goes straight to
        // the purchase screen for a carpark whose UserHelper ticket list is not empty. With
        // several, it opens the chooser, whose answer arrives as request 277. With none, it shows
        // an error dialog.
        if (Utils.numOfTicketAvailableCarparks() > 0) {
            if (Utils.numOfTicketAvailableCarparks() == 1) {
                buyButton.setOnClickListener(new TrackedViewOnClickListener(view -> {
                    List<Carpark> carparks = UserHelper.getCarparks();
                    int ocpid = -1;
                    for (int i = 0; ocpid == -1 || i < carparks.size(); i++) {
                        if (!UserHelper.getCarparkTicketsToBuy(carparks.get(i).getId()).equals(Collections.emptyList())) {
                            ocpid = carparks.get(i).getId();
                        }
                    }
                    openBuyTicketsScreen(ocpid);
                }));
            } else {
                buyButton.setOnClickListener(new TrackedViewOnClickListener(view -> {
                    Intent ticketSelectScreen = new Intent(this, cpsDialog.class);
                    startActivityForResult(ticketSelectScreen, 277);
                }));
            }
        } else {
            buyButton.setOnClickListener(new TrackedViewOnClickListener(view -> {
                showErrorDialog(getString(R.string.parkNRide_no_tickets));
            }));
        }

        // Turns the spinner off on the offline path, where no network callback does it.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    //get user's tickets and display them in list
    private void getTickets(boolean more) {

        //get tickets from server
        NetworkController.getInstance().getTickets(more, tickets.size(), new NetworkController.TicketListServerCallback() {

            @Override
            public void onSuccessResponse(List<Ticket> newTickets) {

                // A full reload clears the list and both flags before adding the new page. For
                // example, a refresh that returns 0 tickets leaves hasTickets false, so the
                // empty-state text shows and noMore becomes true. An append that returns 0 only
                // sets noMore.
                if (!more) {
                    tickets.clear();
                    hasTickets = false;
                    noMore = false;
                }

                if (newTickets.size() > 0) {
                    // Each non-empty page is given to UserHelper, which onCreate reads back when
                    // offline.
                    UserHelper.saveAccountentryTickets(newTickets);
                    hasTickets = true;
                    tickets.addAll(newTickets);
                } else {
                    noMore = true;
                }
                swipeRefreshLayout.setRefreshing(false);
                gettingMore = false;
                // Passing more through means appended pages only notify the existing adapter
                // instead of rebuilding it.
                setupUI(more);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                showErrorDialog(getString(R.string.Error_unknown));
                // On error the list and noMore stay as they were. Clearing gettingMore lets the
                // next scroll to the bottom try again.
                gettingMore = false;
            }
        });
    }

    /**
     * Tickets with code PARK, RIDE or PNR go to ParkAndRideTicketDetails. All other tickets go to
     * carparkTicketDetails, and there the optional extras are added only when they are not null.
     */
    private void openTicket(int position){
        String code = tickets.get(position).getCode();
        // park and ride tickets have their own details screen
        if (code != null && (code.equals("PARK") || code.equals("RIDE") || code.equals("PNR"))) {

            Intent i = new Intent(this, ParkAndRideTicketDetails.class);
            String tempTs = tickets.get(position).getTs();
            String name = tickets.get(position).getName();
            i.putExtra("name", name);
            // Date and time both come from the same UTC timestamp converted to local time, but use
            // different formatDate arguments.
            i.putExtra("date", InternationalisationHelper.formatDate(Utils.convertUTCToLocalTime(tempTs), 0, 2));
            i.putExtra("code", tickets.get(position).getCode());
            i.putExtra("passphrase", tickets.get(position).getPassphrase());
            i.putExtra("ocpid", tickets.get(position).getOcpid());
            // The date and the time are both shown in local time, converted from UTC.
            String localTimeStartDate = Utils.convertUTCToLocalTime(tempTs);
            i.putExtra("time", InternationalisationHelper.formatDate(localTimeStartDate, 1, 3));
            startActivity(i);

        } else {
            Intent intent = new Intent(this, carparkTicketDetails.class);

            if (tickets.get(position).getCarparkspace() != null) {
                intent.putExtra("ocps_name", tickets.get(position).getCarparkspace());
            }

            if (tickets.get(position).getPassphrase() != null) {
                intent.putExtra("passphrase", tickets.get(position).getPassphrase());
            }

            if (tickets.get(position).getTs() != null) {
                intent.putExtra("ts", InternationalisationHelper.formatDate(tickets.get(position).getTs(), 0, 2));
            }

            // Sent as a String because carparkTicketDetails reads it with getStringExtra and
            // parses it with Integer.parseInt.
            intent.putExtra("ocpid", String.valueOf(tickets.get(position).getOcpid()));
            String name = tickets.get(position).getName();
            // Keeps only the text before the first slash. For example, "Day pass/Extra" becomes
            // "Day pass".
            if (name.contains("/"))
                name = name.substring(0, name.indexOf("/"));

            intent.putExtra("name", name);
            intent.putExtra("code", code);
            startActivity(intent);
        }
    }

    //open parking paying screen to buy new ticket
    @SuppressWarnings("ConstantConditions")
    private void openBuyTicketsScreen(int ocpid) {
        // The result of this screen comes back to onActivityResult under request code 27.
        Intent buyTicketScreen = new Intent(this, BuyTicketActivity.class);
        buyTicketScreen.putExtra("ocpid", ocpid);
        startActivityForResult(buyTicketScreen, 27);
    }

    /**
     * The dialog cannot be cancelled by tapping outside it, so it closes only through its OK
     * button.
     */
    private void showErrorDialog(String errorMessage) {
            new KintoDialog.KintoDialogBuilder(this)
                .setMessage(String.valueOf(Utils.fromHtml(errorMessage)))
                .setNegativeButton(getString(R.string.ok), "ticket_error_dialog", null)
                .setCancelable(false)
                .create().show();
    }
}
