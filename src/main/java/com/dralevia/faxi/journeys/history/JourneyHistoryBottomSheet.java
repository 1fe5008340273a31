/*
 * Hosts a bottom sheet that lists the user's journey history and loads it page by page from the
 * server. expand() resets the paging state, shows a shimmer placeholder and requests the first
 * page. Pull to refresh also reloads from the first page, while scrolling toward the end asks for
 * the next page at an offset. Each response goes through ResponseParser together with the last
 * item shown and the two header flags, and the flags it returns are kept for the next page.
 * isLoading, loadCount, the header flags and journeyItems are shared by these loads and by
 * syncUI(), which switches between the list and an animated empty view. Sheet state changes and
 * taps on the empty view's start button go to a listener set from outside.
 */
package com.dralevia.faxi.journeys.history;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.VolleyError;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.JourneyHistoryDetailsDialog;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.EndlessRecyclerViewScrollListener;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoBottomSheetHeader;

import java.util.ArrayList;

import org.json.JSONObject;

public class JourneyHistoryBottomSheet extends CoordinatorLayout {

    /**
     * Set just before a request is sent and cleared in both the success and error callbacks, so at
     * most one request is in flight.
     */
    private boolean isLoading = false;
    /**
     * Counts the 50-item pages requested since the last fresh load. A fresh load resets it to 1,
     * and each extending load uses it for the offset before raising it.
     */
    private int loadCount = 1;

    private BottomSheetBehavior bottomSheetBehavior;
    private RecyclerView journeyList;
    private NestedScrollView noJourneysHolder;

    private ShimmerFrameLayout shimmerFrameLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LottieAnimationView lottieAnimationView;

    private JourneyHistoryDetailsDialog journeyHistoryDetailsDialog;

    private JourneysRecyclerAdapterCurrent journeysAdapter;
    /**
     * This list is handed to the adapter. This class adds and clears items here and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<JourneysItem> journeyItems = new ArrayList<>();
    /**
     * Record whether the unpaid and paid section headers are already in the list. They go to the
     * parser with each page and are replaced by its result, and a fresh load resets both to false.
     */
    boolean addedUnpaidHeader;
    boolean addedPaidHeader;

    /**
     * Null until set from outside. Sheet state changes are reported, and the empty view is hidden,
     * only while this is non-null.
     */
    private JourneyHistoryBottomSheetInterface journeyHistoryBottomSheetInterface;

    public JourneyHistoryBottomSheet(@NonNull Context context) {
        super(context);
        init();
    }

    public JourneyHistoryBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JourneyHistoryBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setJourneyHistoryBottomSheetInterface(JourneyHistoryBottomSheetInterface journeyHistoryBottomSheetInterface) {
        this.journeyHistoryBottomSheetInterface = journeyHistoryBottomSheetInterface;
    }

    /**
     * Runs from every constructor: it inflates the layout into this view, wires the header, the
     * refresh and scroll listeners, and the adapter, and starts the sheet hidden.
     */
    private void init() {
        inflate(getContext(), R.layout.bottom_sheet_journey_history, this);

        KintoBottomSheetHeader bottomSheetHeader = findViewById(R.id.bottom_sheet_header);
        bottomSheetHeader.initTexts(getContext().getString(R.string.history), "journey_history_done");
        bottomSheetHeader.setButtonOnClickListener(new TrackedViewOnClickListener(v -> hide()));

        shimmerFrameLayout = findViewById(R.id.shimmer_layout);
        lottieAnimationView = findViewById(R.id.jh_no_journeys);
        noJourneysHolder = findViewById(R.id.jh_no_journeys_holder);

        swipeRefreshLayout = findViewById(R.id.jh_swipe_to_refresh);
        // A pull to refresh does a full reload, clearing the list and starting again at offset 0.
        swipeRefreshLayout.setOnRefreshListener(() -> loadJourneys(false));

        journeyList = findViewById(R.id.jh_journeyList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        journeyList.setLayoutManager(linearLayoutManager);
        // The page and item count that onLoadMore receives are ignored; the offset comes from
        // loadCount instead.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, true) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadJourneys(true);
            }
        };
        journeyList.addOnScrollListener(scrollListener);

        journeysAdapter = new JourneysRecyclerAdapterCurrent(getContext(), journeyItems);
        // The dialog is created at the end of init(), and this lambda only reads the field when an
        // item is clicked.
        journeysAdapter.setCustomOnItemClickListener(journeysItem -> journeyHistoryDetailsDialog.expand(journeysItem));
        journeyList.setAdapter(journeysAdapter);

