/*
 * Binds a list of CommunityItem entries to RecyclerView rows showing each community's name, a
 * default label when the item is selected, and an arrow hidden for pending items. A tap on a row
 * passes that row's item to the OnItemClickListener given at construction. The list is kept by
 * reference and getItemCount reads its size on each call.
 */
package com.dralevia.faxi.account.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;

import java.util.List;

public class CommunityRecyclerAdapter extends RecyclerView.Adapter<CommunityRecyclerAdapter.CommunityViewHolder> {

    private Context mContext;
    private List<CommunityItem> items;
    private final OnItemClickListener listener;

    public CommunityRecyclerAdapter(Context context, List<CommunityItem> items, OnItemClickListener listener) {
        this.mContext = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CommunityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater comes from the constructor context rather than the parent's.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.community_item, parent, false);

        return new CommunityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommunityViewHolder holder, int position) {
        // The click listener is set again on every bind because recycled holders would otherwise
        // keep the item from their previous position.
        holder.bindClickListener(items.get(position), listener);
        holder.communityName.setText(items.get(position).getName());

        // Both visibility branches are set explicitly so a recycled row never keeps the label or
        // arrow state of another item.
        if (items.get(position).isSelected()) {
            holder.defaultLabel.setVisibility(View.VISIBLE);
        } else {
            holder.defaultLabel.setVisibility(View.GONE);
        }

        if (items.get(position).isPending()) {
            holder.arrow.setVisibility(View.GONE);
        } else {
            holder.arrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(CommunityItem item);
    }
    /**
     * Looks up the three views once per holder so binds reuse them instead of searching the layout
     * again.
     */
    public static class CommunityViewHolder extends RecyclerView.ViewHolder {
        private final TextView communityName, defaultLabel;
        private final ImageView arrow;

        public CommunityViewHolder(View itemView) {
            super(itemView);

            communityName = itemView.findViewById(R.id.community_item_title);
            defaultLabel = itemView.findViewById(R.id.community_item_default);
            arrow = itemView.findViewById(R.id.community_item_arrow);
        }

        public void bindClickListener(final CommunityItem item, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item));
        }
    }
}
