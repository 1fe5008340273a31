package com.dralevia.faxi.journeys.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

/**
 * In-screen notice with a title, a text and one or two actions. The type is handed back with every
 * action so the host decides what it means:
 * 0 data roaming off, 1 location off, 2 Bluetooth off, 3 connection to the other phone failed,
 * 4 Bluetooth exchange failed (use the QR code), 5 add your car, 6 car added, 7 working hours,
 * 8 fastcode notices, -1 error notice. The second action (or the single one) is the dismiss.
 * Starts hidden.
 */
public class NotificationView extends RelativeLayout {

    private LinearLayout background;
    private TextView title;
    private TextView text;
    private TextView actionFirst;
    private TextView actionSecond;

    private int errorType;
    private OnCurrentStatusListener onCurrentStatusListener;

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_notification, this);
        background = findViewById(R.id.nv_background);
        title = findViewById(R.id.nv_title);
        text = findViewById(R.id.nv_text);
        actionFirst = findViewById(R.id.nv_action_first);
        actionSecond = findViewById(R.id.nv_action_second);

        actionFirst.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (onCurrentStatusListener != null) {
                onCurrentStatusListener.onActionFirstClick(errorType);
            }
        }));
        actionSecond.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (onCurrentStatusListener != null) {
                onCurrentStatusListener.onActionSecond(errorType);
            }
        }));
        setVisibility(GONE);
    }

    public void setOnCurrentStatusListener(OnCurrentStatusListener onCurrentStatusListener) {
        this.onCurrentStatusListener = onCurrentStatusListener;
    }

    /**
     * Shows the given texts with a single OK action, which is reported as onActionSecond.
     * The analytics label tags that action.
     */
    public void showNotificationWithOneAction(int type, String titleText, String descriptionText, String analyticsLabel) {
        errorType = type;
        title.setText(titleText);
        text.setText(descriptionText);
        actionFirst.setVisibility(GONE);
        actionSecond.setText(R.string.ok);
        actionSecond.setTag(analyticsLabel);
        setColour(type == -1);
        setVisibility(VISIBLE);
    }

    /**
     * Shows the fixed texts of the type with its action and a dismiss action.
     */
    public void showNotificationWithTwoActions(int type) {
        int titleId, textId, firstId, secondId = R.string.nv_dismiss;
        String label;
        switch (type) {
            case 0:
                titleId = R.string.nv_roaming_title;
                textId = R.string.nv_roaming_text;
                firstId = R.string.mSettings;
                label = "data_roaming";
                break;
            case 1:
                titleId = R.string.error_location_title_2;
                textId = R.string.error_location_description;
                firstId = R.string.nv_turn_on;
                label = "location";
                break;
            case 2:
                titleId = R.string.error_bluetooth_title_2;
                textId = R.string.error_bluetooth_description;
                firstId = R.string.nv_turn_on;
                label = "bluetooth";
                break;
            case 3:
                titleId = R.string.nv_connection_failed_title;
                textId = R.string.nv_connection_failed_text;
                firstId = R.string.nv_search_again;
                label = "connection_failed";
                break;
            case 4:
                titleId = R.string.nv_bluetooth_failed_title;
                textId = R.string.nv_bluetooth_failed_text;
                firstId = R.string.discover_people_qr_code;
                label = "bluetooth_failed";
                break;
            case 5:
                titleId = R.string.nv_add_car_title;
                textId = R.string.nv_add_car_text;
                firstId = R.string.nv_add_car;
                secondId = R.string.nv_not_now;
                label = "add_car";
                break;
            case 7:
                titleId = R.string.update_working_hours_title;
                textId = R.string.update_working_hours_text;
                firstId = R.string.nv_update;
                secondId = R.string.nv_not_now;
                label = "working_hours";
                break;
            default:
                return;
        }
        errorType = type;
        title.setText(titleId);
        text.setText(textId);
        actionFirst.setText(firstId);
        actionFirst.setTag("notification_" + label + "_action");
        actionFirst.setVisibility(VISIBLE);
        actionSecond.setText(secondId);
        actionSecond.setTag("notification_" + label + "_dismiss");
        setColour(type <= 4);
        setVisibility(VISIBLE);
    }

    public void hideNotificationView() {
        setVisibility(GONE);
    }

    /**
     * The type of the notice shown last, also after it was hidden.
     */
    public int getErrorType() {
        return errorType;
    }

    private void setColour(boolean isProblem) {
        background.setBackgroundColor(ContextCompat.getColor(getContext(), isProblem ? R.color.A1 : R.color.A3));
    }

    public interface OnCurrentStatusListener {
        void onActionFirstClick(int type);

        void onActionSecond(int type);
    }
}
