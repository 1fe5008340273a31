/*
 * Adds a lock to BottomSheetBehavior: while setLocked(true) is in effect, touch, drag and
 * nested-fling handling are refused, so the user cannot move the sheet, though its state can still
 * be changed from code.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

  private boolean mLocked = false;

  public LockableBottomSheetBehavior() {
  }

  public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setLocked(boolean locked) {
    mLocked = locked;
  }

  @Override
  public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
    // The && skips the superclass while locked, so the behavior keeps no partial drag state from
    // locked touches.
    return !mLocked && super.onInterceptTouchEvent(parent, child, event);
  }

  @Override
  public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
    return !mLocked && super.onTouchEvent(parent, child, event);
  }

  @Override
  public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, float velocityX, float velocityY) {
    return !mLocked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
  }
}
