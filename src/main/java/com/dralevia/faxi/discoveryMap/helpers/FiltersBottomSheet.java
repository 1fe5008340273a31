/*
 * Shows a bottom sheet of discovery filters. It holds four flags in activeFilters: car owners,
 * dedicated drivers, smokers, and a gender other than the first ("all") entry. Each time a flag
 * changes, checkForActiveFilters counts the set flags and reports the count and values to
 * FiltersBottomSheetInterface. Gender is chosen in a NumberPicker whose pending value genderNew
 * becomes the applied gender only when Done is tapped. The sheet's expanded and collapsed/hidden
 * states are also passed on to the interface.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoBottomSheetHeader;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonTertiary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

import java.lang.reflect.Field;

public class FiltersBottomSheet extends CoordinatorLayout {

  private FiltersBottomSheetInterface filtersBottomSheetInterface;
  private BottomSheetBehavior bottomSheetBehavior;

  private ConstraintLayout genderPickerHolder;

  private NumberPicker genderPicker;
  /**
   * A field initializer runs after super(context), so getContext() is usable here and the array
   * exists before the constructor calls init; index 0 is the "all" entry, which means no gender
   * filter.
   */
  private String[] genderValues = new String[]{
    getContext().getString(R.string.joinGroup_search_filter_all).toUpperCase(),
    getContext().getString(R.string.plan_commute_gender_female).toUpperCase(),
    getContext().getString(R.string.plan_commute_gender_male).toUpperCase(),
    getContext().getString(R.string.plan_commute_gender_other).toUpperCase()
  };

  private KintoSwitch carOwnersSwitch;
  private KintoSwitch dedicatedDriversSwitch;
  private KintoSwitch smokersSwitch;
  private KintoButtonTertiary clearAll;
  private TextView genderValue;
  /**
   * Index 0 car owners, 1 dedicated drivers, 2 smokers, 3 gender filter on.
   */
  private boolean activeFilters[];
  /**
   * gender is the applied value shown in genderValue, and genderNew is the value scrolled to in
   * the open picker.
   */
  private int gender, genderNew;

  public FiltersBottomSheet(Context context) {
    super(context);
    init();
  }

  public FiltersBottomSheet(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FiltersBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public void setFiltersBottomSheetInterface(FiltersBottomSheetInterface filtersBottomSheetInterface) {
    this.filtersBottomSheetInterface = filtersBottomSheetInterface;
  }

  private void init() {
    inflate(getContext(), R.layout.bottom_sheet_filters, this);

    ConstraintLayout constraintLayout = findViewById(R.id.bottom_sheet_holder);

    bottomSheetBehavior = BottomSheetBehavior.from(constraintLayout);
    bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onStateChanged(@NonNull View view, int newState) {
        // State changes that happen before an interface is set are dropped.
        if (filtersBottomSheetInterface != null) {
          switch (newState) {
            case BottomSheetBehavior.STATE_EXPANDED:
              filtersBottomSheetInterface.onStateExpanded(view.getHeight());
              break;
            case BottomSheetBehavior.STATE_COLLAPSED:
            case BottomSheetBehavior.STATE_HIDDEN:
              // Closes an open gender picker whenever the sheet collapses or hides, so the next
              // opening starts with it closed and its pending value unused.
              if (genderPickerHolder.getVisibility() == VISIBLE) {
                genderPickerHolder.setVisibility(GONE);
              }

              filtersBottomSheetInterface.onHidden();
              break;
          }
        }
      }

      @Override
      public void onSlide(@NonNull View view, float v) {
      }
    });

    setupUI();
  }

  /**
   * Flags are cleared before the switches are unchecked, so the switch listeners find no
   * difference and skip their own report; the single checkForActiveFilters at the end then reports
   * a count of 0.
   */
  public void clearFilters() {
    activeFilters[0] = false;
    activeFilters[1] = false;
    activeFilters[2] = false;
    activeFilters[3] = false;

    carOwnersSwitch.setChecked(false);
    dedicatedDriversSwitch.setChecked(false);
    smokersSwitch.setChecked(false);
    genderNew = 0;
    gender = 0;
    genderValue.setText(genderValues[gender]);
    genderPicker.setValue(gender);
    genderPickerHolder.setVisibility(GONE);

    checkForActiveFilters();
  }

  /**
   * The sheet is expanded before hideable is turned off, so that while it is open it cannot be
   * dragged away to hidden.
   */
  public void expand(NavigationActivity navigationActivity) {
    FirebaseScreenHit.trackFiltersBottomSheet(navigationActivity);
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    bottomSheetBehavior.setHideable(false);
  }

  /**
   * Hideable must be on before STATE_HIDDEN is requested, because BottomSheetBehavior does not
   * apply a hidden state to a sheet that is not hideable.
   */
  public void hide() {
    bottomSheetBehavior.setHideable(true);
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
  }

  public boolean isExpanded() {
    return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
  }

  /**
   * Runs from the constructor, when no interface is set yet, so the final checkForActiveFilters
   * here only hides the clear-all button.
   */
  private void setupUI() {
    activeFilters = new boolean[4];

    ConstraintLayout carOwnersHolder = findViewById(R.id.filters_car_owners_holder);
    ConstraintLayout dedicatedDriversHolder = findViewById(R.id.filters_dedicated_drivers_holder);
    ConstraintLayout smokersHolder = findViewById(R.id.filters_smokers_holder);
    ConstraintLayout genderHolder = findViewById(R.id.filters_gender_holder);

    carOwnersSwitch = findViewById(R.id.filters_car_owners_switch);
    dedicatedDriversSwitch = findViewById(R.id.filters_dedicated_drivers_switch);
    smokersSwitch = findViewById(R.id.filters_smokers_switch);
    clearAll = findViewById(R.id.filters_clear_all);

    genderPickerHolder = findViewById(R.id.filters_gender_picker_holder);
    genderPicker = findViewById(R.id.filters_gender_picker);
    genderValue = findViewById(R.id.filters_gender_value);
    ConstraintLayout genderDone = findViewById(R.id.filters_gender_done);
    genderDone.setOnClickListener(new TrackedViewOnClickListener(v -> {
      genderPickerHolder.setVisibility(GONE);
      // Reports only when the applied gender really changes; for example, picking FEMALE (1) from
      // ALL (0) sets flag 3 and raises the count by one.
      if (gender != genderNew) {
        gender = genderNew;
        genderValue.setText(genderValues[gender]);
        activeFilters[3] = gender != 0;
        checkForActiveFilters();
      }
    }));

    KintoBottomSheetHeader header = findViewById(R.id.bottom_sheet_header);
    header.initTexts(getContext().getString(R.string.filters), "filters_sheet_close");
    // Each row is tappable as a whole and toggles its switch, and the switch listener then does
    // the flag update.
    header.setButtonOnClickListener(new TrackedViewOnClickListener(v -> hide()));

    carOwnersHolder.setOnClickListener(new TrackedViewOnClickListener(v -> carOwnersSwitch.setChecked(!carOwnersSwitch.isChecked())));
    dedicatedDriversHolder.setOnClickListener(new TrackedViewOnClickListener(v -> dedicatedDriversSwitch.setChecked(!dedicatedDriversSwitch.isChecked())));
    smokersHolder.setOnClickListener(new TrackedViewOnClickListener(v -> smokersSwitch.setChecked(!smokersSwitch.isChecked())));
    genderHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
      // Loads the applied gender into the picker and genderNew, discarding anything scrolled but
      // not confirmed last time.
      genderPicker.setValue(genderNew = gender);
      genderPickerHolder.setVisibility(VISIBLE);
    }));

    carOwnersSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
      if (checked) {
        FirebaseEvents.trackCarOwnersSwitch("enabled");

      } else {
        FirebaseEvents.trackCarOwnersSwitch("disabled");
      }

      // The analytics event is logged on every change, but the report fires only when the switch
      // differs from the stored flag.
      if (checked != activeFilters[0]) {
        activeFilters[0] = checked;
        checkForActiveFilters();
      }
    });
    dedicatedDriversSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
      if (checked) {
        FirebaseEvents.trackDedicatedDriversSwitch("enabled");

      } else {
        FirebaseEvents.trackDedicatedDriversSwitch("disabled");
      }

      if (checked != activeFilters[1]) {
        activeFilters[1] = checked;
        checkForActiveFilters();
      }
    });
    smokersSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
      if (checked) {
        FirebaseEvents.trackSmokingSwitch("enabled");

      } else {
        FirebaseEvents.trackSmokingSwitch("disabled");
      }

      if (checked != activeFilters[2]) {
        activeFilters[2] = checked;
        checkForActiveFilters();
      }
    });

    clearAll.setOnClickListener(new TrackedViewOnClickListener(v -> clearFilters()));

    initGenderPicker();
    setNumberPickerDividerColour(genderPicker);

    carOwnersSwitch.setChecked(false);
    activeFilters[0] = false;

    dedicatedDriversSwitch.setChecked(false);
    activeFilters[1] = false;

    smokersSwitch.setChecked(false);
    activeFilters[2] = false;

    genderPicker.setValue(0);
    genderValue.setText(genderValues[gender]);
    activeFilters[3] = gender != 0;

    checkForActiveFilters();
  }

  /**
   * Example: car owners on and gender FEMALE give a count of 2 and the call
   * onActiveFiltersChange(2, true, false, false, 1); clear-all is shown only for a count above 0.
   */
  private void checkForActiveFilters() {
    int activeFiltersCount = 0;

    for (boolean activeFilter : activeFilters) {
      if (activeFilter) {
        activeFiltersCount++;
      }
    }

    if (activeFiltersCount == 0) {
      clearAll.setVisibility(GONE);
    } else {
      clearAll.setVisibility(VISIBLE);
    }

    if (filtersBottomSheetInterface != null) {
      filtersBottomSheetInterface.onActiveFiltersChange(activeFiltersCount, activeFilters[0], activeFilters[1], activeFilters[2], gender);
    }
  }

  private void initGenderPicker() {
    gender = 0;

    genderPicker.setMinValue(0);
    // The picker's range matches the array, so its values are direct indices into genderValues.
    genderPicker.setMaxValue(genderValues.length - 1);
    genderPicker.setDisplayedValues(genderValues);
    // The picker's value is copied to genderNew only; gender changes only from the Done button.
    genderPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
      genderNew = picker.getValue()
    );
  }

  // Hides the picker's selection divider by replacing its private drawable via reflection
  private void setNumberPickerDividerColour(NumberPicker picker) {
    final int count = picker.getChildCount();
    for (int i = 0; i < count; i++) {
      try {
        Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
        dividerField.setAccessible(true);
        dividerField.set(picker, new ColorDrawable(0));
        picker.invalidate();
      } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

  public interface FiltersBottomSheetInterface {
    void onStateExpanded(int bottomSheetHeight);

    void onHidden();

    void onActiveFiltersChange(int activeFiltersCount, boolean carOwners, boolean dedicatedDrivers, boolean smokers, int gender);
  }

}
