/*
 * Inflates the detail layout once in the constructor and keeps its views in fields. expand then
 * logs the screen event, fills every view from one JourneysItem and shows the sheet, so the same
 * dialog can be reused for different journeys. Optional parts are hidden instead of left empty:
 * the driver line without a driver name and the total without a cost. The passenger list becomes a
 * single placeholder row when there are no passengers.
 */
package com.dralevia.faxi.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.helpers.PassengerItem;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.journeys.history.JourneysItem;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoBottomSheetHeader;

/**
 * Details of one journey from the history: when, direction, role, driver, passengers with their
 * contributions and the total. Built once and refilled on every expand.
 */
public class JourneyHistoryDetailsDialog extends KintoBottomSheetDialog {

    private final TextView date;
    private final TextView time;
    private final TextView role;
    private final TextView driver;
    private final LinearLayout passengers;
    private final TextView cost;

    public JourneyHistoryDetailsDialog(@NonNull Context context) {
        super(context);
        View view = View.inflate(context, R.layout.dialog_journey_history_details, null);
        setContentView(view);

        KintoBottomSheetHeader header = view.findViewById(R.id.bottom_sheet_header);
        header.initTexts(context.getString(R.string.jhd_title), "journey_details_done");
        header.setButtonOnClickListener(new TrackedViewOnClickListener(v -> dismiss()));

        date = view.findViewById(R.id.jhd_date);
        time = view.findViewById(R.id.jhd_time);
        role = view.findViewById(R.id.jhd_role);
        driver = view.findViewById(R.id.jhd_driver);
        passengers = view.findViewById(R.id.jhd_passengers);
        cost = view.findViewById(R.id.jhd_cost);
    }

    public void expand(JourneysItem item) {
        FirebaseEvents.trackJourneyInformationScreen();
        Context context = getContext();

        date.setText(InternationalisationHelper.formatDateWithYear(context, item.getDate(), true, true, false));
        // Time and direction share one line: the formatted time, a space, then the to-work or
        // to-home string.
        time.setText(InternationalisationHelper.formatTimeHHMM(item.getTime(), 3) + " "
                + context.getString(item.isToWork() ? R.string.to_work : R.string.to_home));
        role.setText(item.getRoleType());

        if (item.getDriverName() != null && !item.getDriverName().equals("")) {
            driver.setVisibility(View.VISIBLE);
            driver.setText(context.getString(R.string.jhd_driver, item.getDriverName()));
        } else {
            driver.setVisibility(View.GONE);
        }

        // Cleared first because the dialog is reused; without this each expand would append to the
        // previous journey's rows.
        passengers.removeAllViews();
        for (PassengerItem passenger : item.getPassengers()) {
            TextView row = (TextView) View.inflate(context, R.layout.dialog_journey_history_details_passenger, null);
            String text = passenger.getPassengerName();
            String contribution = passenger.getPassengerContribution();
            if (contribution != null && !contribution.equals("")) {
                // The contribution string is parsed with Double.parseDouble, so a non-numeric
                // value throws NumberFormatException; for "2.5" the row reads the name, " - ",
                // then 2.5 in the organisation's currency.
                text += " - " + InternationalisationHelper.formatCurrencyForOrganisation(Double.parseDouble(contribution), item.getOid());
            }
            row.setText(text);
            passengers.addView(row);
        }
        // Checked after the loop, so the placeholder row appears only when the loop added nothing.
        if (item.getPassengers().isEmpty()) {
            TextView row = (TextView) View.inflate(context, R.layout.dialog_journey_history_details_passenger, null);
            row.setText(R.string.jhd_no_passengers);
            passengers.addView(row);
        }

        // Same rule as the history row: no cost, or exactly "0", hides the total.
        if (item.getCost() == null || item.getCost().equals("") || item.getCost().equals("0")) {
            cost.setVisibility(View.GONE);
        } else {
            cost.setVisibility(View.VISIBLE);
            String amount = InternationalisationHelper.formatCurrencyForOrganisation(Double.parseDouble(item.getCost()), item.getOid());
            // The sign follows the role: with cost 3, a driver sees "+ " before the formatted
            // amount and a passenger sees "- ".
            cost.setText(context.getString(R.string.jhd_total, (item.isDriver() ? "+ " : "- ") + amount));
        }

        show();
    }
}
