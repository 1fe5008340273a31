/*
 * RecyclerView adapter using the same statistics_item layout and the same binding rules as
 * StatisticsAdapter. Each holder looks up its views once. It keeps the caller's list by reference,
 * so the caller must notify it after changing that list.
 */
package com.dralevia.faxi.account.statistics;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.Utils;

import java.util.ArrayList;

public class StatisticsRecyclerAdapter extends RecyclerView.Adapter<StatisticsRecyclerAdapter.StatisticsHolder> {
    private ArrayList<StatisticsItem> items;

    public StatisticsRecyclerAdapter(ArrayList<StatisticsItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public StatisticsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false, so the parent supplies layout params while the RecyclerView
        // attaches the view itself.
        return new StatisticsHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.statistics_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StatisticsHolder holder, int position) {
        // Items are indexed by the position argument, not the holder's adapter position.
        // getAdapterPosition returns NO_POSITION (-1) when the holder has no current position, and
        // items.get would then throw.
        int itemPosition = position;

        holder.icon.setImageResource(items.get(itemPosition).getIcon());
        holder.title.setText(Utils.fromHtml(items.get(itemPosition).getTitle()));
        holder.value.setText(items.get(itemPosition).getValue());
        // A value of "N/A" hides the unit. Setting "" explicitly clears a unit left in a recycled
        // holder.
        if (!items.get(itemPosition).getValue().equals("N/A")) {
            holder.unit.setText(items.get(itemPosition).getUnit());
        } else {
            holder.unit.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so when items move, an id follows the slot rather than
        // the item.
        return position;
    }

    /**
     * Caches the four child views when the holder is created, so onBindViewHolder does no
     * findViewById calls.
     */
    static class StatisticsHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView value;
        TextView unit;

        /**
         * Private, yet the enclosing adapter can call it, since Java lets a top-level class reach
         * its nested class's private members.
         */
        private StatisticsHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.statistics_item_icon);
            title = itemView.findViewById(R.id.statistics_item_title);
            value = itemView.findViewById(R.id.statistics_item_value);
            unit = itemView.findViewById(R.id.statistics_item_unit);
        }
    }
}
