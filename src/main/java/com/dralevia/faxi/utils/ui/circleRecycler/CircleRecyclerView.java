/*
 * Horizontal RecyclerView that reshapes its visible item views through an ItemViewMode, here a
 * CircularHorizontalMode that lowers each item along a cosine curve by its distance from the
 * centre. init installs the mode and a horizontal LinearLayoutManager. After every scroll-position
 * change and every layout request, each attached child is tagged and passed to the mode's
 * applyToView, which recomputes its transform from its current position. Clipping is turned off at
 * layout so the moved children can still draw.
 */
package com.dralevia.faxi.utils.ui.circleRecycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;

public class CircleRecyclerView extends RecyclerView {

    /**
     * Mode applied to every child. It stays null while the super constructor runs, because field
     * assignments happen only after super returns.
     */
    private ItemViewMode mViewMode;
    private boolean mFirstSetAdapter = true;

    public CircleRecyclerView(Context context) {
        this(context, null);
        init();
    }

    public CircleRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public CircleRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOverScrollMode(OVER_SCROLL_NEVER);
        init();
    }

    private void init() {
        mViewMode = new CircularHorizontalMode();
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The mode moves children down with translationY, so clipping to padding and to child
        // bounds is disabled to keep the moved items visible.
        setClipToPadding(false);
        setClipChildren(false);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs on each scroll offset change, so the transform follows the item positions frame by
        // frame.
        if(mViewMode != null) {
            final int childCount = getChildCount();
            View view;
            for(int i = 0; i < childCount; i++){
                view = getChildAt(i);
                view.setTag(R.string.go, false);
                mViewMode.applyToView(view, this);
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {

    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // RecyclerView's own constructor can call requestLayout before init has set mViewMode, so
        // this null check keeps that early call from failing.
        if(mViewMode != null && getLayoutManager() != null) {
            final int childCount = getLayoutManager().getChildCount();
            View view;
            for(int i = 0; i < childCount; i++){
                view = getChildAt(i);
                view.setTag(R.string.go, false);
                mViewMode.applyToView(view, this);
            }
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if(mFirstSetAdapter) {
            mFirstSetAdapter = false;
        }
    }
}
