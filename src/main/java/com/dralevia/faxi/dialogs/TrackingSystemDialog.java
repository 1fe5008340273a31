/*
 * Lets the user choose GPS tracking by distance or by frequency, enter a whole-number value, and
 * store both through ConfigurationUtils. onCreateView styles the dialog window and loads the saved
 * type and value, then hands the inflated view to initUI. initUI fills the input, shows the
 * indicator for the saved mode and wires the buttons. The type field is shared state: the two mode
 * buttons overwrite it and the save handler reads it, so the mode pressed last is the one
 * persisted.
 */
package com.dralevia.faxi.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;

public class TrackingSystemDialog extends DialogFragment {

    private EditText input;
    private FrameLayout distanceIndicator;
    private FrameLayout frequencyIndicator;

    /**
     * Tracking mode compared against the StaticConstants distance and frequency values; loaded in
     * onCreateView and changed only by the two mode buttons.
     */
    private int type;
    /**
     * Saved value used to prefill the input; the save handler parses a fresh number from the input
     * and does not read this field.
     */
    private int value;

    @Override public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // remove the dialog's title

        Dialog dialog = getDialog();
        // getDialog() returns null when the fragment is not shown as a dialog, and styling is
        // skipped then.
        if(dialog!=null && dialog.getWindow() != null){
            dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setCancelable(true);
        }

        View v = inflater.inflate(R.layout.dialog_tracking_system,container,false);

        // Both fields must be loaded before initUI, which reads them to prefill the input and pick
        // the indicator.
        type = ConfigurationUtils.getGPSTrackingType(getContext());
        value = ConfigurationUtils.getGPSTrackingValue(getContext());

        initUI(v);

        return v;
    }

    private void initUI(View v){

        // Get the widgets reference from XML layout
        Button distance = (Button) v.findViewById(R.id.ts_distance);
        Button frequency = (Button) v.findViewById(R.id.ts_frequency);
        KintoButtonPrimary save = (KintoButtonPrimary) v.findViewById(R.id.ts_save);

        distanceIndicator = (FrameLayout) v.findViewById(R.id.ts_distance_indicator);
        frequencyIndicator = (FrameLayout) v.findViewById(R.id.ts_frequency_indicator);
        input = (EditText) v.findViewById(R.id.ts_input);

        // A stored type other than distance or frequency leaves both indicators as the layout defines them. Save
        // then writes that same type back unless a button is pressed.
        input.setText(String.valueOf(value));
        switch(type){
            case StaticConstants.GPS_TRACKING_DISTANCE:
                distanceIndicator.setVisibility(View.VISIBLE);
                frequencyIndicator.setVisibility(View.INVISIBLE);
                break;

            case StaticConstants.GPS_TRACKING_FREQUENCY:
                frequencyIndicator.setVisibility(View.VISIBLE);
                distanceIndicator.setVisibility(View.INVISIBLE);
                break;
        }

        // Each mode button changes only the in-memory type and the indicators; nothing is stored
        // until save is pressed.
        distance.setOnClickListener(new TrackedViewOnClickListener(view -> {
            distanceIndicator.setVisibility(View.VISIBLE);
            frequencyIndicator.setVisibility(View.INVISIBLE);
            type = StaticConstants.GPS_TRACKING_DISTANCE;
        }));

        frequency.setOnClickListener(new TrackedViewOnClickListener(view -> {
            distanceIndicator.setVisibility(View.INVISIBLE);
            frequencyIndicator.setVisibility(View.VISIBLE);
            type = StaticConstants.GPS_TRACKING_FREQUENCY;
        }));

        save.setOnClickListener(new TrackedViewOnClickListener(view -> {
            // Persist modified values
            int newValue;
            // Empty, non-numeric or out-of-int-range text such as "3000000000" throws here, and
            // the handler returns with the dialog still open and nothing saved.
            try {
                newValue = Integer.parseInt(input.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            // Stores the last selected type together with the parsed value, and closes the dialog
            // only after a successful parse.
            ConfigurationUtils.updateGPSConfiguration(getContext(), type, newValue);
            dismiss();
        }));
    }

}
