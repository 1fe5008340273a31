/*
 * Shows a list of commute options, one commute_item row each, with an icon, a time, a cost and a
 * trailing arrow image. Rows are inflated once and then reused through convertView. Each getView
 * call rewrites all four views from the item at that position. An arrow value of -1 selects the
 * default right chevron, and any other value is used as a drawable resource id.
 */
package com.dralevia.faxi.fastestRoute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevia.faxi.R;

import java.util.ArrayList;

class CommuteItemAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The list is held by reference, so items the caller changes show up after
     * notifyDataSetChanged.
     */
    private ArrayList<CommuteItem> items;

    CommuteItemAdapter(Context context, ArrayList<CommuteItem> items) {
        this.mContext = context;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row skips inflation, but every view is still reset below, so no value from
        // the previously shown position remains.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.commute_item, null);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.ci_icon);
        TextView time = (TextView) convertView.findViewById(R.id.ci_time);
        TextView cost = (TextView) convertView.findViewById(R.id.ci_cost);
        ImageView arrow = (ImageView) convertView.findViewById(R.id.ci_arrow);
        icon.setImageResource(items.get(position).getIcon());
        time.setText(items.get(position).getTime());
        cost.setText(items.get(position).getCost());
        // -1 marks an item with no arrow of its own.
        if(items.get(position).getArrow() == -1) {
            arrow.setImageResource(R.drawable.ic_chevron_right_f);
        } else {
            arrow.setImageResource(items.get(position).getArrow());
        }

        return convertView;
    }

}
