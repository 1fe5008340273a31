/*
 * Feeds the car park selector's list view from a list of CpsItem, inflating cps_adapter_item rows
 * or reusing recycled ones. Each row shows the item's title, and the chevron shows only on
 * organisation rows.
 */
package com.dralevia.faxi.tickets.carparkSelector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevia.faxi.R;

import java.util.List;

/**
 * Rows of the car park selector. Organisation rows carry a chevron because they lead to their car
 * parks; car park rows are the final choice.
 */
public class cpsAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference, not copied; anyone who changes the list must call notifyDataSetChanged on
     * this adapter.
     */
    private final List<CpsItem> items;

    public cpsAdapter(Context context, List<CpsItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CpsItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The CpsItem's int id, widened to long, serves as the row id.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // convertView is either a recycled row of this layout or null; inflating with parent and
        // false sizes the row without attaching it.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.cps_adapter_item, parent, false);
        }
        CpsItem item = items.get(position);
        ((TextView) row.findViewById(R.id.cps_item_title)).setText(item.getTitle());
        ImageView chevron = row.findViewById(R.id.cps_item_chevron);
        // Set on every bind, both ways, because a recycled row may still show the previous item's
        // chevron state.
        chevron.setVisibility(item.isCarpark() ? View.GONE : View.VISIBLE);
        return row;
    }
}
