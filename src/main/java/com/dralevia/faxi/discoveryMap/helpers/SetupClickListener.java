package com.dralevia.faxi.discoveryMap.helpers;

import android.view.View;
import android.widget.TextView;

/**
 * Click handler that keeps the sheet and five text views captured at construction.
 */
public final class SetupClickListener implements View.OnClickListener {
   public final DirectionTimeBottomSheet sheet;
   public final TextView view1;
   public final TextView view2;
   public final TextView view3;
   public final TextView view4;
   public final TextView view5;

   public SetupClickListener(DirectionTimeBottomSheet sheet, TextView view1, TextView view2, TextView view3, TextView view4, TextView view5) {
      this.sheet = sheet;
      this.view1 = view1;
      this.view2 = view2;
      this.view3 = view3;
      this.view4 = view4;
      this.view5 = view5;
   }

   @Override
   public final void onClick(View it) {
      // Forwards the click to the sheet, passing the five views followed by the clicked view.
      this.sheet._lambda$setupUI$0$DirectionTimeBottomSheet(this.view1, this.view2, this.view3, this.view4, this.view5, it);
   }
}
