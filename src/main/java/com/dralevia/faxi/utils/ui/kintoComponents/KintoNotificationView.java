/*
 * A banner view that shows one message at a time in one of four looks: missing device services,
 * information, alert and top-up. Each look sets colors, texts, logo and the action button, then
 * makes the view visible. The missing-services path counts set flags in a boolean array indexed
 * location 0, bluetooth 1, data 2, fills the text for one, two or all missing services and logs an
 * analytics event naming them. A single Handler and Runnable pair drives auto-hide: only the
 * information banner schedules it, and every other show and every hide cancels it first.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * KintoNotificationView custom view
 */
public class KintoNotificationView extends RelativeLayout {

    /**
     * Children are looked up once in init. Each show method rewrites only some of them, so the
     * banner keeps any setting that the last call did not touch.
     */
    private ConstraintLayout ssnBackground;
    private ImageView ssnLogo;
    private CircleImageView ssnLogoBackground;
    private ImageView ssnClose;
    private TextView ssnTitle;
    private TextView ssnSubtitle;
    private KintoButtonTertiary ssnAction;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the view.
     */
    private Handler handler;
    /**
     * The same instance is posted and removed, which is what lets removeCallbacks cancel a pending
     * auto-hide.
     */
    private Runnable runnable;
    /**
     * Optional receiver of shown, hidden and button events. When it is null the callbacks are
     * skipped, and the top-up action button then does nothing at all.
     */
    private KintoNotificationViewInterface kintoNotificationViewInterface;
    /**
     * Set only by showNotificationTopUp and cleared nowhere in this class, so it reports whether
     * the top-up banner was ever shown.
     */
    private boolean wasShown = false;

    public KintoNotificationView(Context context) {
        super(context);
        init();
    }

    public KintoNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KintoNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all constructors: inflates the layout into this view, caches the children and
     * wires the close icon to hide. showNotificationTopUp later replaces this close listener.
     */
    private void init() {
        inflate(getContext(), R.layout.kinto_notification_view_layout, this);
        ssnBackground = findViewById(R.id.ssn_background);
        ssnLogoBackground = findViewById(R.id.ssn_logo_background);
        ssnLogo = findViewById(R.id.ssn_logo);
        ssnClose = findViewById(R.id.ssn_close);
        ssnTitle = findViewById(R.id.ssn_title);
        ssnSubtitle = findViewById(R.id.ssn_subtitle);
        ssnAction = findViewById(R.id.ssn_action);
        handler = new Handler();
        runnable = this::hideNotification;

        if (ssnClose != null) {
            ssnClose.setOnClickListener(view -> hideNotification());
        }

    }

    /**
     * Passed to onActionClick to tell the listener which service the action button was for.
     * GENERAL is used whenever two or more services are missing.
     */
    public enum ServiceNotificationType {
        GENERAL,
        DATA,
        LOCATION,
        BLUETOOTH
    }

