/*
 * Overlay that shows an introduction screen at most until a user dismisses it. A per-user boolean
 * in the "MapPrefs" preferences, keyed by user id plus "show_introduction", decides whether
 * showIntroductionTutorial makes it visible. The start-searching button clears that flag and fades
 * the overlay out. When the scrolling content is taller than its viewport, a blur layer is
 * started, and it is paused once the overlay is hidden.
 */
package com.dralevia.faxi.model.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonTertiary;

import io.alterac.blurkit.BlurLayout;

public class IntroductionView extends RelativeLayout {

    private ScrollView introductionScrollView;
    BlurLayout blurView;

    public IntroductionView(Context context) {
        super(context);
        init();
    }


    public IntroductionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntroductionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.introducing_matching_layout, this);
        introductionScrollView = findViewById(R.id.introducing_scroll);
        blurView = findViewById(R.id.blur_view);
        KintoButtonTertiary startSearching = findViewById(R.id.start_searching);
        startSearching.setOnClickListener(new TrackedViewOnClickListener(view -> {
            Context context = getContext();
            User user = UserHelper.getUser();
            if (context != null && user != null) {
                // Writing false makes later showIntroductionTutorial calls skip this user. Without
                // a user or context the flag is not written, but the view still fades out.
                context.getSharedPreferences("MapPrefs", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(user.getId() + "show_introduction", false)
                        .apply();
            }
            // The view is set to GONE, and its blur paused, only after the 600 ms fade ends.
            IntroductionView.this.animate()
                    .alpha(0)
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            blurView.pauseBlur();
                            IntroductionView.this.setVisibility(View.GONE);
                        }
                    });
        }));
    }

    public void showIntroductionTutorial() {
        Context context = getContext();
        User user = UserHelper.getUser();
        if (user != null && context != null) {
            // Defaults to true, so a user with no stored flag sees the introduction.
            boolean show = context.getSharedPreferences("MapPrefs", Context.MODE_PRIVATE)
                    .getBoolean(user.getId() + "show_introduction", true);
            if (show) {
                FirebaseEvents.trackReminderScreen();
                setVisibility(View.VISIBLE);
                // Heights are only known after layout, and removing the listener on its first
                // callback makes this run once per call.
                introductionScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                introductionScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                View contentView = introductionScrollView.getChildAt(0);
                                if (contentView != null) {
                                    int contentHeight = contentView.getHeight();
                                    int scrollViewHeight = introductionScrollView.getHeight();
                                    int paddings = introductionScrollView.getPaddingTop() + introductionScrollView.getPaddingBottom();
                                    // Example: a 800 px scroll view with 900 px of content and 40
                                    // px of padding gives 800 < 940, so the blur is shown; content
                                    // that fits leaves the blur as the layout defines it.
                                    if (scrollViewHeight < contentHeight + paddings) {
                                        blurView.setVisibility(VISIBLE);
                                        blurView.startBlur();
                                    }
                                }
                            }
                        });
            }
        }
    }
}
