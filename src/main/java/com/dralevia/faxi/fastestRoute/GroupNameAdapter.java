/*
 * Supplies ViewPager pages, each a group_name_item layout showing the name of the GroupNameItem at
 * that position. instantiateItem inflates the page, adds it to the container itself and returns
 * the view as the page key. isViewFromObject matches that key to the view by identity, and
 * destroyItem removes the same view. The page count follows the list size.
 */
package com.dralevia.faxi.fastestRoute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.dralevia.faxi.R;

import java.util.ArrayList;

class GroupNameAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<GroupNameItem> groupNames;

    GroupNameAdapter(Context context, ArrayList<GroupNameItem> groupNames) {
        this.mContext = context;
        this.groupNames = groupNames;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false so inflate returns the page itself rather than the container; the
        // page is then added by hand below.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.group_name_item, collection, false);
        TextView name = layout.findViewById(R.id.groupName);
        name.setText(groupNames.get(position).getName());
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    @Override
    public int getCount() {
        return groupNames.size();
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
