/*
 * Binds a list of SelectorItem objects to rows inflated from selector_item, and each row shows the
 * item's text, an optional icon and a selected marker. One OnItemClickListener, set through
 * setOnItemClickListener, is attached to a row when it is bound, along with that row's item and
 * position. Rows only get the listener at bind time, so it must be set before rows are bound if
 * they are to respond to clicks.
 */
package com.dralevia.faxi.navigation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;

import java.util.ArrayList;
import java.util.Objects;

public class SelectorAdapter extends RecyclerView.Adapter<SelectorAdapter.SelectorViewHolder> {

    /**
     * Receives the tapped item and the position its row had when it was last bound.
     */
    public interface OnItemClickListener {
        void onItemClick(SelectorItem selectorItem, int pos);
    }

    private Context mContext;
    /**
     * Stored as passed in, not copied, and getItemCount and each bind read it directly.
     */
    private ArrayList<SelectorItem> items;
    private OnItemClickListener onItemClickListener;


    public SelectorAdapter(Context mContext, ArrayList<SelectorItem> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @NonNull
    @Override
    public SelectorViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // If the inflater service is null, viewItem stays null and requireNonNull throws a
        // NullPointerException rather than building a holder with no view.
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewItem = null;
        if (layoutInflater != null) {
            viewItem = layoutInflater.inflate(R.layout.selector_item, viewGroup, false);
        }
        return new SelectorViewHolder(Objects.requireNonNull(viewItem));
    }

    @Override
    public void onBindViewHolder(@NonNull SelectorViewHolder selectorViewHolder, int i) {
        // The click listener captures the position argument at bind time.
        final int position = i;
        SelectorItem currentItem = items.get(position);
        // Without a listener, this bind attaches no click handler to the row.
        if (onItemClickListener != null) {
            selectorViewHolder.bindClickListener(currentItem, position, onItemClickListener);
        }

        selectorViewHolder.text.setText( currentItem.getText() );

        // An icon value of -1 marks an item with no icon, so the whole icon holder is hidden; any
        // other value is used as a drawable resource id. Both here and for the marker below, each
        // branch sets visibility, because a recycled holder keeps the state of its previous item.
        if (currentItem.getIcon() == -1){
            selectorViewHolder.iconHolder.setVisibility(View.GONE);
        }else{
            selectorViewHolder.iconHolder.setVisibility(View.VISIBLE);
            selectorViewHolder.icon.setImageResource( currentItem.getIcon() );
        }
        if (currentItem.isSelected()) {
            selectorViewHolder.itemSelected.setVisibility(View.VISIBLE);
        }else{
            selectorViewHolder.itemSelected.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Looks up the four child views once, when the row is created, so each bind only sets their
     * contents.
     */
    static class SelectorViewHolder extends RecyclerView.ViewHolder {
        LinearLayout iconHolder;
        ImageView icon;
        ImageView itemSelected;
        TextView text;

        public SelectorViewHolder(@NonNull View itemView) {
            super(itemView);
            iconHolder = itemView.findViewById(R.id.selector_item_logo_holder);
            icon = itemView.findViewById(R.id.selector_item_logo);
            itemSelected = itemView.findViewById(R.id.selector_item_arrow);
            text = itemView.findViewById(R.id.selector_item_text);
        }

        public void bindClickListener(final @NonNull SelectorItem selectorItem, final int position, final @NonNull OnItemClickListener listener) {
            itemView.setOnClickListener(view -> listener.onItemClick(selectorItem, position));
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}
