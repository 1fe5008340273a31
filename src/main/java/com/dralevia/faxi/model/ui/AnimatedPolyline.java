/*
 * Animates one route on a Google map as two polylines, a background line and a foreground line.
 * The foreground first reveals the route point by point, and the revealed points are then copied
 * to the background. The foreground is then trimmed away from the start of the route. After that,
 * a loop fades the foreground back to the main color and trims it again, over and over. Animator
 * listeners chain these steps, and animateRoute, release and the property setter used by the
 * reveal all share the polyline and animator-set fields.
 */
package com.dralevia.faxi.model.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.ColorRes;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * Draws a route as two stacked polylines and keeps animating them until release. There is a
 * single shared instance, so only one animated route exists at a time.
 */
public class AnimatedPolyline {

    private Polyline backgroundPolyline;
    private Polyline foregroundPolyline;

    private AnimatorSet firstRunAnimSet;
    private AnimatorSet secondLoopRunAnimSet;

    private AnimatedPolyline() {

    }

    private static AnimatedPolyline animatedPolyline;

    /**
     * The instance is created on the first call and reused, so the lines and animators left by one
     * animateRoute call are the ones the next call tears down.
     */
    public static AnimatedPolyline getInstance(){
        if(animatedPolyline == null){
            animatedPolyline = new AnimatedPolyline();
        }

        return animatedPolyline;
    }

    public void animateRoute(GoogleMap map, List<LatLng> route, Resources resources,
                             @ColorRes int lineColorResId, @ColorRes int secondColorResId){


        final int lineColor = ResourcesCompat.getColor(resources, lineColorResId, null);
        final int secondColor = ResourcesCompat.getColor(resources,  secondColorResId, null);
        if(firstRunAnimSet == null){
            firstRunAnimSet = new AnimatorSet();
        } else {
            // Listeners are removed first because end() and cancel() report onAnimationEnd. The
            // old set's end listener would otherwise start the old loop again.
            firstRunAnimSet.removeAllListeners();
            firstRunAnimSet.end();
            firstRunAnimSet.cancel();

            firstRunAnimSet = new AnimatorSet();
        }
        if(secondLoopRunAnimSet == null){
            secondLoopRunAnimSet = new AnimatorSet();
        } else {
            secondLoopRunAnimSet.removeAllListeners();
            secondLoopRunAnimSet.end();
            secondLoopRunAnimSet.cancel();

            secondLoopRunAnimSet = new AnimatorSet();
        }

        if(foregroundPolyline != null){
            foregroundPolyline.remove();
        }

        if(backgroundPolyline != null){
            backgroundPolyline.remove();
        }

        // Both lines start from the first route point only, so route must hold at least one point
        // or get(0) throws IndexOutOfBoundsException.
        backgroundPolyline = map.addPolyline(new PolylineOptions().add(route.get(0)).color(secondColor).width(14.0f));
        foregroundPolyline = map.addPolyline(new PolylineOptions().add(route.get(0)).color(lineColor).width(14.0f));

        // RacingAnim is added to both animator sets, so this single instance and its end listener
        // run after the reveal and again after every fade.
        ValueAnimator racingAnim = ValueAnimator.ofInt(0, 100);
        racingAnim.setDuration(2000);
        racingAnim.setInterpolator(new DecelerateInterpolator());
        racingAnim.addUpdateListener(valueAnimator -> {
            List<LatLng> points = backgroundPolyline.getPoints();
            int percentValue = (Integer) valueAnimator.getAnimatedValue();
            int size = points.size();
            // NewPoints counts the leading points to drop. For example, 50 points at 40 % gives
            // (int)(50 * 0.4) = 20, so points 20 to 49 remain and the foreground shows the last
            // 30. At 100 % all 50 are dropped and the foreground is empty.
            int newPoints = (int) (size * (percentValue / 100.0f));
            List<LatLng> p = points.subList(0, newPoints);
            p.clear();
            foregroundPolyline.setPoints(points);
        });
        racingAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When trimming ends, the foreground takes the second color and the full route
                // again, so both lines match until the next fade starts.
                foregroundPolyline.setColor(secondColor);
                foregroundPolyline.setPoints(backgroundPolyline.getPoints());
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Fades the foreground from the second color back to the main color, blending each ARGB
        // channel.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), secondColor, lineColor);
        colorAnimation.setInterpolator(new AccelerateInterpolator());
        colorAnimation.setDuration(1000);
        colorAnimation.addUpdateListener(animation -> {
            foregroundPolyline.setColor((Integer) animation.getAnimatedValue());
        });

        // ObjectAnimator finds setRouteIncreaseForward through reflection using this property
        // name, so renaming either one stops the reveal. The route points are spread evenly over
        // the animation's fraction, and RouteEvaluator fills in the positions between neighbouring
        // points.
        ObjectAnimator forwardProgressAnim = ObjectAnimator.ofObject(this, "routeIncreaseForward",
                new RouteEvaluator(), route.toArray());
        forwardProgressAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        forwardProgressAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator endValue) {

            }

