/*
 * Binds a list of Ticket entries to ticket_item rows for a ListView. getView fills each row from
 * the ticket at that position: a date that may start with a today or tomorrow word, the amount as
 * an unsigned currency value, a name, a logo chosen by ticket code, and a line naming the carpark
 * and its organisation, both looked up through UserHelper. Rows are recycled, so each view whose
 * visibility can change is set again on every call.
 */
package com.dralevia.faxi.tickets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Carpark;
import com.dralevia.faxi.model.entities.Ticket;
import com.dralevia.faxi.utils.InternationalisationHelper;

import java.util.List;
import java.util.Locale;

public class ticketItemAdapter extends BaseAdapter {

    private Context context;
    private List<Ticket> items;

    public ticketItemAdapter(Context c, List<Ticket> i){
        context = c;
        items = i;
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
        // The row id is the ticket's own id, so item click callbacks receive that id rather than
        // the position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.ticket_item, null);
        }

        TextView tName = convertView.findViewById(R.id.ti_name);
        TextView tGroup = convertView.findViewById(R.id.ti_group);
        TextView tDate = convertView.findViewById(R.id.ti_date);
        TextView tCost = convertView.findViewById(R.id.ti_cost);
        ImageView tLogo = convertView.findViewById(R.id.ti_logo);

        // A timestamp for tomorrow gets the tomorrow word, one for today gets the today word, and
        // any other date is shown with no prefix before the formatted date.
        String dateString = "";
        if(InternationalisationHelper.isTomorrow(items.get(position).getTs())){
            dateString += context.getString(R.string.cs_tomorrow) + " ";
        }
        else if(InternationalisationHelper.isToday(items.get(position).getTs())){
            dateString = context.getString(R.string.cs_today) + " ";
        }
        dateString += InternationalisationHelper.formatDate(items.get(position).getTs(), 0, 1);


        tDate.setText(dateString);
        Double cost = items.get(position).getAmount();

        // Reset first, because a recycled row may have been hidden by an earlier ticket with no
        // amount.
        tCost.setVisibility(View.VISIBLE);
        if(cost == null)
            tCost.setVisibility(View.INVISIBLE);
        else {
            // Amounts are shown without a sign, so a stored -3.5 is displayed as the currency form
            // of 3.50.
            if (cost < 0)
                cost = cost * -1;

            String formatted = String.format(Locale.ROOT, "%.2f", cost);

            // Negative zero is not below zero, so it keeps its sign and -0.0 formats as "-0.00";
            // that text is mapped to plain zero. Locale.ROOT keeps a dot separator so parseDouble
            // can read the string back.
            if (formatted.equals("-0.00"))
                formatted = "0.00";

            tCost.setText(InternationalisationHelper.formatCurrency(Double.parseDouble(formatted)));
        }


        // Tickets without a name fall back to the generic carpark label.
        String ticketName = context.getString(R.string.cpt_carpark);
        if(items.get(position).getName() != null)
            ticketName = items.get(position).getName();

        // PNR, RIDE and FREE have their own logos; every other code, PARK included, gets the park
        // logo.
        if(items.get(position).getCode().equals("PNR"))
            tLogo.setImageResource(R.drawable.ic_pr_parkride);
        else if(items.get(position).getCode().equals("RIDE"))
            tLogo.setImageResource(R.drawable.ic_pr_ride);
        else if(items.get(position).getCode().equals("FREE"))
            tLogo.setImageResource(R.drawable.ic_pr_carpark);
        else{
            tLogo.setImageResource(R.drawable.ic_pr_park);

        }

        tName.setText(ticketName);

        // If the organisation lookup for the carpark yields null, getName throws inside this block
        // and the catch hides the group line instead of failing the row.
        try{
            Carpark carpark = UserHelper.getCarpark(items.get(position).getOcpid());
            if(carpark == null){
                tGroup.setVisibility(View.GONE);
            }
            else {
                String carparkText = context.getString(R.string.ticket_in)+ " " + carpark.getName() + " " + context.getString(R.string.ticket_at) + " " + UserHelper.getOrganisation(carpark.getIdo()).getName();

                tGroup.setVisibility(View.VISIBLE);
                tGroup.setText(carparkText);
            }
        }
        catch (NullPointerException eNpe){
            eNpe.printStackTrace();
            tGroup.setVisibility(View.GONE);
        }


        return convertView;
    }
}
