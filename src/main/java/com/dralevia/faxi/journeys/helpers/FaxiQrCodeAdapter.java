/*
 * Pages for a ViewPager of three fixed QR-code help pages, each built from the qr_code_item layout
 * with an image, a title and a description picked by index through three switch helpers.
 * instantiateItem inflates the page, adds it to the container and returns the view itself as the
 * page key. isViewFromObject matches by identity, and destroyItem removes that same view.
 */
package com.dralevia.faxi.journeys.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.dralevia.faxi.R;

public class FaxiQrCodeAdapter extends PagerAdapter {
    private Context context;

    public FaxiQrCodeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return getRealCount();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The position is reduced modulo getRealCount; since getCount returns the same value,
        // positions 0 to 2 map to themselves. For example, position 2 gives index 2, which selects
        // the third image, title and description.
        int index = position % getRealCount();
        View v = LayoutInflater.from(context).inflate(R.layout.qr_code_item, null);
        ImageView imageView = v.findViewById(R.id.qr_image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), getImageAt(index), null));
        AppCompatTextView title = v.findViewById(R.id.qr_text_title);
        title.setText(getTextAt(index));
        TextView description = v.findViewById(R.id.qr_text_description);
        description.setText(getDescriptionAt(index));
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);

    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key returned by instantiateItem is the page view, so an identity comparison is
        // enough.
        return view == object;
    }

    /**
     * The fixed page count; the helpers below handle indexes 1 and 2 explicitly.
     */
    public int getRealCount() {
        return 3;
    }

    /**
     * The default branch serves index 0 and any other value, which all get the first page's
     * content.
     */
    private int getImageAt(int index) {
        switch (index) {
            case 1:
                return R.drawable.ic_qr_code_second;
            case 2:
                return R.drawable.ic_qr_code_third;
            default:
                return R.drawable.ic_qr_code_first;
        }
    }

    private String getTextAt(int index) {
        switch (index) {
            case 1:
                return context.getString(R.string.qr_code_passenger_title_second_2);
            case 2:
                return context.getString(R.string.qr_code_passenger_title_third);
            default:
                return context.getString(R.string.qr_code_passenger_title_first_2);
        }
    }

    private String getDescriptionAt(int index) {
        switch (index) {
            case 1:
                return context.getString(R.string.qr_code_passenger_description_second);
            case 2:
                return context.getString(R.string.qr_code_passenger_description_third);
            default:
                return context.getString(R.string.qr_code_passenger_description_first);
        }
    }
}
