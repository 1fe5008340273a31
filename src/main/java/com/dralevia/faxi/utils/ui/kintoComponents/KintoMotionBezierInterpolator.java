/*
 * Holds two animation presets, each a cubic Bezier easing curve paired with a duration, behind one
 * lazily created shared instance. Each getter call builds a new Interpolator, and callers apply
 * the matching duration themselves.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public class KintoMotionBezierInterpolator {
    private static KintoMotionBezierInterpolator bezierInterpolator;
    private float[] PRODUCTIVE = {0.25f, 0.1f, 0.25f, 1};
    private float[] EXPRESSIVE = {0.41f, 0.15f, 0.36f, 0.96f};
    private long PRODUCTIVE_DURATION = 300L;
    private long EXPRESSIVE_DURATION = 600L;

    public static KintoMotionBezierInterpolator getInstance() {
        // Created on the first call and reused by every later call.
        if (bezierInterpolator == null) {
            bezierInterpolator = new KintoMotionBezierInterpolator();
        }
        return bezierInterpolator;
    }

    /**
     * Interpolator productive
     *
     */
    public Interpolator getProductiveInterpolator() {
        // The four values are the two control points (x1, y1, x2, y2) of a curve that runs from
        // (0,0) to (1,1).
        return PathInterpolatorCompat.create(
                PRODUCTIVE[0],
                PRODUCTIVE[1],
                PRODUCTIVE[2],
                PRODUCTIVE[3]
        );
    }

    /**
     * Interpolator expressive
     *
     */
    public Interpolator getExpressiveInterpolator() {
        return PathInterpolatorCompat.create(
                EXPRESSIVE[0],
                EXPRESSIVE[1],
                EXPRESSIVE[2],
                EXPRESSIVE[3]
        );
    }

    /**
     * Productive interpolator duration
     *
     */
    public long getProductiveInterpolatorDuration(){
        return PRODUCTIVE_DURATION;
    }

    /**
     * Expressive interpolator duration
     *
     */
    public long getExpressiveInterpolatorDuration(){
        // Returns twice the productive duration.
        return EXPRESSIVE_DURATION;
    }
}