        ConstraintLayout journeyHistory = findViewById(R.id.bottom_sheet_holder);
        bottomSheetBehavior = BottomSheetBehavior.from(journeyHistory);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (journeyHistoryBottomSheetInterface != null) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        journeyHistoryBottomSheetInterface.onStateExpanded();
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        noJourneysHolder.setVisibility(GONE);
                        journeyHistoryBottomSheetInterface.onStateCollapsed();
                    } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        noJourneysHolder.setVisibility(GONE);
                        journeyHistoryBottomSheetInterface.onStateHidden();
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
        });
        // The sheet starts hidden, and only expand() brings it up.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        TextView emptyStartJourney = findViewById(R.id.jh_history_empty_start_journey);
        emptyStartJourney.setOnClickListener(new TrackedViewOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the part of the animation from 0.63 to the end. syncUI() plays the part
                // from 0 to 0.63 when the list is empty.
                lottieAnimationView.setMinAndMaxProgress(0.63f, 1f);
                lottieAnimationView.playAnimation();

                lottieAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The listener is removed once it fires, so a later animation end does not
                        // call onStartJourney again. Each tap adds a fresh listener.
                        lottieAnimationView.removeAllAnimatorListeners();
                        journeyHistoryBottomSheetInterface.onStartJourney();
                    }
                });
            }
        }));
        journeyHistoryDetailsDialog = new JourneyHistoryDetailsDialog(getContext());
    }

    private void loadJourneys(boolean extend) {
        swipeRefreshLayout.setRefreshing(true);

        // Only one request runs at a time. A call while one runs changes neither the counter nor
        // the list; the running request clears the spinner.
        if (isLoading) return;

        // since is the offset passed to getJourneys, and a fresh load keeps it at 0.
        int since = 0;
        if (extend) {
            // Each page holds 50 journeys
            since = loadCount * 50;
            // For example, the first extend with loadCount 1 sends since = 50 and leaves loadCount
            // at 2. The next extend sends since = 100.
            loadCount++;
        } else {
            loadCount = 1;
            addedUnpaidHeader = false;
            addedPaidHeader = false;

            // A fresh load empties the list before its request goes out, so the old items vanish
            // while the spinner runs.
            journeyItems.clear();
            journeysAdapter.notifyDataSetChanged();
        }

        isLoading = true;
        NetworkController.getInstance().getJourneys(new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                // The last item shown, or null when the list is empty, goes to the parser along
                // with the current header flags.
                final JourneysItem lastItem = journeyItems.size() > 0 ? journeyItems.get(journeyItems.size() - 1) : null;
                final JourneyItemObject parsedJourneys = ResponseParser.parseJourneys(getContext(), response, lastItem, addedUnpaidHeader, addedPaidHeader);
                journeyItems.addAll(parsedJourneys.getItems());
                // The flags take the values the parser returns, so the next page starts from this
                // page's header state.
                addedPaidHeader = parsedJourneys.isAddedPaidHeader();
                addedUnpaidHeader = parsedJourneys.isAddedUnpaidHeader();
                journeysAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);

                isLoading = false;

                syncUI();
            }

            // On error the items already loaded are kept. The empty view appears only if the list
            // was already empty.
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);

                isLoading = false;

                // An API error carries an error number that is mapped to a string resource. Any
                // other failure shows the generic connection error message.
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError errorInstance = (FaxiAPIError) error;
                    MessageDialog.buildDialog(getContext(), getContext().getString(R.string.Error), Utils.getStringResourceByErrorNumber(getContext(), errorInstance.getErrc()));
                } else {
                    MessageDialog.buildDialog(getContext(), getContext().getString(R.string.Error), getContext().getString(R.string.connection_error));
                }

                syncUI();
            }
        }, since);
    }

    /**
     * Called after every response, success or failure. It stops and hides the shimmer, then shows
     * either the list or the empty view with the first part of its animation.
     */
    private void syncUI() {
        stopShimmer();

        if (journeyItems.size() == 0) {
            noJourneysHolder.setVisibility(VISIBLE);
            lottieAnimationView.setMinAndMaxProgress(0.0f, 0.63f);
            lottieAnimationView.playAnimation();
            // INVISIBLE hides the list but keeps its space in the layout, unlike the GONE used for
            // the empty view.
            journeyList.setVisibility(INVISIBLE);
        } else {
            noJourneysHolder.setVisibility(GONE);
            journeyList.setVisibility(VISIBLE);
        }
    }

    /**
     * Tracks the screen hit, expands the sheet and starts the first page load. Making the sheet
     * not hideable keeps it from being swiped away while it is open.
     */
    public void expand(NavigationActivity activity) {
        loadCount = 1;
        addedUnpaidHeader = false;
        addedPaidHeader = false;
        FirebaseScreenHit.trackJourneyHistory(activity);

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setHideable(false);
        // The shimmer runs until the request finishes, when syncUI() stops it and hides it.
        startShimmer();
        loadJourneys(false);
    }

    public void hide() {
        noJourneysHolder.setVisibility(GONE);
        // Hideable is set to true before the state change, because the behavior does not enter the
        // hidden state while it is not hideable.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void startShimmer() {
        shimmerFrameLayout.startShimmer();
    }

    public void stopShimmer() {
        shimmerFrameLayout.stopShimmer();
        shimmerFrameLayout.setVisibility(GONE);
    }


    /**
     * Implemented by the host. The three state callbacks follow the sheet's expanded, collapsed
     * and hidden states, and onStartJourney fires after the empty-view animation ends.
     */
    public interface JourneyHistoryBottomSheetInterface {
        void onStateExpanded();

        void onStateCollapsed();

        void onStateHidden();

        void onStartJourney();
    }
}
