/*
 * Supplies a ViewPager with three image pages. Each requested position is mapped to one of three
 * drawables, and a page layout is inflated with that image and added to the container. The same
 * view is returned as the page key, so destroyItem can remove it directly and isViewFromObject can
 * compare by identity.
 */
package com.dralevia.faxi.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.dralevia.faxi.R;

public class FaxiWalkthroughAdapter extends PagerAdapter {

    /**
     * Number of distinct images; getRealCount returns it, and instantiateItem wraps positions by
     * it.
     */
    private static final int WALKTHROUGH_SIZE = 3;

    private Context context;

    public FaxiWalkthroughAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Wraps the pager position into 0..2, so position 4 would give 1; with getCount at 3,
        // positions 0 to 2 pass through unchanged.
        int realPosition = position % getRealCount();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.walkthrough_item, null);
        ImageView image = layout.findViewById(R.id.fwv_walkthrough_item);
        image.setImageDrawable(context.getResources().getDrawable(getImageAt(realPosition)));
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
                            @NonNull Object object) {
        container.removeView((View) object);
    }

    private @DrawableRes
    int getImageAt(int position) {
        switch (position) {
            case 0:
                return R.drawable.walkthrough_1;
            case 1:
                return R.drawable.walkthrough_2;
            case 2:
                return R.drawable.walkthrough_3;
            default:
                // Any position outside 0..2 falls back to the first image.
                return R.drawable.walkthrough_1;
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    public int getRealCount() {
        return WALKTHROUGH_SIZE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
