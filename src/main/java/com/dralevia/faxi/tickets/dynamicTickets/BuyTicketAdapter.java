/*
 * Renders the buy rows of BuyTicketActivity, one per BuyTicketItem. getView shows the ticket's
 * name, price and code-based logo, and a description built from the carpark and organisation
 * looked up by ocpid through UserHelper. PNR, RIDE and PARK rows get a button label that depends
 * on the activity's current tab, while rows of other codes show the availability count that
 * BuyTicketActivity fills in from the server. Button taps call back into buyTicket on the
 * activity.
 */
package com.dralevia.faxi.tickets.dynamicTickets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Carpark;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;

import java.util.List;
import java.util.Locale;

public class BuyTicketAdapter extends BaseAdapter {

    private Context mContext;
    private BuyTicketActivity buyTicketActivity;
    private List<BuyTicketItem> items;
    private int ocpid = -1;

    BuyTicketAdapter(Context context, BuyTicketActivity activity, List<BuyTicketItem> items, int ocpid){
        mContext = context;
        buyTicketActivity = activity;
        this.items = items;
        this.ocpid = ocpid;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id; every position reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.buy_ticket_cell, null);
        }

        ImageView logo = convertView.findViewById(R.id.buy_parkride_logo);

        TextView name = convertView.findViewById(R.id.buy_parkride_name);
        TextView cost = convertView.findViewById(R.id.buy_parkride_cost);
        TextView descriptor = convertView.findViewById(R.id.buy_parkride_desc);
        KintoButtonPrimary mButton = convertView.findViewById(R.id.buy_parkride_button);

        // Rounding to two decimals with Locale.ROOT gives dot-separated text that parseDouble
        // reads back, so 3.456 is shown as the currency form of 3.46.
        String costText = String.format(Locale.ROOT, "%.2f", items.get(position).getTicket().getAmount());

        costText = InternationalisationHelper.formatCurrency(Double.parseDouble(costText));
        cost.setText(costText);

        // Setting a click listener also makes the button clickable again, undoing a
        // setClickable(false) left on a recycled row by an unavailable ticket.
        mButton.setOnClickListener(new TrackedViewOnClickListener(v -> buyTicketActivity.buyTicket(items.get(position).getTicket())));

        // A recycled row may carry the grey background of an unavailable ticket; the button has no own background.
        mButton.setBackground(null);

        // PNR and RIDE have their own logos; PARK and any other code share the park logo.
        if(items.get(position).getTicket().getCode().equals("PNR"))
            logo.setImageResource(R.drawable.ic_pr_parkride);
        else if(items.get(position).getTicket().getCode().equals("RIDE"))
            logo.setImageResource(R.drawable.ic_pr_ride);
        else
            logo.setImageResource(R.drawable.ic_pr_park);

        Carpark carpark = UserHelper.getCarpark(ocpid);
        // When no carpark is found for ocpid, the description and button label are not set here.
        if(carpark != null) {
            if(items.get(position).getTicket().getCode().equals("PNR")) {
                String placeholder = mContext.getString(R.string.parkNRide_buy_park_and_bus_placeholder);
                // The {PARK} and {ONAME} tokens in the string resource are replaced by the carpark
                // and organisation names wrapped in bold tags before Utils.fromHtml.
                placeholder = placeholder.replace("{PARK}", "<b>" + carpark.getName() + "</b>");
                placeholder = placeholder.replace("{ONAME}", "<b>" + UserHelper.getOrganisationForCarpark(ocpid).getName() + "</b>");

                descriptor.setText(Utils.fromHtml(placeholder));

                // The label follows the tab selected when the row is drawn; switching tabs builds
                // a new adapter, which redraws the rows.
                if(buyTicketActivity.isTicketForTomorrow())
                    mButton.setText(mContext.getString(R.string.parkNRide_buyTicketTomorrow));
                else
                    mButton.setText(mContext.getString(R.string.parkNRide_buyTicket));
            }
            else if(items.get(position).getTicket().getCode().equals("RIDE")){
                String placeholder = mContext.getString(R.string.parkNRide_buy__bus_placeholder);
                placeholder = placeholder.replace("{PARK}", "<b>" + carpark.getName() + "</b>");
                placeholder = placeholder.replace("{ONAME}", "<b>" + UserHelper.getOrganisationForCarpark(ocpid).getName() + "</b>");

                descriptor.setText(Utils.fromHtml(placeholder));

                if(buyTicketActivity.isTicketForTomorrow())
                    mButton.setText(mContext.getString(R.string.parkNRide_buyTicketTomorrow));
                else
                    mButton.setText(mContext.getString(R.string.parkNRide_buyTicket));
            }
            else if(items.get(position).getTicket().getCode().equals("PARK")){
                String placeholder = mContext.getString(R.string.parkNRide_buy_park_placeholder);
                placeholder = placeholder.replace("{PARK}", "<b>" + carpark.getName() + "</b>");

                descriptor.setText(Utils.fromHtml(placeholder));

                if(buyTicketActivity.isTicketForTomorrow())
                    mButton.setText(mContext.getString(R.string.parkNRide_buyTicketTomorrow));
                else
                    mButton.setText(mContext.getString(R.string.parkNRide_buyTicket));
            }
            else{
                String text;
                // A count of -1 means the availability answer has not arrived and shows a loading
                // text; 0 greys out the button and blocks taps; any other count n shows n followed
                // by the plural form for n, e.g. 3 and the plural for three.
                if(items.get(position).getCount() != -1){
                    if(items.get(position).getCount() == 0){
                        text = mContext.getString(R.string.premiumticket_buy_not_available_first);

                        mButton.setClickable(false);
                        mButton.setBackgroundColor(ContextCompat.getColor(mContext, R.color.N4));
                    }
                    else{
                        text = items.get(position).getCount() + " " + mContext.getResources().getQuantityString(R.plurals.premiumticket_buy_available,items.get(position).getCount());
                    }
                }
                else{
                    text = mContext.getString(R.string.premiumticket_loading);
                }

                descriptor.setText(Utils.fromHtml(text));
            }
        }

        name.setText(items.get(position).getTicket().getName());

        return convertView;
    }
}
