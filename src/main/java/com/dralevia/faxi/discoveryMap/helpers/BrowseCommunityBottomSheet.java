/*
 * Custom CoordinatorLayout that hosts a member list inside a bottom sheet and switches it between
 * a community view and a search-results view. init inflates the layout, wires the header buttons
 * and a BrowseCommunityAdapter over peopleList, and registers a state callback that reports sheet
 * positions to BrowseCommunityBottomSheetInterface. Sheet sizes depend on the header's measured
 * height, which is 0 until the first layout pass; that pass calls updateUI(true) and collapses the
 * sheet. updateUI sets the mode and sheet geometry, updatePeopleList replaces rows and labels, and
 * collapse, expand and hide move the sheet while setting hideability to match.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.adapters.BrowseCommunityAdapter;
import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class BrowseCommunityBottomSheet extends CoordinatorLayout {

    /**
     * Handed to the adapter as its items list, so updatePeopleList and the adapter's filter both
     * change this same object.
     */
    private ArrayList<BrowseCommunityItem> peopleList = new ArrayList<>();

    private ConstraintLayout header;
    private ConstraintLayout searchHolder, communityHolder;
    private TextView clearFilters;
    private TextView communityMembers, communityName;
    private TextView searchName, searchMembers, searchSeparator;
    private TextView noResultsFound;
    private TextView editSearch;
    /**
     * Last search text; set by prepareBottomSheetForSearch and cleared by the close button and
     * clearLastSearch.
     */
    private String searchValue = "";

    private RecyclerView peopleRecyclerView;
    private LockableBottomSheetBehavior bottomSheetBehavior;
    private BrowseCommunityBottomSheetInterface browseCommunityBottomSheetInterface;

    private BrowseCommunityAdapter browseCommunityAdapter;

    /**
     * Measured once in the first global layout; until then every peek height computed from it is
     * 0, and community mode uses twice this value.
     */
    private int headerHeight = 0;
    private int halfExpandedHeight = 0;

    private boolean isForCommunity = true;
    /**
     * Stored by collapse and passed with every later STATE_COLLAPSED callback until the next
     * collapse call changes it.
     */
    private boolean forceMargins = false;

    public BrowseCommunityBottomSheet(Context context) {
        super(context);
        init();
    }

    public BrowseCommunityBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BrowseCommunityBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setBrowseCommunityBottomSheetInterface(BrowseCommunityBottomSheetInterface browseCommunityBottomSheetInterface) {
        this.browseCommunityBottomSheetInterface = browseCommunityBottomSheetInterface;
    }

    private ShimmerFrameLayout shimmerFrameLayout;

    private void init() {
        inflate(getContext(), R.layout.bottom_sheet_browse_community, this);

        searchHolder = this.findViewById(R.id.bc_search_holder);
        communityHolder = this.findViewById(R.id.bc_community_holder);
        shimmerFrameLayout = this.findViewById(R.id.shimmer_layout);

        communityName = this.findViewById(R.id.bc_community_name);
        communityMembers = this.findViewById(R.id.bc_community_members);
        clearFilters = this.findViewById(R.id.bc_clear_filters);
        searchMembers = this.findViewById(R.id.bc_search_number);
        searchSeparator = this.findViewById(R.id.bc_search_separator);
        searchName = this.findViewById(R.id.bc_search_name);

        editSearch = this.findViewById(R.id.bc_edit_search);
        editSearch.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (browseCommunityBottomSheetInterface != null) {
                browseCommunityBottomSheetInterface.onOpenSearch(searchValue);
            }
        }));

        clearFilters.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (browseCommunityBottomSheetInterface != null) {
                browseCommunityBottomSheetInterface.onClearFilters();
            }
        }));
        noResultsFound = this.findViewById(R.id.bc_no_results_found);
        TextView searchClose = this.findViewById(R.id.bc_search_close);
        searchClose.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (browseCommunityBottomSheetInterface != null) {
                // searchValue is cleared only when an interface is set, so with no listener the
                // close button changes nothing.
                searchValue = "";
                browseCommunityBottomSheetInterface.onClearSearch();
            }
        }));

        peopleRecyclerView = this.findViewById(R.id.bc_people_list);
        LinearLayoutManager messageLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        peopleRecyclerView.setLayoutManager(messageLayoutManager);

        browseCommunityAdapter = new BrowseCommunityAdapter(getContext(), peopleList);
        // The lambda parameter named position holds the member uid that the adapter reports, and
        // it is passed on unchanged.
        browseCommunityAdapter.setCustomOnItemClickListener(position -> {
            if (browseCommunityBottomSheetInterface != null) {
                browseCommunityBottomSheetInterface.onUserTapped(position);
            }
        });
        peopleRecyclerView.setAdapter(browseCommunityAdapter);

        ConstraintLayout bottomSheet = this.findViewById(R.id.bottom_sheet_holder);

        // BottomSheetBehavior.from returns the behavior declared on bottom_sheet_holder; the cast
        // throws ClassCastException unless that is a LockableBottomSheetBehavior.
        bottomSheetBehavior = (LockableBottomSheetBehavior) BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int state) {

                if (browseCommunityBottomSheetInterface != null) {
                    switch (state) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            // The reported peek matches what updateUI set for the mode: with a 60
                            // px header, community reports 120 and search reports 60, together
                            // with the forceMargins from the last collapse call.
                            if (isForCommunity) {
                                browseCommunityBottomSheetInterface.onStateCollapsed(headerHeight * 2, forceMargins);
                            } else {
                                browseCommunityBottomSheetInterface.onStateCollapsed(headerHeight, forceMargins);
                            }
                            break;
                        case BottomSheetBehavior.STATE_DRAGGING:
                            break;
                        case BottomSheetBehavior.STATE_SETTLING:
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            browseCommunityBottomSheetInterface.onStateExpanded(view.getHeight());
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            browseCommunityBottomSheetInterface.onStateHidden();
                            break;
                        case BottomSheetBehavior.STATE_HALF_EXPANDED:
                            // Reports 40% of the sheet view's height, e.g. (int) (1000 * 0.4F) =
                            // 400, and keeps the result in halfExpandedHeight.
                            halfExpandedHeight = (int) (view.getHeight() * 0.4F);
                            browseCommunityBottomSheetInterface.onStateHalfExpanded(halfExpandedHeight);
                            break;
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });

        header = this.findViewById(R.id.bc_header);
        ViewTreeObserver vto = header.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first so the measure-and-collapse step runs once, not on every
                // later layout pass.
                header.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                headerHeight = header.getHeight();

                // Always resets to community mode here, replacing any mode chosen before the first
                // layout; headerHeight must be set first because updateUI derives the peek from
                // it.
                updateUI(true);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                if (browseCommunityBottomSheetInterface != null) {
                    browseCommunityBottomSheetInterface.onHeaderHeightFound(headerHeight);
                }
            }
        });
    }

    public void updateUI(boolean isForCommunity) {
        this.isForCommunity = isForCommunity;
        // Community mode fits the sheet to its content with a peek of twice the header and hides
        // the no-results view; search mode uses a 0.4 half-expanded stop with a peek equal to the
        // header and leaves no-results visibility to updatePeopleList.
        if (isForCommunity) {
            Organisation organisation = UserHelper.getSelectedOrganisation();
            if (organisation != null) {
                communityName.setText(organisation.getName());
            }
            communityHolder.setVisibility(View.VISIBLE);
            searchHolder.setVisibility(View.GONE);

            bottomSheetBehavior.setFitToContents(true);
            bottomSheetBehavior.setPeekHeight(headerHeight * 2);

            noResultsFound.setVisibility(View.GONE);
        } else {
            communityHolder.setVisibility(View.GONE);
            searchHolder.setVisibility(View.VISIBLE);

            bottomSheetBehavior.setFitToContents(false);
            bottomSheetBehavior.setHalfExpandedRatio(0.4F);
            bottomSheetBehavior.setPeekHeight(headerHeight);
        }
    }

    public void updatePeopleList(List<BrowseCommunityItem> list) {
        // Copies into peopleList instead of swapping references, because the adapter holds that
        // same object. Both counters get the same text, e.g. 3 items gives "3 " followed by the
        // mPeople string.
        peopleList.clear();
        peopleList.addAll(list);
        browseCommunityAdapter.notifyDataSetChanged();

        if (peopleList.size() > 0) {
            int totalMembers = peopleList.size();
            String members = totalMembers + " " + getContext().getString(R.string.mPeople);
            communityMembers.setText(members);
            searchMembers.setText(members);

            noResultsFound.setVisibility(View.GONE);

            editSearch.setVisibility(View.VISIBLE);
            searchSeparator.setVisibility(View.VISIBLE);
        } else {
            communityMembers.setText(getContext().getString(R.string.search_no_people_found));
            searchMembers.setText(getContext().getString(R.string.search_no_people_found));

            noResultsFound.setVisibility(View.VISIBLE);

            editSearch.setVisibility(View.GONE);
            searchSeparator.setVisibility(View.GONE);
        }
    }

    public void collapse(boolean forceMargins) {
        this.forceMargins = forceMargins;
        // Search mode rests half expanded instead of collapsed; hiding is turned off afterwards so
        // a sheet made hideable by hide() can no longer be dragged away.
        if (isForCommunity) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        }
        bottomSheetBehavior.setHideable(false);
    }

    /**
     * Mode is switched before the list is applied, so updatePeopleList decides the no-results
     * view. searchValue goes into the HTML escaped, between curly quotes.
     */
    public void prepareBottomSheetForSearch(String searchValue, ArrayList<BrowseCommunityItem> list) {
        this.searchValue = searchValue;
        // For input Tom & Ann the label reads the name literally between the quotes, because the
        // ampersand is encoded before fromHtml decodes it.
        this.searchName.setText(Html.fromHtml("&ldquo; " + TextUtils.htmlEncode(searchValue) + " &rdquo;"));
        updateUI(false);
        updatePeopleList(list);

        expand();
    }

    public void hide() {
        // Hideable must be set before requesting STATE_HIDDEN, since a non-hideable sheet does not
        // go to the hidden state.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void expand() {

        // Logs the analytics screen event on every call, including each search shown through
        // prepareBottomSheetForSearch.
        FirebaseEvents.trackBrowseCommunityScreen();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setHideable(false);
    }

    public String getSearchValue() {
        return searchValue;
    }

    public void clearLastSearch() {
        searchValue = "";
    }

    public boolean isForCommunity() {
        return isForCommunity;
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setClearFiltersVisibility(int visible) {
        clearFilters.setVisibility(visible);
    }

    /**
     * Swaps the list and header for the shimmer placeholder and calls setLocked(true); stopShimmer
     * reverses each of these steps, so the two are meant to be called in pairs.
     */
    public void startShimmer() {
        peopleRecyclerView.setVisibility(View.GONE);
        header.setVisibility(View.GONE);
        shimmerFrameLayout.setVisibility(VISIBLE);
        shimmerFrameLayout.startShimmer();
        bottomSheetBehavior.setLocked(true);
    }

    public void stopShimmer() {
        peopleRecyclerView.setVisibility(VISIBLE);
        header.setVisibility(View.VISIBLE);
        shimmerFrameLayout.stopShimmer();
        shimmerFrameLayout.setVisibility(GONE);
        bottomSheetBehavior.setLocked(false);
    }

    public interface BrowseCommunityBottomSheetInterface {

        void onStateCollapsed(int peekHeight, boolean forceMargins);

        void onStateExpanded(int fullHeight);

        void onStateHidden();

        void onStateHalfExpanded(int halfExpanded);

        void onUserTapped(int uid);

        void onClearSearch();

        void onHeaderHeightFound(int headerHeight);

        void onOpenSearch(String searchValue);

        void onClearFilters();
    }
}
