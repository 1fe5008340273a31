/*
 * Adapts a list of strings for a Spinner whose first entry acts as a hint. That entry is disabled
 * and drawn in a different colour in the dropdown. Both the closed view and the dropdown rows
 * reuse a recycled view when one is given and fill its android.R.id.text1 TextView.
 */
package com.dralevia.faxi.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralevia.faxi.R;

import java.util.List;

public class TitleSpinnerAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The adapter keeps the list passed in rather than a copy, so its count and items follow any
     * later changes to that list.
     */
    private List<String> items;
    private int itemlayout;
    private int dropdownItemLayout;

    public TitleSpinnerAdapter(Context context, List<String> items, int layoutResource, int dropdownResource) {
        mContext = context;
        this.items = items;
        this.itemlayout = layoutResource;
        this.dropdownItemLayout = dropdownResource;
    }

    public Object getItem(int i) {
        return items.get(i);
    }
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // A recycled view is reused when the framework supplies one, and a new one is inflated
        // only otherwise. The layout must contain android.R.id.text1, or setText fails on a null
        // view.
        View view_ = view;
        if (null == view_) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view_ = layoutInflater.inflate(itemlayout, viewgroup, false);
        }

        TextView txtView = (TextView) view_.findViewById(android.R.id.text1);

        txtView.setText(items.get(i));
        return view_;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (null == view) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(dropdownItemLayout, parent, false);
        }

        TextView txtView = (TextView) view.findViewById(android.R.id.text1);
        txtView.setText(items.get(position));

        // The colour is set in both branches because rows are recycled. Without the else branch, a
        // view first used for the hint could keep the N7 colour when reused for another row.
        if(position == 0) { // first item
            txtView.setTextColor(mContext.getResources().getColor(R.color.N7));
        } else {
            txtView.setTextColor(mContext.getResources().getColor(R.color.N4));
        }
        return  view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabling position 0 stops the hint from being picked from the dropdown.
        if(position == 0) {
            // Disable the first item from Spinner
            return false;
        } else {
            return true;
        }
    }

    /**
     * The position is used as the id, so ids are not stable when the list changes.
     */
    public long getItemId(int i) {
        return i;
    }
}
