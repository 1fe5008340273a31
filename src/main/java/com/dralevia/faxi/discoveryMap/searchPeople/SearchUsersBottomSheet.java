/*
 * A bottom sheet with a search field over a filterable list of community members, which reports
 * cancel, submit, row taps and expand or hide to one outside listener. init inflates the layout,
 * wires the cancel label, the adapter and the query listener, and leaves the sheet hidden. Callers
 * open it with expand, which pins the sheet open, stores a query to restore and refills the list.
 * collapse clears the query and that stored value. peopleList is the list handed to the adapter at
 * construction, and it is refilled in place rather than reassigned.
 */
package com.dralevia.faxi.discoveryMap.searchPeople;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.adapters.BrowseCommunityAdapter;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSearch;

import java.util.ArrayList;
import java.util.List;

public class SearchUsersBottomSheet extends CoordinatorLayout {

    private KintoSearch searchView;

    private BrowseCommunityAdapter browseCommunityAdapter;
    private ArrayList<BrowseCommunityItem> peopleList = new ArrayList<>();
    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Query that is put back into the search field when the sheet reaches STATE_EXPANDED. It is
     * set by expand and reset to empty by collapse or by a collapsed or hidden state; empty means
     * nothing is restored.
     */
    private String lastSearchValue = "";

    /**
     * May be null; every callback checks it before use.
     */
    private SearchUserBottomSheetInterface searchUserBottomSheetInterface;

    /**
     * Each of the three constructors runs init right after the super constructor, so the layout
     * and listeners exist however the view is created.
     */
    public SearchUsersBottomSheet(@NonNull Context context) {
        super(context);
        init();
    }

    public SearchUsersBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchUsersBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setSearchUserBottomSheetInterface(SearchUserBottomSheetInterface searchUserBottomSheetInterface) {
        this.searchUserBottomSheetInterface = searchUserBottomSheetInterface;
    }

    private void init() {
        inflate(getContext(), R.layout.bottom_sheet_search_users, this);

        TextView closeConnection = findViewById(R.id.su_cancel);
        // Cancel notifies the listener first and then collapses, so the listener sees the tap
        // before the state callback fires.
        closeConnection.setOnClickListener(new TrackedViewOnClickListener(v -> {
            if (searchUserBottomSheetInterface != null) {
                searchUserBottomSheetInterface.onCancelClicked();
            }
            collapse();
        }));

        RecyclerView bottomSheetList = findViewById(R.id.su_people_list);
        bottomSheetList.setLayoutManager(new LinearLayoutManager(getContext(),
                                                                 RecyclerView.VERTICAL, false));
        browseCommunityAdapter = new BrowseCommunityAdapter(getContext(), peopleList);

        // The listener gets only the adapter position and must resolve the row itself.
        browseCommunityAdapter.setCustomOnItemClickListener(position -> {
            if (searchUserBottomSheetInterface != null) {
                searchUserBottomSheetInterface.onUserTapped(position);
            }
        });

        bottomSheetList.setAdapter(browseCommunityAdapter);

        searchView = findViewById(R.id.su_search);
        searchView.setOnQueryTextListener(new KintoSearch.OnQueryTextListener() {
            @Override
            public void onQueryTextSubmit(String query) {
                if (searchUserBottomSheetInterface != null) {
                    // Submit does nothing without a listener; with one, it hands over the query
                    // and the adapter's current items and then collapses the sheet.
                    searchUserBottomSheetInterface.onHideSearchOpenBrowseCommunity(query, browseCommunityAdapter.getItems());
                    collapse();
                }
            }

            @Override
            public void onQueryTextChange(String newText) {
                // Every keystroke re-filters the adapter with the full current text.
                browseCommunityAdapter.getFilter().filter(newText);
            }
        });

        ConstraintLayout layoutBottomSheet = findViewById(R.id.bottom_sheet_holder);
        // BottomSheetBehavior.from throws IllegalArgumentException unless the holder's layout
        // params carry a BottomSheetBehavior inside a CoordinatorLayout, so the layout must
        // declare it.
        bottomSheetBehavior = BottomSheetBehavior.from(layoutBottomSheet);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View view, int state) {

                // With no listener set, state changes are ignored entirely, including the focus
                // change and the reset of lastSearchValue.
                if (searchUserBottomSheetInterface != null) {
                    switch (state) {
                        case BottomSheetBehavior.STATE_DRAGGING:
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            searchView.setFocusable(true);
                            searchView.onActionViewExpanded();

                            // Passing false restores the text without submitting it, so
                            // onQueryTextSubmit is not triggered.
                            if (lastSearchValue.length() > 0) {
                                searchView.setQuery(lastSearchValue, false);
                            }
                            // Reports the sheet view's height so the listener can make room for
                            // it.
                            searchUserBottomSheetInterface.onStateExpanded(view.getHeight());
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                        case BottomSheetBehavior.STATE_HIDDEN:
                            // Collapsed and hidden are handled the same way: the stored query is
                            // dropped and the field loses focus.
                            lastSearchValue = "";
                            searchView.clearFocus();
                            searchView.onActionViewCollapsed();
                            searchUserBottomSheetInterface.onStateHidden();
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
            }

        });
        // The sheet starts hidden; once expand makes it non-hideable, it can no longer be dragged
        // away to hidden.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void updatePeopleList(List<BrowseCommunityItem> list) {
        // Refills the list in place, so the adapter still holds this same list object.
        peopleList.clear();
        peopleList.addAll(list);

        browseCommunityAdapter.notifyAdapterDataSetChanged(list);

        // Reapplies the typed query so the new data appears already filtered instead of showing
        // the full list.
        if (searchView.getQuery() != null && searchView.getQuery().length() > 0) {
            browseCommunityAdapter.getFilter().filter(searchView.getQuery());
        }
    }

    public void clearSearchList() {
        browseCommunityAdapter.clearSearchList();
    }

    public void expand(String lastSearchValue, List<BrowseCommunityItem> peopleList, NavigationActivity navigationActivity) {
        FirebaseScreenHit.trackSearchUsersBottomSheet(navigationActivity);

        // Logs the screen hit, then opens the sheet and makes it non-hideable, so after this
        // collapse can bring it only down to the collapsed state.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setHideable(false);

        this.lastSearchValue = lastSearchValue;
        updatePeopleList(peopleList);
    }

    public void collapse() {
        // The query is cleared with submit false, and lastSearchValue is reset so that a later
        // expand restores only the value it is given.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        searchView.clearFocus();
        searchView.setQuery("", false);
        lastSearchValue = "";
    }

    /**
     * The callbacks are invoked on the thread that runs the view's click, query and state
     * listeners.
     */
    public interface SearchUserBottomSheetInterface {
        void onHideSearchOpenBrowseCommunity(String query, ArrayList<BrowseCommunityItem> peopleList);

        void onUserTapped(int position);

        void onCancelClicked();

        void onStateExpanded(int expandedHeight);

        void onStateHidden();
    }
}