            @Override
            public void onAnimationEnd(Animator endValue) {
                // Copies the revealed points to the background, so the background holds the whole
                // route under the foreground while it is trimmed.
                backgroundPolyline.setPoints(foregroundPolyline.getPoints());
            }

            @Override
            public void onAnimationCancel(Animator endValue) {

            }

            @Override
            public void onAnimationRepeat(Animator endValue) {

            }
        });
        forwardProgressAnim.setDuration(1600);

        firstRunAnimSet.playSequentially(forwardProgressAnim, racingAnim);
        firstRunAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator endValue) {

            }

            @Override
            public void onAnimationEnd(Animator endValue) {
                secondLoopRunAnimSet.start();
            }

            @Override
            public void onAnimationCancel(Animator endValue) {

            }

            @Override
            public void onAnimationRepeat(Animator endValue) {

            }
        });

        // Loop: wait 200 ms, fade for 1 s, race for 2 s, then restart from onAnimationEnd. It
        // never stops by itself, only when animateRoute is called again or release is called.
        secondLoopRunAnimSet.playSequentially(colorAnimation, racingAnim);
        secondLoopRunAnimSet.setStartDelay(200);
        secondLoopRunAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator endValue) {

            }

            @Override
            public void onAnimationEnd(Animator endValue) {
                secondLoopRunAnimSet.start();
            }

            @Override
            public void onAnimationCancel(Animator endValue) {

            }

            @Override
            public void onAnimationRepeat(Animator endValue) {

            }
        });

        firstRunAnimSet.start();
    }

    /**
     * Stops both animations and removes the route's lines, for a screen that leaves the map: the
     * loop no longer restarts and the shared instance lets go of the lines and their map. A later
     * animateRoute draws a route again.
     */
    public void release() {
        if (firstRunAnimSet != null) {
            // Listeners go first here too, because cancel also reports onAnimationEnd and the
            // loop's end listener would start the set again.
            firstRunAnimSet.removeAllListeners();
            firstRunAnimSet.cancel();
            firstRunAnimSet = null;
        }
        if (secondLoopRunAnimSet != null) {
            secondLoopRunAnimSet.removeAllListeners();
            secondLoopRunAnimSet.cancel();
            secondLoopRunAnimSet = null;
        }
        if (foregroundPolyline != null) {
            foregroundPolyline.remove();
            foregroundPolyline = null;
        }
        if (backgroundPolyline != null) {
            backgroundPolyline.remove();
            backgroundPolyline = null;
        }
    }

    /**
     * Called on each animation frame with the next interpolated point. It appends the point and
     * sends the whole list back, so the foreground gains one vertex per frame and keeps all of
     * them.
     */
    public void setRouteIncreaseForward(LatLng point) {
        List<LatLng> points = foregroundPolyline.getPoints();
        points.add(point);
        foregroundPolyline.setPoints(points);
    }

    public static class RouteEvaluator implements TypeEvaluator<LatLng> {

        @Override
        public LatLng evaluate(float fraction, LatLng prevPoint, LatLng nextPoint) {
            // Blends latitude and longitude linearly. For example, going from (0, 0) to (10, 20)
            // at fraction 0.25 gives (2.5, 5).
            double newLat = prevPoint.latitude + (nextPoint.latitude - prevPoint.latitude) * fraction;
            double newLon = prevPoint.longitude + (nextPoint.longitude - prevPoint.longitude) * fraction;

            return new LatLng(newLat, newLon);
        }
    }

}
