/*
 * Shows the user's statistics in a grid with two tabs, all-time and this month. onCreate starts
 * the all-time request, and both of its callbacks start the monthly request. The monthly callbacks
 * then copy the selected tab's cached list into the list the adapter displays, and hide the
 * shimmer placeholder. Tab clicks only swap which cached list is copied in and send no request.
 * The shimmer animates between onResume and onPause.
 */
package com.dralevia.faxi.account.statistics;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.android.volley.VolleyError;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoTabBar;

import java.util.ArrayList;
import java.util.List;

public class StatisticsActivity extends LokaliseActivity {

    /**
     * This is the list instance the adapter holds. It is cleared and refilled in place and never
     * reassigned, so notifyDataSetChanged makes the grid show the new contents.
     */
    private ArrayList<StatisticsItem> statisticsItemList = new ArrayList<>();
    /**
     * Cache of the last all-time response. It stays empty if that request failed on first load.
     */
    private ArrayList<StatisticsItem> statisticsItemAllTime = new ArrayList<>();
    /**
     * Cache of the last monthly response. It stays empty if that request failed on first load.
     */
    private ArrayList<StatisticsItem> statisticsItemMonthly = new ArrayList<>();

    private ShimmerFrameLayout mShimmerLayout;

    private StatisticsAdapter statisticsAdapter;

    /**
     * Remembers the last tab the user picked, false (all-time) by default. The monthly callbacks
     * read it, so a tab chosen while loading is the one shown when the data arrives.
     */
    private boolean monthlyTabSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        // Must run before the request, because the callbacks use statisticsAdapter and
        // mShimmerLayout.
        initUI();
        // Only the all-time request starts here. The monthly request is sent from its response
        // callbacks.
        getDataAllTime();
    }

    private void initUI() {
        mShimmerLayout = findViewById(R.id.shimmer_layout);
        GridView gridView = findViewById(R.id.statistics_view);
        statisticsAdapter = new StatisticsAdapter(this, statisticsItemList);
        gridView.setAdapter(statisticsAdapter);

        KintoTabBar buttonBar = findViewById(R.id.statistics_top_buttons);
        buttonBar.setKintoTabBarInterface(new KintoTabBar.KintoTabBarInterface() {
            @Override
            public void onTabFirstClick() {
                // Before the data arrives, the caches are empty, so clicking a tab shows an empty
                // grid until the monthly callback refills it.
                monthlyTabSelected = false;
                fillDataTotal();
            }

            @Override
            public void onTabSecondClick() {
                monthlyTabSelected = true;
                fillDataThisMonth();
            }
        });
    }

    private void getDataAllTime() {
        // With no stored user, the request is still sent, with an empty id.
        String userId = UserHelper.getUser() != null ? UserHelper.getUser().getId() : "";
        // The second argument false asks for all-time figures; getDataMonthly passes true.
        NetworkController.getInstance().getUserStatistics(userId, false,false, new NetworkController.StatisticsItemListServerCallback() {
            @Override
            public void onSuccessResponse(List<StatisticsItem> response) {
                statisticsItemAllTime.clear();
                statisticsItemAllTime.addAll(response);
                // The monthly request starts only after this one finishes, so both caches are
                // filled before the grid is first populated.
                getDataMonthly();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error, the all-time cache keeps its previous contents and the chain still
                // continues, so the shimmer is always removed.
                getDataMonthly();
            }
        });
    }

    private void getDataMonthly() {
        String userId = UserHelper.getUser() != null ? UserHelper.getUser().getId() : "";
        NetworkController.getInstance().getUserStatistics(userId, true, false,new NetworkController.StatisticsItemListServerCallback() {
            @Override
            public void onSuccessResponse(List<StatisticsItem> response) {
                statisticsItemMonthly.clear();
                statisticsItemMonthly.addAll(response);
                // Both lists are loaded here, so the selected tab's figures are shown and the
                // loading shimmer is removed.
                if (monthlyTabSelected) fillDataThisMonth(); else fillDataTotal();
                mShimmerLayout.stopShimmer();
                mShimmerLayout.setVisibility(View.GONE);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error, the monthly cache keeps its previous contents; the selected tab is
                // still shown and loading ends.
                if (monthlyTabSelected) fillDataThisMonth(); else fillDataTotal();
                mShimmerLayout.stopShimmer();
                mShimmerLayout.setVisibility(View.GONE);
            }
        });
    }

    private void fillDataTotal() {
        // The cache is copied rather than shared, so clearing the displayed list for the other tab
        // never empties a cache.
        statisticsItemList.clear();
        statisticsItemList.addAll(statisticsItemAllTime);
        statisticsAdapter.notifyDataSetChanged();
    }


    private void fillDataThisMonth() {
        statisticsItemList.clear();
        statisticsItemList.addAll(statisticsItemMonthly);
        statisticsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the animation while the screen is hidden; onResume restarts it, even after loading
        // has set it GONE.
        mShimmerLayout.stopShimmer();
    }

    @Override
    public void onResume() {
        super.onResume();
        mShimmerLayout.startShimmer();
        // Runs on every resume, so a screen hit is recorded each time the screen comes back, not
        // once per creation.
        FirebaseScreenHit.trackStatistics(this);
    }
}
