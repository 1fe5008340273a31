package com.dralevia.faxi.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for panels anchored to the bottom of the screen.
 */
public class FaxiAnimationUtils {

    /**
     * From one own height below its place up into it.
     */
    public static Animation slideUp(Context context) {
        return slide(context, 1f, 0f);
    }

    /**
     * From its place down by one own height.
     */
    public static Animation slideDown(Context context) {
        return slide(context, 0f, 1f);
    }

    private static Animation slide(Context context, float fromYDelta, float toYDelta) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        return animation;
    }
}
