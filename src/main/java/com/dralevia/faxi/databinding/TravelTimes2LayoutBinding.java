/*
 * Binding for the travel_times2_layout layout. It holds final references to seven per-weekday view
 * groups and one bindable TTVDataBindingHelper variable. The static inflate overloads create the
 * layout and the binding together, while bind wraps a view already inflated from that layout.
 * Overloads without a component argument pass DataBindingUtil.getDefaultComponent. setTimeHelper
 * is abstract, so a concrete subclass supplies it.
 */
package com.dralevia.faxi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.ui.TTVDataBindingHelper;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

public abstract class TravelTimes2LayoutBinding extends ViewDataBinding {
  /**
   * One ConstraintLayout holder per weekday, seven in all. The fields are declared in alphabetical
   * order of the day name, not calendar order. All view fields are final and set once by the
   * constructor.
   */
  @NonNull
  public final ConstraintLayout ttConstraintFridayHolder;

  @NonNull
  public final ConstraintLayout ttConstraintMondayHolder;

  @NonNull
  public final ConstraintLayout ttConstraintSaturdayHolder;

  @NonNull
  public final ConstraintLayout ttConstraintSundayHolder;

  @NonNull
  public final ConstraintLayout ttConstraintThursdayHolder;

  @NonNull
  public final ConstraintLayout ttConstraintTuesdayHolder;

  @NonNull
  public final ConstraintLayout ttConstraintWednesdayHolder;

  /**
   * Each day has four TextView fields: one named for the day alone, plus ArriveAt, LeaveAt and To
   * variants. That makes 28, grouped alphabetically by day.
   */
  @NonNull
  public final TextView ttFriday;

  @NonNull
  public final TextView ttFridayArriveAt;

  @NonNull
  public final TextView ttFridayLeaveAt;

  @NonNull
  public final TextView ttFridayTo;

  @NonNull
  public final TextView ttMonday;

  @NonNull
  public final TextView ttMondayArriveAt;

  @NonNull
  public final TextView ttMondayLeaveAt;

  @NonNull
  public final TextView ttMondayTo;

  @NonNull
  public final TextView ttSaturday;

  @NonNull
  public final TextView ttSaturdayArriveAt;

  @NonNull
  public final TextView ttSaturdayLeaveAt;

  @NonNull
  public final TextView ttSaturdayTo;

  @NonNull
  public final TextView ttSunday;

  @NonNull
  public final TextView ttSundayArriveAt;

  @NonNull
  public final TextView ttSundayLeaveAt;

  @NonNull
  public final TextView ttSundayTo;

  /**
   * One KintoSwitch per weekday, seven in all, again in alphabetical order of the day name.
   */
  @NonNull
  public final KintoSwitch ttSwitchFriday;

  @NonNull
  public final KintoSwitch ttSwitchMonday;

  @NonNull
  public final KintoSwitch ttSwitchSaturday;

  @NonNull
  public final KintoSwitch ttSwitchSunday;

  @NonNull
  public final KintoSwitch ttSwitchThursday;

  @NonNull
  public final KintoSwitch ttSwitchTuesday;

  @NonNull
  public final KintoSwitch ttSwitchWednesday;

  @NonNull
  public final TextView ttThursday;

  @NonNull
  public final TextView ttThursdayArriveAt;

  @NonNull
  public final TextView ttThursdayLeaveAt;

  @NonNull
  public final TextView ttThursdayTo;

  @NonNull
  public final TextView ttTuesday;

  @NonNull
  public final TextView ttTuesdayArriveAt;

  @NonNull
  public final TextView ttTuesdayLeaveAt;

  @NonNull
  public final TextView ttTuesdayTo;

  @NonNull
  public final TextView ttWednesday;

  @NonNull
  public final TextView ttWednesdayArriveAt;

  @NonNull
  public final TextView ttWednesdayLeaveAt;

  @NonNull
  public final TextView ttWednesdayTo;

  /**
   * The single layout variable. It holds Java's default null until something assigns it, and
   * getTimeHelper returns whatever it holds.
   */
  @Bindable
  protected TTVDataBindingHelper mTimeHelper;

