/*
 * Fills each row of the digital wallet's account history list from the Accountentry at the same
 * position in the list given to the constructor. getView reuses a recycled row when the ListView
 * offers one, otherwise inflates the item layout, then writes a localised date, a description or
 * its placeholder, the type and a formatted amount into the row's four text views.
 */
package com.dralevia.faxi.digitalWallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.entities.Accountentry;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This adapter is used to inflate the account history listView of the digital wallet.
 */
class AccountHistoryListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held as passed in, not copied, so getCount and getView read whatever the caller's list holds
     * at that moment.
     */
    private ArrayList<Accountentry> items;

    /**
     * Constructor built upon a {@link Context} (used for XML inflaters) and
     * an {@link ArrayList} of {@link Accountentry}
     *
     * @param context This is needed for XML inflaters
     * @param items   The {@link ArrayList} of {@link Accountentry} to fill the layout with
     */
    AccountHistoryListAdapter(Context context, ArrayList<Accountentry> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout; only a null convertView needs a new one, inflated
        // with parent for layout params but not attached, because the ListView attaches rows
        // itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dw_account_history_item, parent, false);
        }

        TextView dateTimeView = convertView.findViewById(R.id.dw_ah_item_datetime);
        TextView descriptionView = convertView.findViewById(R.id.dw_ah_item_description);
        TextView typeView = convertView.findViewById(R.id.dw_ah_item_type);
        TextView amountView = convertView.findViewById(R.id.dw_ah_item_amount);

        Accountentry accountentry = items.get(position);

        if (accountentry != null) {
            String reconstructedDateTime = Utils.convertUTCToLocalTime(accountentry.getTs());

            // The converted time must start with the year before its first dash: when that part
            // matches the current year the date is shown without a year, so an entry from an
            // earlier year keeps its year.
            String[] dateTimeArray = reconstructedDateTime.split("-");
            if (dateTimeArray[0].equals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))) {
                dateTimeView.setText(InternationalisationHelper.formatDateTimeNoYear(context, reconstructedDateTime));
            } else {
                dateTimeView.setText(InternationalisationHelper.formatDateTimeWithYear(context, reconstructedDateTime));
            }

            // An empty description shows the localised placeholder instead of a blank line.
            if (!accountentry.getDescription().isEmpty()) {
                descriptionView.setText(accountentry.getDescription());
            } else {
                descriptionView.setText(context.getResources().getString(R.string.dw_no_description));
            }

            typeView.setText(accountentry.getType());
            amountView.setText(InternationalisationHelper.formatCurrency(accountentry.getAmount().doubleValue()));
        }

        return convertView;
    }
}
