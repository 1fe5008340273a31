/*
 * Binds a week of travel-time views to a TTVDataBindingHelper: for each day it fills an arrive-at
 * and a leave-at TextView with the helper's formatted strings and sets a KintoSwitch from the
 * helper's on/off flag. The constructor finds all 43 views in one pass over the layout, hands them
 * to the superclass, then marks everything dirty. setTimeHelper and invalidateAll set bits in
 * mDirtyFlags and request a rebind, and executeBindings later takes and clears those bits and
 * pushes fresh values to the views. Every read and write of mDirtyFlags after construction happens
 * inside synchronized(this), so a setter racing with a binding pass cannot lose a bit.
 */
package com.dralevia.faxi.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dralevia.faxi.R;

public class TravelTimes2LayoutBindingImpl extends TravelTimes2LayoutBinding {

    /**
     * Stays null because this layout includes no other layouts, so mapBindings has no included
     * bindings to create.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps the ids of the 21 views that carry no binding expression to slots 22 to 42 of the
        // bindings array, three per day: the holder, the day label and the "to" view. For example,
        // Monday uses 22, 23 and 24 and Sunday uses 40, 41 and 42. Slots 0 to 21 are not listed
        // here because mapBindings finds those views by their tags instead.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.tt_constraint_monday_holder, 22);
        sViewsWithIds.put(R.id.tt_monday, 23);
        sViewsWithIds.put(R.id.tt_monday_to, 24);
        sViewsWithIds.put(R.id.tt_constraint_tuesday_holder, 25);
        sViewsWithIds.put(R.id.tt_tuesday, 26);
        sViewsWithIds.put(R.id.tt_tuesday_to, 27);
        sViewsWithIds.put(R.id.tt_constraint_wednesday_holder, 28);
        sViewsWithIds.put(R.id.tt_wednesday, 29);
        sViewsWithIds.put(R.id.tt_wednesday_to, 30);
        sViewsWithIds.put(R.id.tt_constraint_thursday_holder, 31);
        sViewsWithIds.put(R.id.tt_thursday, 32);
        sViewsWithIds.put(R.id.tt_thursday_to, 33);
        sViewsWithIds.put(R.id.tt_constraint_friday_holder, 34);
        sViewsWithIds.put(R.id.tt_friday, 35);
        sViewsWithIds.put(R.id.tt_friday_to, 36);
        sViewsWithIds.put(R.id.tt_constraint_saturday_holder, 37);
        sViewsWithIds.put(R.id.tt_saturday, 38);
        sViewsWithIds.put(R.id.tt_saturday_to, 39);
        sViewsWithIds.put(R.id.tt_constraint_sunday_holder, 40);
        sViewsWithIds.put(R.id.tt_sunday, 41);
        sViewsWithIds.put(R.id.tt_sunday_to, 42);
    }
    /**
     * Slot 0 of the bindings array; it is kept as a field so its mapping tag can be cleared in the
     * constructor.
     */
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout boundRootLayout;

