/*
 * Binds a list of organisations to RecyclerView rows for finding a community to join. Each row
 * shows the name, an italic member count followed by a comma-joined address, and an employee
 * restriction label. It also shows a join button whose text depends on the organisation's state in
 * organisationsMap, and a logo loaded when the organisation has a nonzero picture timestamp.
 * Tapping a row passes its Organisation to the OnItemClickListener given to the constructor.
 */
package com.dralevia.faxi.findCommunity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.utils.GlideHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class CommunityRecyclerAdapter extends RecyclerView.Adapter<CommunityRecyclerAdapter.CommunityViewHolder> {

    private List<Organisation> items;
    private Context mContext;

    /**
     * Keyed by organisation id; value 0 shows the join button, 1 shows pending and any other value
     * shows already-member. Every listed id needs an entry, since the value is unboxed for
     * comparison.
     */
    private HashMap<Integer,Integer> organisationsMap;
    private boolean searchOnlyByDomain;
    private final OnItemClickListener listener;

    public CommunityRecyclerAdapter(Context context, List<Organisation> items,
                                    HashMap organisationsMap, boolean searchOnlyByDomain,
                                    OnItemClickListener listener) {
        this.mContext = context;
        this.items = items;
        this.organisationsMap = organisationsMap;
        this.searchOnlyByDomain = searchOnlyByDomain;
        this.listener = listener;
    }

    @Override
    public CommunityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return new CommunityViewHolder(inflater.inflate(R.layout.fc_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final CommunityViewHolder holder, final int position) {
        final int pos = position;
        holder.bindClickListener(items.get(pos), listener);
        // Name must be non-null; an empty name shows the joinGroup_noName text instead.
        if (!items.get(pos).getName().equals("")) {
            holder.name.setText(items.get(pos).getName());
        } else {
            holder.name.setText(R.string.joinGroup_noName);
        }

        // Joins the non-empty parts of address1, postcode and city with ", ". For example address1
        // "1 Main St", an empty postcode and city "Paris" give "1 Main St, Paris"; only postcode
        // "75001" gives "75001".
        String address = "";
        if(items.get(pos).getAddress1() != null && !items.get(pos).getAddress1().equals("")){
            address = items.get(pos).getAddress1();
            if ((items.get(pos).getPostcode() != null && !items.get(pos).getPostcode().equals(""))
                    || (items.get(pos).getCity() != null && !items.get(pos).getCity().equals(""))) {
                address += ", ";
            }
        }
        if(items.get(pos).getPostcode() != null && !items.get(pos).getPostcode().equals("")){
            address += items.get(pos).getPostcode();
            if (items.get(pos).getCity() != null && !items.get(pos).getCity().equals("")) {
                address += ", ";
            }
        }
        if(items.get(pos).getCity() != null && !items.get(pos).getCity().equals("")){
            address += items.get(pos).getCity();
        }
        // The {COUNT} placeholder is replaced with the member count and the result is wrapped in
        // <i>, so a count of 12 renders italic, followed by a space and the address, through
        // Utils.fromHtml.
        String members = "<i>"+mContext.getString(R.string.join_community_members)
                .replace("{COUNT}", String.valueOf(items.get(pos).getCount()))+"</i> ";
        Spanned fullAddress = Utils.fromHtml(members + address);
        holder.memberCount.setText(fullAddress);

        // Only restriction "C" gets the employee-only label; any other value, which must be
        // non-null, gets the general employee label.
        if(items.get(pos).getRestriction().equals("C")){
            holder.lock.setText(mContext.getString(R.string.join_community_employee_only));
        } else {
            holder.lock.setText(mContext.getString(R.string.join_community_employee));
        }

        // The button is hidden only in domain-only search with exactly one organisation in the
        // map.
        if(!searchOnlyByDomain || organisationsMap.size() != 1){
            holder.joinGroup.setVisibility(View.VISIBLE);
            if(organisationsMap.get(items.get(pos).getId()) == 0){
                holder.joinGroup.setText(mContext.getString(R.string.mJoin_a_groupReg));
                holder.joinGroup.setBackground(mContext.getResources().getDrawable(R.drawable.kinto_button_primary_bg));
            } else if(organisationsMap.get(items.get(pos).getId()) == 1){
                holder.joinGroup.setText(mContext.getString(R.string.fc_pending));
                holder.joinGroup.setBackgroundColor(mContext.getResources().getColor(R.color.N5));
                holder.joinGroup.setOnClickListener(null);
            } else {
                holder.joinGroup.setText(mContext.getString(R.string.fc_already_member));
                holder.joinGroup.setBackgroundColor(mContext.getResources().getColor(R.color.N5));
                holder.joinGroup.setOnClickListener(null);
            }
        } else {
            holder.joinGroup.setVisibility(View.GONE);
        }
        // A zero tspic hides the logo; otherwise the thumbnail URL is built from the server and
        // the organisation id.
        if(items.get(pos).getTspic() != 0){
            holder.groupLogo.setVisibility(View.VISIBLE);

            String image_url = StaticConstants.getServer(mContext) + "/api/organisation/" +
                    items.get(pos).getId() + "?file=LOGO_THUMB128";
            SharedPreferences prefs = mContext.getSharedPreferences("Profile_picture_prefs", Context.MODE_PRIVATE);
            long tspic;
            // Uses the larger of the timestamp saved in Profile_picture_prefs under the
            // organisation id and the item's own tspic; e.g. saved 500 and item 300 gives 500, and
            // no saved entry gives 300.
            if(prefs.contains(String.valueOf(items.get(pos).getId()))){
                tspic = prefs.getLong(String.valueOf(items.get(pos).getId()), 0);
                tspic = Math.max(tspic, items.get(pos).getTspic());
            }else {
                tspic = items.get(pos).getTspic();
            }
            GlideHelper.cacheOrLoadProfilePicture(mContext, holder.groupLogo, image_url, tspic);
        } else {
            holder.groupLogo.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class CommunityViewHolder extends RecyclerView.ViewHolder{

        private TextView name;
        private TextView memberCount;
        private TextView joinGroup;
        private TextView lock;
        private ImageView groupLogo;

        public CommunityViewHolder(View view) {
            super(view);

            name = view.findViewById(R.id.fc_group_name);
            memberCount = view.findViewById(R.id.fc_count);
            joinGroup = view.findViewById(R.id.fc_join_group_button);
            lock = view.findViewById(R.id.fc_locked);
            groupLogo = view.findViewById(R.id.fc_group_logo);
        }

        /**
         * Sets a new row-wide listener on every bind, so a recycled holder always reports the
         * organisation now shown; the listener must be non-null when a row is tapped.
         */
        public void bindClickListener(final Organisation item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Organisation item);
    }

}
