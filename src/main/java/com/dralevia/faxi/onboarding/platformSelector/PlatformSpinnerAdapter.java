/*
 * Adapts a list of Platform entries to a spinner by putting each entry's name into a
 * closed-spinner view and into a dropdown row. The first entry is drawn dimmed in the dropdown and
 * cannot be selected. Both views, and getItem, read from the same list that is handed to the
 * ArrayAdapter superclass.
 */
package com.dralevia.faxi.onboarding.platformSelector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.entities.Platform;

import java.util.List;

public class PlatformSpinnerAdapter extends ArrayAdapter<Platform> {
    private final LayoutInflater mInflater;
    /**
     * This is the same list passed to the superclass, and getItem and both view methods index into
     * it directly.
     */
    private List<Platform> platformList;

    public PlatformSpinnerAdapter(Context context, List<Platform> platforms) {
        super(context, R.layout.platform_spinner_item, platforms);
        this.platformList = platforms;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so every property a position changes has to be set
        // again for each position.
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.platform_spinner_dropdown_item, null);
        }
        TextView item = (TextView) convertView.findViewById(R.id.psdropitem);
        if (platformList.size() > position)
            item.setText(platformList.get(position).getName());
        // A recycled row can still carry the half alpha set for position 0, so every other
        // position resets it to full opacity.
        if (position == 0) {
            item.setAlpha(.5f);
        } else {
            item.setAlpha(1f);
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.platform_spinner_item, null);
        }
        TextView item = (TextView) convertView.findViewById(R.id.psitem);
        if (platformList.size() > position)
            item.setText(platformList.get(position).getName());
        return convertView;
    }

    @Override
    public Platform getItem(int position) {
        return platformList.get(position);
    }

    /**
     * Works with the dimming in getDropDownView: the spinner will not let the first entry be
     * chosen, whatever it holds.
     */
    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }
}
