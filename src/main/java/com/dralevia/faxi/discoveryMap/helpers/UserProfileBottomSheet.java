/*
 * Custom CoordinatorLayout that inflates a user-info bottom sheet and fills it with another user's
 * profile: name, role, note, picture, route deviation, statistics and last-activity text. expand
 * records a screen hit, shows or hides the message button and calls fillUIData. After layout,
 * fillUIData measures the top section and, once UserTimesHelper has read the times, collapses the
 * sheet to that height. BottomSheetBehavior state changes and size changes go to a
 * UserProfileBottomSheetInterface listener. Several paths call that listener without a null check,
 * so it has to be set before expand, hide(true) or any click.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.statistics.StatisticsItem;
import com.dralevia.faxi.account.statistics.StatisticsRecyclerAdapter;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Home;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.utils.GlideHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSupport;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoUserProfile;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileBottomSheet extends CoordinatorLayout {
    private static final String TAG = "UserProfileBottomSheet";

    /**
     * Drives the inner bottom_sheet_holder view, not this layout. It is created in init, which
     * every constructor calls.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    private TextView userStatus;
    private KintoUserProfile userProfile;
    private KintoButtonSupport message;
    private ConstraintLayout topHolder;
    private UserTimesHelper userTimesHelper;
    private RecyclerView statisticRecycler;
    private StatisticsRecyclerAdapter statisticsAdapter;

    /**
     * Peek height in pixels, computed in fillUIData after layout. It stays 0 until then and is
     * reported to the listener when the sheet collapses.
     */
    private int topHolderHeight = 0;

    /**
     * The adapter holds this same list, so fillUIData refills it in place and calls
     * notifyDataSetChanged instead of building a new adapter.
     */
    private ArrayList<StatisticsItem> statisticsItemList = new ArrayList<>();

    private UserProfileBottomSheetInterface userProfileBottomSheetInterface;

    public int getState() {
        return bottomSheetBehavior.getState();
    }

    public UserProfileBottomSheet(@NonNull Context context) {
        super(context);
        init();
    }

    public UserProfileBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserProfileBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Binds child views from the inflated layout and sets up the horizontal statistics row with
     * 10dp gaps. It then attaches the state callback that forwards sheet states to the listener.
     */
    private void init() {
        inflate(getContext(), R.layout.bottom_sheet_user_info, this);
        userStatus = findViewById(R.id.bs_user_profileInfoStatus);
        userProfile = findViewById(R.id.bs_user_profile);

        TextView close = findViewById(R.id.bs_user_close);
        close.setOnClickListener(new TrackedViewOnClickListener(view -> hide(true)));

        message = findViewById(R.id.bs_user_send_message);
        topHolder = findViewById(R.id.bs_top_holder);

        userTimesHelper = findViewById(R.id.bs_user_time_helper);

        statisticRecycler = findViewById(R.id.bs_user_statistics_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        statisticRecycler.setLayoutManager(layoutManager);
        statisticRecycler.addItemDecoration(new HorizontalSpaceItemDecoration((int) Utils.ConvertDpToPixels(10, getContext())));
        statisticsAdapter = new StatisticsRecyclerAdapter(statisticsItemList);
        statisticRecycler.setAdapter(statisticsAdapter);

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_holder));
        // Expanded reports the whole sheet height and collapsed reports topHolderHeight, both
        // through onStateExpanded, so the listener learns the visible height in either state.
        // Dragging, settling and other states are ignored.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (userProfileBottomSheetInterface != null) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_HIDDEN:
                            userProfileBottomSheetInterface.onStateHidden();
                            break;

                        case BottomSheetBehavior.STATE_EXPANDED:
                            userProfileBottomSheetInterface.onStateExpanded(bottomSheet.getHeight());
                            break;

                        case BottomSheetBehavior.STATE_COLLAPSED:
                            userProfileBottomSheetInterface.onStateExpanded(topHolderHeight);
                            break;

                        default:
                            break;
                    }
                }

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * activity is used only for the screen-hit event.
     */
    public void expand(Home rider, boolean showSendMessage, Activity activity) {
        FirebaseScreenHit.trackUserProfileBottomSheet(activity);

        if (showSendMessage) {
            message.setVisibility(VISIBLE);
        } else {
            message.setVisibility(GONE);
        }

        fillUIData(rider);
    }

    /**
     * The sheet is made hideable first because BottomSheetBehavior enters the hidden state only
     * when hideable. A deselect of true also tells the listener to clear the cluster selection,
     * and that call has no null check.
     */
    public void hide(boolean deselect) {
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        if (deselect) {
            userProfileBottomSheetInterface.deselectCluster();
        }
    }

    public void setUserProfileBottomSheetInterface(UserProfileBottomSheetInterface userProfileBottomSheetInterface) {
        this.userProfileBottomSheetInterface = userProfileBottomSheetInterface;
    }

    /**
     * Fills every section from rider and reassigns the message and tap listeners on each call, so
     * they act on the latest rider.
     */
    public void fillUIData(Home rider) {
        User currentUser = UserHelper.getUser();

        message.setOnClickListener(new TrackedViewOnClickListener(view -> userProfileBottomSheetInterface.onSendMessage(rider)));

        userProfile.setUserName(Utils.getUserNameInOrganisation(rider));

        String userRole = "";

        // Need codes map to role strings, and an unrecognised code leaves the role empty.
        if (rider.getNeed().equals("D")) {
            userRole = getContext().getString(R.string.A_driver);
        } else if (rider.getNeed().equals("P")) {
            userRole = getContext().getString(R.string.A_passenger);
        } else if (rider.getNeed().equals("DP")) {
            userRole = getContext().getString(R.string.A_driver_and_passenger);
        } else if (rider.getNeed().equals("W")) {
            userRole = getContext().getString(R.string.A_walker);
        } else if (rider.getNeed().equals("C")) {
            userRole = getContext().getString(R.string.A_cyclist);
        } else if (rider.getNeed().equals("T")) {
            userRole = getContext().getString(R.string.Taking_public_transport);
        } else if (rider.getNeed().equals("X")) {
            userRole = getContext().getString(R.string.Sharing_a_taxi);
        }

        userProfile.setUserRole(userRole);

        // A missing or empty note shows the no-status text instead.
        if (rider.getNote() != null && !rider.getNote().equals("")) {
            userStatus.setText(rider.getNote());
        } else {
            userStatus.setText(getContext().getString(R.string.Discovery_map_noStatus));
        }

        setProfilePictureAndBadge(rider);

        // rider.getStats() is parsed as JSON. If parsing fails, the statistics row is hidden and
        // the deviation line is not updated.
        try {
            JSONObject jsonObject = new JSONObject(rider.getStats());

            String color = getContext().getString(R.string.off_your_route);
            // Masks off the alpha byte to get a six-digit hex color for the font tag. For example,
            // 0xFF1A2B3C becomes #1A2B3C.
            String hex = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(getContext(), R.color.N1)));
            // A missing dev defaults to 0. The deviation text serves as the shown number and,
            // parsed to an int, as the plural quantity. The combined colored text then replaces
            // {T} in the off-your-route string.
            String deviation = "<font color=" + hex + ">" + Utils.getDeviation(jsonObject.optDouble("dev", 0)) + " ";
            deviation += getContext().getResources().getQuantityString(R.plurals.minutes_short, Integer.parseInt(Utils.getDeviation(jsonObject.optDouble("dev", 0)))) + "</font>";
            color = color.replace("{T}", deviation);
            userProfile.setUserDeviation(Utils.fromHtml(color));

            statisticsItemList.clear();
            statisticsItemList.addAll(ResponseParser.parseStatisticForOtherUser(jsonObject, getContext()));
            if (statisticsItemList.size() > 0) {
                statisticsAdapter.notifyDataSetChanged();
                statisticRecycler.setVisibility(VISIBLE);
            } else {
                statisticRecycler.setVisibility(GONE);
            }

        } catch (JSONException e) {
            Logger.error(TAG, "Error parsing statistics: " + e.toString());
            statisticRecycler.setVisibility(GONE);
        }

        // Last-activity text is shown only when the current user's snowLastactive flag is "Y" and
        // rider has a non-empty ulastactive value. Otherwise the description is hidden.
        if (currentUser != null
                && currentUser.getSnowLastactive() != null
                && currentUser.getSnowLastactive().equals("Y")
                && rider.getUlastactive() != null
                && !rider.getUlastactive().equals("")) {
            try {
                final JSONObject jsonObject = new JSONObject(rider.getUlastactive());

                // Defaults are 1 and "days", and any unit other than hours or days uses the weeks
                // plural. For example, {"value":3,"unit":"days"} replaces {VALUE} with 3 and
                // {UNIT} with the days plural for 3.
                final int value = jsonObject.optInt("value", 1);
                final String unit = jsonObject.optString("unit", "days");
                int pluralUnit;
                if (unit.equals("hours")) {
                    pluralUnit = R.plurals.hours_plural;
                } else if (unit.equals("days")) {
                    pluralUnit = R.plurals.days_plural;
                } else {
                    pluralUnit = R.plurals.weeks_plural;
                }


                // A value of 0 hours shows the recently-active string instead of a count.
                if (value == 0 && unit.equals("hours")) {
                    message.setTextDescription(getContext().getString(R.string.last_activity_recently_active));
                } else {
                    String actualValue = getContext().getString(R.string.last_activity_text);
                    actualValue = actualValue.replace("{VALUE}", String.valueOf(value));


                    actualValue = actualValue.replace("{UNIT}", getContext().getResources().getQuantityString(pluralUnit, value));

                    message.setTextDescription(actualValue);
                }

                message.setTextDescriptionVisibility(VISIBLE);
            } catch (Exception e) {
                message.setTextDescriptionVisibility(GONE);
            }
        } else {
            message.setTextDescriptionVisibility(GONE);
        }

        // Posted so the height is read after layout. The peek height is the top section plus 64dp;
        // for example, 200px at density 2 gives 200 + 128 = 328px.
        topHolder.post(() -> {
            topHolderHeight = (int) (topHolder.getHeight() + Utils.ConvertDpToPixels(64, getContext()));
            setStateCollapsed(rider, topHolderHeight);
        });

        ImageView tapButton = findViewById(R.id.bs_tap_button);
        // From expanded, a tap hides the sheet and deselects the cluster; from collapsed, it
        // expands the sheet. Other states do nothing.
        tapButton.setOnClickListener(view -> {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                hide(true);
            } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    /**
     * Collapses only after readTimes calls back. The peek height is set after the state and then
     * passed to the listener without a null check.
     */
    private void setStateCollapsed(Home rider, int peekHeight) {
        userTimesHelper.readTimes(rider, () -> {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setPeekHeight(peekHeight);
            userProfileBottomSheetInterface.onStateExpanded(peekHeight);
        });
    }

    /**
     * Shows the default avatar first so the previous user's picture does not stay while loading. A
     * zero tspic keeps the default. Otherwise the thumbnail URL is built from the server and user
     * ID, and the cache timestamp is the newer of the stored value and tspic. For example, stored
     * 100 with tspic 150 gives 150, and stored 200 gives 200.
     */
    private void setProfilePictureAndBadge(@NonNull Home home) {
        String userID = home.getUid();
        String url = StaticConstants.getServer(this.getContext()) + "/api/user/"
                + userID + "?file=PROFILEPIC_THUMB128";

        userProfile.getUserImage().setImageResource(R.drawable.ic_user_profile);

        if (home.getTspic() != 0) {
            SharedPreferences prefs = this.getContext()
                    .getSharedPreferences("Profile_picture_prefs", Context.MODE_PRIVATE);
            long timeStamp = home.getTspic();

            if (prefs.contains(userID)) {
                boolean isNewTime = prefs.getLong(userID, 0) < home.getTspic();

                timeStamp = isNewTime ? home.getTspic() : prefs.getLong(userID, 0);
            }

            GlideHelper.cacheOrLoadProfilePicture(this.getContext(), userProfile.getUserImage(), url, timeStamp);
        } else {
            userProfile.getUserImage().setImageResource(R.drawable.ic_user_profile);
        }

    }

    /**
     * Reports each new height of this layout to the listener when one is set.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (userProfileBottomSheetInterface != null) {
            userProfileBottomSheetInterface.onSizeChanged(h);
        }
    }

    /**
     * Listener for sheet events; onStateExpanded also receives the collapsed peek height.
     */
    public interface UserProfileBottomSheetInterface {
        void onSizeChanged(int height);

        void onStateExpanded(int height);

        void onStateHidden();

        void onPictureClicked(Home rider, String url);

        void deselectCluster();

        void onSendMessage(Home rider);
    }

    /**
     * Adds the given pixel gap to the right of every item, including the last; init passes 10dp.
     */
    public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int verticalSpaceWidth;

        public HorizontalSpaceItemDecoration(int verticalSpaceWidth) {
            this.verticalSpaceWidth = verticalSpaceWidth;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.right = verticalSpaceWidth;
        }
    }
}
