/*
 * Shows community members in a RecyclerView and filters them by screen name. items is the caller's
 * list, rendered directly and rewritten in place by each filter pass, while allMembersList is a
 * separate snapshot that the filter searches. notifyAdapterDataSetChanged seeds that snapshot only
 * when it is empty, so clearSearchList has to run before a different member set can be searched.
 * Row taps report the member's uid through CustomOnItemClickListener.
 */
package com.dralevia.faxi.discoveryMap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem;
import com.dralevia.faxi.utils.GlideHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoUserProfile;

import java.util.ArrayList;
import java.util.List;

public class BrowseCommunityAdapter extends RecyclerView.Adapter<BrowseCommunityAdapter.MyViewHolder>
        implements Filterable {

    private CustomOnItemClickListener customOnItemClickListener;
    private Context context;
    /**
     * The caller's ArrayList itself, not a copy, so publishResults clearing it also empties the
     * caller's list.
     */
    private ArrayList<BrowseCommunityItem> items;
    private ArrayList<BrowseCommunityItem> allMembersList = new ArrayList<>();

    public BrowseCommunityAdapter(Context context, ArrayList<BrowseCommunityItem> list) {
        this.context = context;
        this.items = list;
    }

    @Override
    public BrowseCommunityAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.browse_community_item, parent, false);

        return new BrowseCommunityAdapter.MyViewHolder(view);
    }

    public void notifyAdapterDataSetChanged(List<BrowseCommunityItem> membersList) {
        // Only the first call after construction or clearSearchList fills the snapshot; later
        // lists are ignored here, though the rows still refresh.
        if (allMembersList.isEmpty()) {
            allMembersList.addAll(membersList);
        }
        notifyDataSetChanged();
    }

    public void clearSearchList() {
        allMembersList.clear();
    }

    @Override
    public void onBindViewHolder(BrowseCommunityAdapter.MyViewHolder holder, int position) {
        final int adapterPosition = position;

        holder.userProfile.setUserName(items.get(adapterPosition).getScreenName());

        // An empty role hides the role line; otherwise it shows, with the dedicated-driver string
        // taking the place of the role text whenever isDedicatedDriver is true.
        if (items.get(adapterPosition).getRole().equals("")) {
            holder.userProfile.getUserRole().setVisibility(View.GONE);
        } else {
            holder.userProfile.getUserRole().setVisibility(View.VISIBLE);

            if (items.get(adapterPosition).isDedicatedDriver()) {
                holder.userProfile.setUserRole(context.getString(R.string.dedicated_driver));
            } else {
                holder.userProfile.setUserRole(items.get(adapterPosition).getRole());
            }
        }

        int color = ContextCompat.getColor(context, R.color.N1);
        // Drops the alpha byte so the format gives exactly six hex digits, e.g. 0xFF336699 becomes
        // "#336699".
        int intColor = (0xFFFFFF & color); // clear alpha
        String hexColor = String.format("#%06X", intColor);

        // {T} becomes a coloured span with the deviation and its plural unit; the same
        // getDeviation string is parsed with Integer.parseInt to choose the plural, so it must be
        // a plain integer or binding throws NumberFormatException.
        String toShow = context.getString(R.string.off_your_route)
                .replace("{T}", "<font color=" + hexColor + ">" +
                        Utils.getDeviation(items.get(adapterPosition).getDeviation()) + " " +
                        context.getResources().getQuantityString(R.plurals.minutes_short,
                                Integer.parseInt(Utils.getDeviation(items.get(adapterPosition).getDeviation()))) + "</font>");

        holder.userProfile.setUserDeviation(Utils.fromHtml(toShow));

        // A zero timestamp shows the bundled placeholder icon; any other value is passed to
        // GlideHelper together with the picture URL.
        if (items.get(adapterPosition).getTsPic() != 0) {
            String picUrl = StaticConstants.getServer(context) + "/api/user/" + items.get(adapterPosition).getUid() + "?file=PROFILEPIC";
            long timeStamp = items.get(adapterPosition).getTsPic();

            GlideHelper.cacheOrLoadProfilePicture(context, holder.userProfile.getUserImage(), picUrl, timeStamp);
        } else {
            holder.userProfile.getUserImage().setImageResource(R.drawable.ic_user_profile);
        }

        // The handler keeps the position bound here and reads items again on tap, checking only
        // that the list is non-empty and that entry non-null before reporting its uid.
        holder.parentHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (items.size() > 0 && items.get(adapterPosition) != null) {
                if (customOnItemClickListener != null) {
                    customOnItemClickListener.onItemClick(items.get(adapterPosition).getUid());
                }
            }
        }));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<BrowseCommunityItem> filteredList = new ArrayList<>();
                ArrayList<BrowseCommunityItem> membersList = new ArrayList<>(allMembersList);
                FilterResults results = new FilterResults();

                // An empty constraint returns the whole snapshot; otherwise the key is lowercased,
                // trimmed and matched as a substring of each lowercased screen name, so "an "
                // matches "Diana". Input of only spaces is non-empty but trims to "", which every
                // name contains.
                if (constraint.length() == 0) {
                    filteredList.addAll(membersList);
                } else {
                    String searchKey = constraint.toString().toLowerCase().trim();
                    for (BrowseCommunityItem browseCommunityItem : membersList) {
                        if (browseCommunityItem.getScreenName().toLowerCase().contains(searchKey)) {
                            filteredList.add(browseCommunityItem);
                        }
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Refills items in place so the caller's reference keeps pointing at the rows
                // being shown.
                items.clear();
                items.addAll((ArrayList) results.values);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setCustomOnItemClickListener(CustomOnItemClickListener customOnItemClickListener) {
        this.customOnItemClickListener = customOnItemClickListener;
    }

    public ArrayList<BrowseCommunityItem> getItems() {
        return items;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        private KintoUserProfile userProfile;
        private ConstraintLayout parentHolder;

        MyViewHolder(View itemView) {
            super(itemView);
            userProfile = itemView.findViewById(R.id.bci_user_profile);
            parentHolder = itemView.findViewById(R.id.bci_parent);
        }
    }

    public interface CustomOnItemClickListener {

        void onItemClick(int uid);
    }
}
