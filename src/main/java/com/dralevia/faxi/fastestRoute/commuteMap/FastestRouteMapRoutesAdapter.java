/*
 * Renders the map screen's route rows, each a cm_route_item showing the route number in a badge
 * plus the distance and duration. The badge background is tinted with the item's color resource so
 * the row matches its polyline. Rows are reused through convertView, and every field is rewritten
 * on each bind. The activity changes the shared items in place and then calls
 * notifyDataSetChanged, so the rows show the latest values.
 */
package com.dralevia.faxi.fastestRoute.commuteMap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dralevia.faxi.R;

import java.util.ArrayList;

class FastestRouteMapRoutesAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * This is the same list the activity fills in drawRoute, held by reference.
     */
    private ArrayList<FastestRouteMapRouteItem> items;

    public FastestRouteMapRoutesAdapter(Context context, ArrayList<FastestRouteMapRouteItem> items) {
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
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cm_route_item, null);
        }
        TextView icon = (TextView) convertView.findViewById(R.id.cm_route_icon);
        TextView distance = (TextView) convertView.findViewById(R.id.cm_route_distance);
        TextView duration = (TextView) convertView.findViewById(R.id.cm_route_duration);

        // The tint is reapplied on every bind because a recycled row may still carry the previous
        // row's color. getTint gives a color resource id, which ContextCompat resolves to a color.
        DrawableCompat.setTint(DrawableCompat.wrap(icon.getBackground()), ContextCompat.getColor(mContext, items.get(position).getTint()));

        icon.setText(items.get(position).getNumOfRoute());
        distance.setText(items.get(position).getDistance());
        duration.setText(items.get(position).getDuration());

        return convertView;
    }
}
