/*
 * Builds the onboarding walkthrough: it inflates its own layout, attaches a three-page image
 * pager, and keeps three indicator dots, a title, a description, a skip link and a next button in
 * step with the selected page. currentPage is shared by the page-change listener and the next
 * button. The listener records each selection, and the button either advances the pager or, on the
 * last page, reports dismissal. The skip link dismisses at any point. Dismissal reaches the host
 * only through the listener set with setiFaxiWalkthroughVew; when none is set, taps on skip or on
 * the last page's button do nothing.
 */
package com.dralevia.faxi.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;

public class FaxiWalkthroughVew extends ConstraintLayout {

    private ImageView dotFirst, dotSecond, dotThird;
    private TextView txtTitle, txtDescription, txtSkip;
    private KintoButtonSecondary txtNext;
    /**
     * Index of the selected pager page, 0 to 2; written by onPageSelected and by the next button.
     */
    private int currentPage = 0;

    private IFaxiWalkthroughVew iFaxiWalkthroughVew;

    public void setiFaxiWalkthroughVew(IFaxiWalkthroughVew iFaxiWalkthroughVew) {
        this.iFaxiWalkthroughVew = iFaxiWalkthroughVew;
    }

    /**
     * Callback the host implements to close the walkthrough when the user skips or finishes.
     */
    public interface IFaxiWalkthroughVew {
        void onDismissView();
    }

    public FaxiWalkthroughVew(Context context) {
        super(context);
        init(context);
    }

    public FaxiWalkthroughVew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FaxiWalkthroughVew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflates the layout into this view itself, so the findViewById lookups below search its
        // children.
        inflate(getContext(), R.layout.faxi_walkthrough_view, this);
        dotFirst = findViewById(R.id.fwv_image_dot_first);
        dotSecond = findViewById(R.id.fwv_image_dot_second);
        dotThird = findViewById(R.id.fwv_image_dot_third);
        txtTitle = findViewById(R.id.fwv_text_tittle);
        txtDescription = findViewById(R.id.fwv_text_description);
        txtSkip = findViewById(R.id.fwv_text_skip);
        txtNext = findViewById(R.id.fwv_text_next);

        ViewPager viewPager = findViewById(R.id.fwv_view_pager);
        FaxiWalkthroughAdapter adapter = new FaxiWalkthroughAdapter(context);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Every dot is reset to unselected and skip is shown, then each case marks one dot
                // and fills in the texts; only the last page hides skip, switches the button to
                // the start label and uses the full-width button type.
                deselectAll();
                txtSkip.setVisibility(View.VISIBLE);
                switch (position) {
                    case 0: {
                        dotFirst.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_selected_dot_black, null));
                        txtTitle.setText(R.string.walkthrough_title_first);
                        txtDescription.setText(R.string.walkthrough_text_first);
                        txtNext.setText(R.string.onboarding_continue);
                        txtNext.setButtonType(KintoButtonSecondary.ButtonType.DEFAULT);
                        break;
                    }
                    case 1: {
                        dotSecond.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_selected_dot_black, null));
                        txtTitle.setText(R.string.walkthrough_title_second);
                        txtDescription.setText(R.string.walkthrough_text_second);
                        txtNext.setText(R.string.onboarding_continue);
                        txtNext.setButtonType(KintoButtonSecondary.ButtonType.DEFAULT);
                        break;
                    }
                    case 2: {
                        dotThird.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_selected_dot_black, null));
                        txtTitle.setText(R.string.walkthrough_title_third);
                        txtDescription.setText(R.string.walkthrough_text_third);
                        txtSkip.setVisibility(View.GONE);
                        txtNext.setText(R.string.onboarding_start);
                        txtNext.setButtonType(KintoButtonSecondary.ButtonType.DEFAULT_FULL);
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // The starting state marks only the first dot; the title, description and button texts for
        // page 0 are not set here.
        deselectAll();
        dotFirst.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_selected_dot_black, null));
        txtNext.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // Pre-increments currentPage before moving the pager, so from 1 the pager goes to 2,
            // and onPageSelected then writes the same index back. On page 2 the tap dismisses
            // instead.
            if (currentPage < 2) {
                viewPager.setCurrentItem(++currentPage);
            } else {
                if (iFaxiWalkthroughVew != null) {
                    iFaxiWalkthroughVew.onDismissView();
                }
            }
        }));

        txtSkip.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (iFaxiWalkthroughVew != null) {
                iFaxiWalkthroughVew.onDismissView();
            }
        }));

    }

    /**
     * Sets all three dots to the unselected drawable so the caller only has to mark the active
     * one.
     */
    private void deselectAll() {
        dotFirst.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_notselected_dot, null));
        dotSecond.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_notselected_dot, null));
        dotThird.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_notselected_dot, null));
    }

}
