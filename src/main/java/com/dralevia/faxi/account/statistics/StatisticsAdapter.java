/*
 * Grid adapter that renders each StatisticsItem into the statistics_item layout. It reads the
 * caller's list on every call, so changes the owner makes to that same list appear after
 * notifyDataSetChanged.
 */
package com.dralevia.faxi.account.statistics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.Utils;

import java.util.ArrayList;

public class StatisticsAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<StatisticsItem> items;

    public StatisticsAdapter(Context mContext, ArrayList<StatisticsItem> items) {
        this.mContext = mContext;
        this.items = items;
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
        // The position doubles as the id, so an id names a slot, not a particular item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid;

        // A recycled cell from the grid is reused; otherwise a new cell is inflated with no
        // parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            grid = inflater.inflate(R.layout.statistics_item, null);
        } else {
            grid = convertView;
        }

        ImageView itemIcon = grid.findViewById(R.id.statistics_item_icon);
        TextView itemTitle = grid.findViewById(R.id.statistics_item_title);
        TextView itemValue = grid.findViewById(R.id.statistics_item_value);
        TextView itemUnit = grid.findViewById(R.id.statistics_item_unit);

        itemIcon.setImageResource(items.get(position).getIcon());
        // Only the title goes through Utils.fromHtml, so only it may contain markup; value and
        // unit are plain text.
        itemTitle.setText(Utils.fromHtml(items.get(position).getTitle()));
        itemValue.setText(items.get(position).getValue());
        // A value of "N/A" shows no unit. The blank is set explicitly, because a recycled cell may
        // still hold the previous item's unit.
        if (!items.get(position).getValue().equals("N/A")) {
            itemUnit.setText(items.get(position).getUnit());
        } else {
            itemUnit.setText("");
        }

        return grid;
    }
}
