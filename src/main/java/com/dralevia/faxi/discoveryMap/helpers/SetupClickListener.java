/*
 * Forwards each click to the bottom sheet's onGoingPickerDone, together with five text views
 * captured at construction, so the handler gets the same fixed set of views on every click.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import android.view.View;
import android.widget.TextView;

public final class SetupClickListener implements View.OnClickListener {
   public final DirectionTimeBottomSheet sheet;
   public final TextView goingTextView;
   public final TextView startWorkTextView;
   public final TextView startWorkLabel;
   public final TextView flexibleResultText;
   public final TextView flexibleResultDescription;

   public SetupClickListener(DirectionTimeBottomSheet sheet, TextView goingTextView, TextView startWorkTextView, TextView startWorkLabel, TextView flexibleResultText, TextView flexibleResultDescription) {
      this.sheet = sheet;
      this.goingTextView = goingTextView;
      this.startWorkTextView = startWorkTextView;
      this.startWorkLabel = startWorkLabel;
      this.flexibleResultText = flexibleResultText;
      this.flexibleResultDescription = flexibleResultDescription;
   }

   @Override
   public final void onClick(View v) {
      // The clicked view is passed last, after the five captured views, in the order
      // onGoingPickerDone takes them.
      this.sheet.onGoingPickerDone(this.goingTextView, this.startWorkTextView, this.startWorkLabel, this.flexibleResultText, this.flexibleResultDescription, v);
   }
}