    /**
     * Walks root once with mapBindings to fill a 43-slot array and passes it to the private
     * constructor. Slot 0 is the root, slots 1 to 21 are the bound views and slots 22 to 42 are
     * the id-mapped views, so 1 + 21 + 21 = 43.
     */
    public TravelTimes2LayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 43, sIncludes, sViewsWithIds));
    }
    private TravelTimes2LayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observed local fields, which matches onFieldChange never reacting.
        // The casts fix the slot layout. Slots 3, 6, 9, 12, 15, 18 and 21 are the seven
        // KintoSwitch views, and the other slots from 1 to 21 are the fourteen bound TextViews.
        // Views added to or moved in the layout must keep this argument list in step.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[34]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[22]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[37]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[40]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[31]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[25]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[28]
            , (android.widget.TextView) bindings[35]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[36]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[38]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[39]
            , (android.widget.TextView) bindings[41]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[42]
            , (com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch) bindings[15]
            , (com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch) bindings[3]
            , (com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch) bindings[18]
            , (com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch) bindings[21]
            , (com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch) bindings[12]
            , (com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch) bindings[6]
            , (com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch) bindings[9]
            , (android.widget.TextView) bindings[32]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[33]
            , (android.widget.TextView) bindings[26]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[30]
            );
        this.boundRootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // mapBindings located slots 0 to 21 through their tags; clearing them here means those
        // mapping tags do not stay on the views after binding.
        this.boundRootLayout.setTag(null);
        this.ttFridayArriveAt.setTag(null);
        this.ttFridayLeaveAt.setTag(null);
        this.ttMondayArriveAt.setTag(null);
        this.ttMondayLeaveAt.setTag(null);
        this.ttSaturdayArriveAt.setTag(null);
        this.ttSaturdayLeaveAt.setTag(null);
        this.ttSundayArriveAt.setTag(null);
        this.ttSundayLeaveAt.setTag(null);
        this.ttSwitchFriday.setTag(null);
        this.ttSwitchMonday.setTag(null);
        this.ttSwitchSaturday.setTag(null);
        this.ttSwitchSunday.setTag(null);
        this.ttSwitchThursday.setTag(null);
        this.ttSwitchTuesday.setTag(null);
        this.ttSwitchWednesday.setTag(null);
        this.ttThursdayArriveAt.setTag(null);
        this.ttThursdayLeaveAt.setTag(null);
        this.ttTuesdayArriveAt.setTag(null);
        this.ttTuesdayLeaveAt.setTag(null);
        this.ttWednesdayArriveAt.setTag(null);
        this.ttWednesdayLeaveAt.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Forces the first executeBindings even before any helper is set. With a null helper, that
        // first pass writes null texts and unchecked switches.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs bit 0x2, so a pending 0x1 is overwritten.
                // executeBindings treats either bit of the 0x3 mask the same way, so no refresh is
                // lost.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Returns true whenever any dirty bit is set, including the all-ones initial value of
        // mDirtyFlags.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 1 is known, and it is routed to setTimeHelper with an unchecked cast, so any
        // object that is not a TTVDataBindingHelper throws ClassCastException. Any other id
        // returns false and changes nothing.
        if (1 == variableId) {
            setTimeHelper((com.dralevia.faxi.model.ui.TTVDataBindingHelper) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTimeHelper(@Nullable com.dralevia.faxi.model.ui.TTVDataBindingHelper TimeHelper) {
        // The field is written outside the lock, but executeBindings reads it once into a local,
        // so each pass works with a single helper. Null is accepted and clears the views on the
        // next pass.
        this.mTimeHelper = TimeHelper;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding about property 1, the same id setVariable accepts,
        // and then schedules a pass.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the dirty bits in one locked step. A setter that runs during this pass
        // sets new bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean thursdaySwitch = false;
        java.lang.String sundayLeaveAtFormatted = null;
        boolean wednesdaySwitch = false;
        java.lang.String fridayArriveAtFormatted = null;
        boolean fridaySwitch = false;
        java.lang.String mondayArriveAtFormatted = null;
        java.lang.String wednesdayArriveAtFormatted = null;
        boolean tuesdaySwitch = false;
        java.lang.String saturdayLeaveAtFormatted = null;
        boolean mondaySwitch = false;
        boolean sundaySwitch = false;
        java.lang.String tuesdayLeaveAtFormatted = null;
        boolean saturdaySwitch = false;
        java.lang.String sundayArriveAtFormatted = null;
        // Read once, so a concurrent setTimeHelper cannot switch helpers halfway through the reads
        // below.
        com.dralevia.faxi.model.ui.TTVDataBindingHelper timeHelper = mTimeHelper;
        java.lang.String thursdayArriveAtFormatted = null;
        java.lang.String thursdayLeaveAtFormatted = null;
        java.lang.String fridayLeaveAtFormatted = null;
        java.lang.String wednesdayLeaveAtFormatted = null;
        java.lang.String mondayLeaveAtFormatted = null;
        java.lang.String tuesdayArriveAtFormatted = null;
        java.lang.String saturdayArriveAtFormatted = null;

        // Both bits lead to the same full refresh: there is only one variable, so a helper change
        // and an invalidateAll both re-read all 21 values.
        if ((dirtyFlags & 0x3L) != 0) {

                // When the helper is null, all strings stay null and all switches stay false, and
                // those defaults are still written to the views below.
                if (timeHelper != null) {
                    // read TimeHelper.tuesdaySwitch
                    tuesdaySwitch = timeHelper.isTuesdaySwitchOn();
                    // read TimeHelper.mondayLeaveAtFormatted
                    mondayLeaveAtFormatted = timeHelper.getMondayLeaveAtFormatted();
                    // read TimeHelper.sundayLeaveAtFormatted
                    sundayLeaveAtFormatted = timeHelper.getSundayLeaveAtFormatted();
                    // read TimeHelper.sundaySwitch
                    sundaySwitch = timeHelper.isSundaySwitchOn();
                    // read TimeHelper.saturdaySwitch
                    saturdaySwitch = timeHelper.isSaturdaySwitchOn();
                    // read TimeHelper.thursdayArriveAtFormatted
                    thursdayArriveAtFormatted = timeHelper.getThursdayArriveAtFormatted();
                    // read TimeHelper.fridayLeaveAtFormatted
                    fridayLeaveAtFormatted = timeHelper.getFridayLeaveAtFormatted();
                    // read TimeHelper.wednesdayArriveAtFormatted
                    wednesdayArriveAtFormatted = timeHelper.getWednesdayArriveAtFormatted();
                    // read TimeHelper.saturdayLeaveAtFormatted
                    saturdayLeaveAtFormatted = timeHelper.getSaturdayLeaveAtFormatted();
                    // read TimeHelper.sundayArriveAtFormatted
                    sundayArriveAtFormatted = timeHelper.getSundayArriveAtFormatted();
                    // read TimeHelper.thursdayLeaveAtFormatted
                    thursdayLeaveAtFormatted = timeHelper.getThursdayLeaveAtFormatted();
                    // read TimeHelper.saturdayArriveAtFormatted
                    saturdayArriveAtFormatted = timeHelper.getSaturdayArriveAtFormatted();
                    // read TimeHelper.tuesdayArriveAtFormatted
                    tuesdayArriveAtFormatted = timeHelper.getTuesdayArriveAtFormatted();
                    // read TimeHelper.wednesdaySwitch
                    wednesdaySwitch = timeHelper.isWednesdaySwitchOn();
                    // read TimeHelper.tuesdayLeaveAtFormatted
                    tuesdayLeaveAtFormatted = timeHelper.getTuesdayLeaveAtFormatted();
                    // read TimeHelper.mondayArriveAtFormatted
                    mondayArriveAtFormatted = timeHelper.getMondayArriveAtFormatted();
                    // read TimeHelper.fridaySwitch
                    fridaySwitch = timeHelper.isFridaySwitchOn();
                    // read TimeHelper.thursdaySwitch
                    thursdaySwitch = timeHelper.isThursdaySwitchOn();
                    // read TimeHelper.mondaySwitch
                    mondaySwitch = timeHelper.isMondaySwitchOn();
                    // read TimeHelper.wednesdayLeaveAtFormatted
                    wednesdayLeaveAtFormatted = timeHelper.getWednesdayLeaveAtFormatted();
                    // read TimeHelper.fridayArriveAtFormatted
                    fridayArriveAtFormatted = timeHelper.getFridayArriveAtFormatted();
                }


        // TextViewBindingAdapter.setText and CompoundButtonBindingAdapter.setChecked leave a view
        // alone when its value is unchanged. Repeated passes with the same helper therefore do not
        // re-fire switch change listeners or re-set identical text.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttFridayArriveAt, fridayArriveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttFridayLeaveAt, fridayLeaveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttMondayArriveAt, mondayArriveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttMondayLeaveAt, mondayLeaveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttSaturdayArriveAt, saturdayArriveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttSaturdayLeaveAt, saturdayLeaveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttSundayArriveAt, sundayArriveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttSundayLeaveAt, sundayLeaveAtFormatted);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.ttSwitchFriday, fridaySwitch);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.ttSwitchMonday, mondaySwitch);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.ttSwitchSaturday, saturdaySwitch);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.ttSwitchSunday, sundaySwitch);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.ttSwitchThursday, thursdaySwitch);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.ttSwitchTuesday, tuesdaySwitch);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.ttSwitchWednesday, wednesdaySwitch);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttThursdayArriveAt, thursdayArriveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttThursdayLeaveAt, thursdayLeaveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttTuesdayArriveAt, tuesdayArriveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttTuesdayLeaveAt, tuesdayLeaveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttWednesdayArriveAt, wednesdayArriveAtFormatted);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ttWednesdayLeaveAt, wednesdayLeaveAtFormatted);
        }
        }
    }
    /**
     * Starts with every bit set, so the binding reports pending work from the moment it is
     * created. The constructor's invalidateAll then narrows it to 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): TimeHelper
        flag 1 (0x2L): null
    flag mapping end*/
}
