/*
 * Presents two JSON arrays of members as one scrolling list. Positions below the length of
 * authMembers read from that array, and later positions read from preApprovedMembers, shifted back
 * by that length. getView inflates or reuses a member row and fills its name, email and status
 * label from the matching object. Pre-approved rows get a placeholder name and a fixed
 * pre-approved label. JSON read errors are printed and skipped rather than thrown.
 */
package com.dralevia.faxi.account.community.groupAccount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dralevia.faxi.R;

import org.json.JSONArray;
import org.json.JSONException;

class gaListOfMembersAdapter extends BaseAdapter {

    private Context context;
    private JSONArray authMembers, preApprovedMembers;

    gaListOfMembersAdapter(Context context, JSONArray authMembers, JSONArray preApprovedMembers) {
        this.context = context;
        this.authMembers = authMembers;
        this.preApprovedMembers = preApprovedMembers;
    }

    @Override
    public int getCount() {
        // Both arrays must be non-null; for example, 3 authorised and 2 pre-approved members give
        // 5 rows.
        return authMembers.length() + preApprovedMembers.length();
    }

    @Override
    public Object getItem(int i) {
        if (i < authMembers.length()) {
            try {
                return authMembers.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // With 3 authorised members, position 4 maps to pre-approved index 1.
                return preApprovedMembers.getJSONObject(i - authMembers.length());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the element at that index is missing or is not a JSON object.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids do not distinguish rows.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final View result;

        // Recycled rows are refilled below rather than inflated again.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            result = inflater.inflate(R.layout.ga_member_list_item, viewGroup, false);
        } else {
            result = view;
        }
        TextView email = (TextView) result.findViewById(R.id.ga_member_item_email);
        TextView name = (TextView) result.findViewById(R.id.ga_member_item_name);
        TextView auth = (TextView) result.findViewById(R.id.ga_member_item_auth);

        // Authorised members come first, pre-approved members follow them
        if (i < authMembers.length()) {
            try {
                name.setText(authMembers.getJSONObject(i).getString("login"));
                email.setText(authMembers.getJSONObject(i).getString("email"));
                // The flag must be exactly "Y" to show the authorised label in P2. Any other value
                // shows the authorise prompt in N1, and a missing key falls through to the catch.
                if (authMembers.getJSONObject(i).getString("authorised").equals("Y")) {
                    auth.setText(R.string.ga_member_list_button_authorised);
                    auth.setTextColor(ContextCompat.getColor(context, R.color.P2));
                } else {
                    auth.setText(R.string.ga_member_list_button_authorise);
                    auth.setTextColor(ContextCompat.getColor(context, R.color.N1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                name.setText(context.getString(R.string.ga_no_screen_name));
                email.setText(preApprovedMembers.getJSONObject(i - authMembers.length()).getString("email"));
                auth.setText(R.string.ga_member_list_button_pre_approved);
                auth.setTextColor(ContextCompat.getColor(context, R.color.P2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