  /**
   * Protected, so instances come only from subclasses or this package. It takes the binding
   * component, the root, a local field count and then 42 views. The views arrive in the same order
   * as the fields. Because most arguments share the type TextView, swapping two of them would
   * still compile but wire the wrong views.
   */
  protected TravelTimes2LayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout ttConstraintFridayHolder, ConstraintLayout ttConstraintMondayHolder,
      ConstraintLayout ttConstraintSaturdayHolder, ConstraintLayout ttConstraintSundayHolder,
      ConstraintLayout ttConstraintThursdayHolder, ConstraintLayout ttConstraintTuesdayHolder,
      ConstraintLayout ttConstraintWednesdayHolder, TextView ttFriday, TextView ttFridayArriveAt,
      TextView ttFridayLeaveAt, TextView ttFridayTo, TextView ttMonday, TextView ttMondayArriveAt,
      TextView ttMondayLeaveAt, TextView ttMondayTo, TextView ttSaturday,
      TextView ttSaturdayArriveAt, TextView ttSaturdayLeaveAt, TextView ttSaturdayTo,
      TextView ttSunday, TextView ttSundayArriveAt, TextView ttSundayLeaveAt, TextView ttSundayTo,
      KintoSwitch ttSwitchFriday, KintoSwitch ttSwitchMonday, KintoSwitch ttSwitchSaturday,
      KintoSwitch ttSwitchSunday, KintoSwitch ttSwitchThursday, KintoSwitch ttSwitchTuesday,
      KintoSwitch ttSwitchWednesday, TextView ttThursday, TextView ttThursdayArriveAt,
      TextView ttThursdayLeaveAt, TextView ttThursdayTo, TextView ttTuesday,
      TextView ttTuesdayArriveAt, TextView ttTuesdayLeaveAt, TextView ttTuesdayTo,
      TextView ttWednesday, TextView ttWednesdayArriveAt, TextView ttWednesdayLeaveAt,
      TextView ttWednesdayTo) {
    // Java requires this call first. The view fields are only assigned after it returns.
    super(_bindingComponent, _root, _localFieldCount);
    this.ttConstraintFridayHolder = ttConstraintFridayHolder;
    this.ttConstraintMondayHolder = ttConstraintMondayHolder;
    this.ttConstraintSaturdayHolder = ttConstraintSaturdayHolder;
    this.ttConstraintSundayHolder = ttConstraintSundayHolder;
    this.ttConstraintThursdayHolder = ttConstraintThursdayHolder;
    this.ttConstraintTuesdayHolder = ttConstraintTuesdayHolder;
    this.ttConstraintWednesdayHolder = ttConstraintWednesdayHolder;
    this.ttFriday = ttFriday;
    this.ttFridayArriveAt = ttFridayArriveAt;
    this.ttFridayLeaveAt = ttFridayLeaveAt;
    this.ttFridayTo = ttFridayTo;
    this.ttMonday = ttMonday;
    this.ttMondayArriveAt = ttMondayArriveAt;
    this.ttMondayLeaveAt = ttMondayLeaveAt;
    this.ttMondayTo = ttMondayTo;
    this.ttSaturday = ttSaturday;
    this.ttSaturdayArriveAt = ttSaturdayArriveAt;
    this.ttSaturdayLeaveAt = ttSaturdayLeaveAt;
    this.ttSaturdayTo = ttSaturdayTo;
    this.ttSunday = ttSunday;
    this.ttSundayArriveAt = ttSundayArriveAt;
    this.ttSundayLeaveAt = ttSundayLeaveAt;
    this.ttSundayTo = ttSundayTo;
    this.ttSwitchFriday = ttSwitchFriday;
    this.ttSwitchMonday = ttSwitchMonday;
    this.ttSwitchSaturday = ttSwitchSaturday;
    this.ttSwitchSunday = ttSwitchSunday;
    this.ttSwitchThursday = ttSwitchThursday;
    this.ttSwitchTuesday = ttSwitchTuesday;
    this.ttSwitchWednesday = ttSwitchWednesday;
    this.ttThursday = ttThursday;
    this.ttThursdayArriveAt = ttThursdayArriveAt;
    this.ttThursdayLeaveAt = ttThursdayLeaveAt;
    this.ttThursdayTo = ttThursdayTo;
    this.ttTuesday = ttTuesday;
    this.ttTuesdayArriveAt = ttTuesdayArriveAt;
    this.ttTuesdayLeaveAt = ttTuesdayLeaveAt;
    this.ttTuesdayTo = ttTuesdayTo;
    this.ttWednesday = ttWednesday;
    this.ttWednesdayArriveAt = ttWednesdayArriveAt;
    this.ttWednesdayLeaveAt = ttWednesdayLeaveAt;
    this.ttWednesdayTo = ttWednesdayTo;
  }

  /**
   * The implementation is left to a subclass. getTimeHelper reads mTimeHelper, so it reflects a
   * new helper only if the implementation stores it in that field.
   */
  public abstract void setTimeHelper(@Nullable TTVDataBindingHelper timeHelper);

  @Nullable
  public TTVDataBindingHelper getTimeHelper() {
    return mTimeHelper;
  }

  @NonNull
  public static TravelTimes2LayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // DataBindingUtil.getDefaultComponent returns null unless the app has set a default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static TravelTimes2LayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.travel_times2_layout. With attachToRoot false, root only supplies layout
    // params; with true, the view is added to root.
    return ViewDataBinding.<TravelTimes2LayoutBinding>inflateInternal(inflater, R.layout.travel_times2_layout, root, attachToRoot, component);
  }

  @NonNull
  public static TravelTimes2LayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No root is given, so the path ends in the overload that passes null and false. The view
    // comes back detached and without parent layout params.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static TravelTimes2LayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<TravelTimes2LayoutBinding>inflateInternal(inflater, R.layout.travel_times2_layout, null, false, component);
  }

  @NonNull
  public static TravelTimes2LayoutBinding bind(@NonNull View view) {
    // Used for a view that already exists, instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static TravelTimes2LayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from travel_times2_layout, since that layout id is
    // the one passed in.
    return (TravelTimes2LayoutBinding)bind(component, view, R.layout.travel_times2_layout);
  }
}