    /**
     * Expects flags indexed location 0, bluetooth 1, data 2, where true means the service is off.
     * The close icon is hidden and no timer is posted, so the banner stays until the flags clear
     * or hideNotification is called. removeCallbacks drops any timer left over from an information
     * banner.
     */
    public void showNotificationMissingServices(boolean[] missingServices, int mCurrentUserType) {
        ssnLogoBackground.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.S2)));
        ssnBackground.setBackgroundResource(R.color.S2_semi_transparent);
        ssnClose.setVisibility(GONE);
        ssnAction.setText(getContext().getString(R.string.mSettings));
        handler.removeCallbacks(runnable);

        // User types 0 and 1 are driver/passenger, the others walker/cyclist
        if (mCurrentUserType == 0 || mCurrentUserType == 1) {
            checkServicesForDriverPassenger(missingServices);
        } else {
            checkServicesForWalkerCyclist(missingServices);
        }
    }

    /**
     * @param title        - notification title (must be translated to current used language)
     * @param subtitle     - notification subtitle (must be translated to current used language)
     * @param analyticsTag - identification tag for analytics tracking
     */
    public void showNotificationInformation(String title, String subtitle, String analyticsTag) {
        ssnLogoBackground.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.A3)));
        ssnBackground.setBackgroundResource(R.color.A3_semi_transparent);
        ssnTitle.setText(title);
        ssnSubtitle.setText(subtitle);
        ssnLogo.setImageResource(R.drawable.ic_service_notification_information);
        ssnAction.setTag(analyticsTag);
        ssnAction.setText(getContext().getString(R.string.ok));
        ssnAction.setOnClickListener(new TrackedViewOnClickListener(view -> hideNotification()));
        setVisibility(VISIBLE);

        handler.removeCallbacks(runnable);
        // Removing before posting restarts the countdown, so two calls in a row show the second
        // message for a full 5000 ms.
        handler.postDelayed(runnable, 5000);

        ssnClose.setVisibility(VISIBLE);
        if (kintoNotificationViewInterface != null) {
            kintoNotificationViewInterface.onNotificationShown();
        }
    }

    /**
     * @param title        - notification title (must be translated to current used language)
     * @param subtitle     - notification subtitle (must be translated to current used language)
     * @param analyticsTag - not used
     */
    public void showNotificationAlert(String title, String subtitle, String analyticsTag) {
        // Only colors and texts change here. The logo, action text and action listener stay as the
        // previous show call left them, and with the timer cancelled the alert stays until it is
        // hidden.
        ssnLogoBackground.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.A1)));
        ssnBackground.setBackgroundResource(R.color.A1_semi_transparent);
        handler.removeCallbacks(runnable);
        ssnTitle.setText(title);
        ssnSubtitle.setText(subtitle);
        setVisibility(VISIBLE);
        ssnClose.setVisibility(VISIBLE);
        if (kintoNotificationViewInterface != null) {
            kintoNotificationViewInterface.onNotificationShown();
        }
    }

    /**
     * The action button hides the banner and then calls onTopUpClicked, but only when a listener
     * is set. The close icon gets a tracked listener that replaces the plain one from init for the
     * rest of this view's life.
     */
    public void showNotificationTopUp() {
        ssnLogoBackground.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.A3)));
        ssnBackground.setBackgroundResource(R.color.A3_semi_transparent);
        ssnLogo.setImageResource(R.drawable.ic_service_notification_topup);
        ssnTitle.setText(getContext().getString(R.string.topup_notification_title));
        ssnSubtitle.setText(getContext().getString(R.string.topup_notification_description));
        ssnClose.setVisibility(VISIBLE);
        ssnAction.setText(getContext().getString(R.string.topup_capitalised));
        ssnAction.setTag("open_top_up");
        ssnAction.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (kintoNotificationViewInterface != null) {
                hideNotification();
                kintoNotificationViewInterface.onTopUpClicked();
            }
        }));
        ssnClose.setTag("notification_close_clicked");
        ssnClose.setOnClickListener(new TrackedViewOnClickListener(view -> {
            hideNotification();
        }));
        wasShown = true;
        handler.removeCallbacks(runnable);
        showNotificationView();
    }

    /**
     * The number of set flags picks the text. One flag uses its own index. Two flags pick a pair
     * code, and the last branch assumes bluetooth and data because the other two pairs were ruled
     * out. Three or more use the all-services text. Example: {true,false,true} counts 2, matches
     * [0] and [2], and gives pair code 1, location and data. With no flag set the banner is hidden
     * and onNotificationHidden fires.
     */
    private void checkServicesForDriverPassenger(boolean[] missingServices) {
        int numberOfMissingServices = 0;
        for (boolean service : missingServices) {
            if (service) {
                numberOfMissingServices++;
            }
        }
        if (numberOfMissingServices > 0) {
            // Missing only 1 service
            if (numberOfMissingServices == 1) {
                for (int i = 0; i < missingServices.length; i++) {
                    if (missingServices[i]) {
                        prepareForMissingSingleService(i);
                        break;
                    }
                }
            } else if (numberOfMissingServices == 2) {
                // Missing combination of 2 services
                if (missingServices[0] && missingServices[1]) {
                    // Missing location & bluetooth
                    prepareForMissingTwoService(0);
                } else if (missingServices[0] && missingServices[2]) {
                    // Missing location & data
                    prepareForMissingTwoService(1);
                } else {
                    // Missing bluetooth & data
                    prepareForMissingTwoService(2);
                }
            } else {
                // Missing all three services
                prepareForMissingAllServices();
            }
            // The texts are filled before the view becomes visible, so the old message never
            // flashes.
            showNotificationView();
        } else {
            hideNotification();
        }
    }

    /**
     * Walkers and cyclists ignore bluetooth, so only flags 0 and 2 are copied, and missingServices
     * must hold at least three entries. Copy index 1 maps back to data by adding one. Example:
     * {false,true,true} gives copy {false,true}, one missing at i 1, and
     * prepareForMissingSingleService(2) shows the data text. With both missing, pair code 1
     * (location and data) is used.
     */
    private void checkServicesForWalkerCyclist(boolean[] missingServices) {
        // Only location (index 0) and data (index 2) are checked
        boolean[] copyLocationData = {missingServices[0], missingServices[2]};
        int numberOfMissingServices = 0;
        for (boolean service : copyLocationData) {
            if (service) {
                numberOfMissingServices++;
            }
        }
        if (numberOfMissingServices > 0) {
            // Here the view becomes visible before its text is filled, and onNotificationShown is
            // called directly rather than through showNotificationView.
            setVisibility(VISIBLE);
            if (numberOfMissingServices == 1) {
                for (int i = 0; i < copyLocationData.length; i++) {
                    if (copyLocationData[i]) {
                        if (i > 0) {
                            prepareForMissingSingleService(i + 1);
                        } else {
                            prepareForMissingSingleService(i);
                        }
                        break;
                    }
                }
            } else {
                // Show missing mobile data & location
                prepareForMissingTwoService(1);
            }

            if (kintoNotificationViewInterface != null) {
                kintoNotificationViewInterface.onNotificationShown();
            }
        } else {
            hideNotification();
        }
    }


    /**
     * Index 0 is location, 1 is bluetooth and any other value is data. Each branch sets texts,
     * logo and an action that forwards the matching ServiceNotificationType, and logs one
     * missing-services event. The action does not hide the banner.
     */
    private void prepareForMissingSingleService(int service) {
        if (service == 0) {
            // Location disabled
            ssnTitle.setText(getContext().getString(R.string.error_location_title_2));
            ssnSubtitle.setText(getContext().getString(R.string.error_location_description));
            ssnLogo.setImageResource(R.drawable.ic_service_notification_location);
            ssnAction.setTag("popup_location_settings");
            ssnAction.setOnClickListener(new TrackedViewOnClickListener(view -> {
                if (kintoNotificationViewInterface != null) {
                    kintoNotificationViewInterface.onActionClick(ServiceNotificationType.LOCATION);
                }
            }));
            FirebaseEvents.trackMissingServicesNotification("location");
        } else if (service == 1) {
            // Bluetooth disabled
            ssnTitle.setText(getContext().getString(R.string.error_bluetooth_title_2));
            ssnSubtitle.setText(getContext().getString(R.string.error_bluetooth_description));
            ssnLogo.setImageResource(R.drawable.ic_services_notification);
            ssnAction.setTag("popup_bluetooth_settings");
            ssnAction.setOnClickListener(new TrackedViewOnClickListener(view -> {
                if (kintoNotificationViewInterface != null) {
                    kintoNotificationViewInterface.onActionClick(ServiceNotificationType.BLUETOOTH);
                }
            }));
            FirebaseEvents.trackMissingServicesNotification("bluetooth");
        } else {
            // Data disabled
            ssnTitle.setText(getContext().getString(R.string.error_data_title_2));
            ssnSubtitle.setText(getContext().getString(R.string.error_data_description));
            ssnLogo.setImageResource(R.drawable.ic_service_notification_data);
            ssnAction.setTag("popup_data_settings");
            ssnAction.setOnClickListener(new TrackedViewOnClickListener(view -> {
                if (kintoNotificationViewInterface != null) {
                    kintoNotificationViewInterface.onActionClick(ServiceNotificationType.DATA);
                }
            }));
            FirebaseEvents.trackMissingServicesNotification("data");
        }
    }

    /**
     * Pair code 0 is location and bluetooth, 1 is location and data, and any other value is
     * bluetooth and data. The shared subtitle template has its {VALUE} token replaced by the
     * pair's localized phrase; String.replace swaps every occurrence and leaves the text unchanged
     * if the token is absent.
     */
    private void prepareForMissingTwoService(int services) {
        ssnTitle.setText(getContext().getString(R.string.permission_multiple_title));
        if (services == 0) {
            // Missing location & bluetooth
            ssnSubtitle.setText(getContext().getString(R.string.permission_multiple_subtitle)
                    .replace("{VALUE}", getContext().getString(R.string.permission_multiple_subkey_location_bluetooth)));
            FirebaseEvents.trackMissingServicesNotification("location&bluetooth");
        } else if (services == 1) {
            // Missing location & data
            ssnSubtitle.setText(getContext().getString(R.string.permission_multiple_subtitle)
                    .replace("{VALUE}", getContext().getString(R.string.permission_multiple_subkey_location_data)));
            FirebaseEvents.trackMissingServicesNotification("location&data");
        } else {
            // Missing bluetooth & data
            ssnSubtitle.setText(getContext().getString(R.string.permission_multiple_subtitle)
                    .replace("{VALUE}", getContext().getString(R.string.permission_multiple_subkey_bluetooth_data)));
            FirebaseEvents.trackMissingServicesNotification("bluetooth&data");
        }
        ssnLogo.setImageResource(R.drawable.ic_services_notification);
        ssnAction.setTag("popup_general_settings");
        ssnAction.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (kintoNotificationViewInterface != null) {
                kintoNotificationViewInterface.onActionClick(ServiceNotificationType.GENERAL);
            }
        }));
    }

    /**
     * Uses the same template as the two-service case, filled with the three-service phrase; the
     * action also reports GENERAL.
     */
    private void prepareForMissingAllServices() {
        ssnTitle.setText(getContext().getString(R.string.permission_multiple_title));
        ssnSubtitle.setText(getContext().getString(R.string.permission_multiple_subtitle)
                .replace("{VALUE}", getContext().getString(R.string.permission_multiple_subkey_location_bluetooth_data)));
        FirebaseEvents.trackMissingServicesNotification("location&bluetooth&data");
        ssnLogo.setImageResource(R.drawable.ic_services_notification);
        ssnAction.setTag("popup_general_settings");
        ssnAction.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (kintoNotificationViewInterface != null) {
                kintoNotificationViewInterface.onActionClick(ServiceNotificationType.GENERAL);
            }
        }));
    }

    /**
     * Cancels any pending auto-hide, then hides the view. It is reached from the timer, the close
     * icon, the OK button and the missing-services checks, and it notifies onNotificationHidden
     * even if the view was already gone.
     */
    public void hideNotification() {
        handler.removeCallbacks(runnable);
        setVisibility(GONE);
        if (kintoNotificationViewInterface != null) {
            kintoNotificationViewInterface.onNotificationHidden();
        }
    }

    /**
     * Used by the driver/passenger and top-up paths after their content is set.
     */
    private void showNotificationView() {
        setVisibility(VISIBLE);
        if (kintoNotificationViewInterface != null) {
            kintoNotificationViewInterface.onNotificationShown();
        }
    }

    /**
     * Callbacks for the host screen. onActionClick receives which service the action button was
     * for, and onTopUpClicked fires after the banner has been hidden.
     */
    public interface KintoNotificationViewInterface {
        void onNotificationShown();

        void onNotificationHidden();

        void onActionClick(ServiceNotificationType notificationType);

        void onTopUpClicked();
    }

    public void setKintoNotificationViewInterface(KintoNotificationViewInterface kintoNotificationViewInterface) {
        this.kintoNotificationViewInterface = kintoNotificationViewInterface;
    }

    public boolean getWasShown() {
        return wasShown;
    }
}
