/*
 * Wraps a click listener to drop rapid repeat taps and to log each tap as an analytics event
 * before passing it on. The screen name comes from the screen class given at construction, or
 * otherwise from a "screen;action" view tag. The rest of the tag is the action name.
 */
package com.dralevia.faxi.utils.ui;

import android.view.View;

import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.utils.AnalyticsHelper;

public class TrackedViewOnClickListener implements View.OnClickListener {

    private final static String TAG = TrackedViewOnClickListener.class.getSimpleName();
    private View.OnClickListener mListener;
    private Class<?> mScreenClass;
    private final long minimumIntervalMillis = 500;
    private long lastClickTimeMillis = 0;
    private boolean allowFastClicks;

    public TrackedViewOnClickListener(View.OnClickListener mListener) {
        this.mListener = mListener;
    }

    public TrackedViewOnClickListener(View.OnClickListener mListener, boolean allowFastClicks) {
        this.mListener = mListener;
        this.allowFastClicks = allowFastClicks;
    }

    public TrackedViewOnClickListener(Class<?> screenClass, View.OnClickListener listener) {
        this.mScreenClass = screenClass;
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (!shouldAllowClick()) {
            return;
        }

        if (v.getTag() != null) {
            // The tag "Home;login" gives screen "Home" and action "login". A tag without ";"
            // leaves screen null and uses the whole tag as the action.
            String tag = v.getTag().toString(), screen = null;
            if (mScreenClass != null) {
                screen = AnalyticsHelper.getAnalyticsValue(v.getContext(), mScreenClass.getSimpleName());
                if (screen == null)
                    screen = mScreenClass.getSimpleName();
            } else {
                try {
                    if (tag.contains(";")) {
                        String[] parts = tag.split(";");
                        screen = parts[0];
                        tag = parts[1];
                    }
                } catch (Exception ex) {
                    // A tag like "Home;" splits into one part, so parts[1] throws. The screen
                    // stays "Home" and the action stays the full tag.
                    Logger.error(TAG, "Error parsing screen;action: " + ex.toString());
                }
            }

            Logger.debug(TAG, "screen: " + screen + ", action: " + tag);
            // An empty action is logged but not sent.
            if (!tag.equals(""))
                FirebaseEvents.trackButtonTap(screen, tag);

        } else {
            Logger.error(TAG, "View doesn't have tag parameter set so it cannot be auto-tracked!");
        }


        // Runs even when the view has no tag or parsing failed; only the debounce check can stop
        // it.
        mListener.onClick(v);
    }

    private boolean shouldAllowClick() {
        if (allowFastClicks) {
            return true;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // The time is recorded even for blocked taps, so repeated taps 300 ms apart are dropped
        // after the first: 1000 passes, 1300 and 1600 fail, and 2200 passes.
        boolean allowClick = Math.abs(currentTimeMillis - lastClickTimeMillis) > minimumIntervalMillis;
        lastClickTimeMillis = currentTimeMillis;

        return allowClick;
    }
}
