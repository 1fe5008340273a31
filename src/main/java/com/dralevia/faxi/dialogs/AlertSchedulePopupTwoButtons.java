/*
 * Shows a time picker in a cancelable dialog, seeded from its arguments with an hour, a minute, a
 * direction flag and an optional label for the reset button. The save button passes the picked
 * hour and minute with the direction to the registered callback, and the reset button calls
 * resetAlarm with the same direction. Both buttons then dismiss the dialog.
 */
package com.dralevia.faxi.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonTertiary;

public class AlertSchedulePopupTwoButtons extends DialogFragment{
    /**
     * Set through setAlarmScheduleInterfaceTwoButtons; while it is null, both buttons only dismiss
     * the dialog.
     */
    private alarmScheduleInterfaceTwoButtons alarmScheduleInterface;
    private boolean direction;

    public AlertSchedulePopupTwoButtons() {}

    public void setAlarmScheduleInterfaceTwoButtons(alarmScheduleInterfaceTwoButtons alarmScheduleInterface) {
        this.alarmScheduleInterface = alarmScheduleInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(1);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCancelable(true);
        View view = inflater.inflate(R.layout.alert_schedule_popup_two_buttons, container, false);
        // getArguments() must be non-null, so the fragment needs an arguments Bundle before it is
        // shown. Missing keys fall back to direction true and 9:00.
        direction = getArguments().getBoolean("direction", true);
        int hour = getArguments().getInt("hour", 9);
        int minute = getArguments().getInt("minute", 0);
        // -1 is a sentinel meaning no string resource was given, so the reset button keeps the
        // label from the layout.
        int reset = getArguments().getInt("resetButtonResId", -1);

        TimePicker timePicker = (TimePicker)view.findViewById(R.id.as_timePicker);

        // Follows the device's 12- or 24-hour setting instead of a fixed format.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        KintoButtonTertiary save = (KintoButtonTertiary)view.findViewById(R.id.as_save);

        save.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if(alarmScheduleInterface != null){
                // Reads the picker at click time, so the user's choice is sent rather than the
                // seeded hour and minute.
                alarmScheduleInterface.saveAlarm(timePicker.getCurrentHour(), timePicker.getCurrentMinute(),direction);
            }

            AlertSchedulePopupTwoButtons.this.dismiss();
        }));

        KintoButtonTertiary deleteButton = (KintoButtonTertiary)view.findViewById(R.id.as_reset);

        deleteButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if(alarmScheduleInterface != null){
                alarmScheduleInterface.resetAlarm(direction);
            }
            AlertSchedulePopupTwoButtons.this.dismiss();
        }));

        if(reset != -1) {
            deleteButton.setText(reset);
        }

        return view;
    }

    public interface alarmScheduleInterfaceTwoButtons {
        void saveAlarm(int hour, int minute, boolean direction);

        void resetAlarm(boolean direction);
    }
}
