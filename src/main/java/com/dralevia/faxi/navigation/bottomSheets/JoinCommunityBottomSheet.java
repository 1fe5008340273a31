/*
 * Implements a bottom sheet for finding and joining organisations: a search box plus two dialogs
 * choose a query field and a type filter, and doSearch builds a GET URL and fetches results page
 * by page. Results go into organisationList and organisationsMap, which are given to the adapter,
 * mutated in place, and refreshed with notifyDataSetChanged. The sheet starts hidden and is shown
 * with expand and closed with hide. State changes are forwarded to the
 * JoinCommunityBottomSheetInterface listener, and collapsing clears the results and the query. The
 * getting flag lets only one request run at a time, whether it comes from submitting, changing a
 * filter or scrolling.
 */
package com.dralevia.faxi.navigation.bottomSheets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.FindCommunityFilterDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.findCommunity.CommunityRecyclerAdapter;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.responses.OrganisationResponse;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.EndlessRecyclerViewScrollListener;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoBottomSheetHeader;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JoinCommunityBottomSheet extends CoordinatorLayout {

    /**
     * Taken from the bottom_sheet_holder child in init. expand and hide change its hideable
     * setting as well as its state.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    private KintoSearch searchView;
    private RecyclerView groupList;
    private TextView noResultTitle;
    private TextView noResultText;
    /**
     * Exactly one of these three search-field flags is true at any time, because each dialog
     * callback sets one flag and clears the other two. doSearch uses that flag to pick the URL
     * parameter for the query.
     */
    private boolean searchByName = true;
    private boolean searchByPostcode = false;
    private boolean searchByDomain = false;
    /**
     * Exactly one of these three type flags is true at any time, set the same way as the search
     * flags. Only filterSchool and filterWork add a type parameter; filterAll adds none.
     */
    private boolean filterAll = true;
    private boolean filterSchool = false;
    private boolean filterWork = false;

    /**
     * Each page that loads successfully is appended here. Its size is also the offset sent when
     * the next page is requested.
     */
    private List<Organisation> organisationList = new ArrayList<>();

    /**
     * 0 - none
     * 1 - in the user's N/A organisations
     * 2 - in the user's organisations
     */
    private HashMap<Integer, Integer> organisationsMap = new HashMap<>();
    /**
     * Receives the same list and map objects held above. Any change to them must be followed by
     * notifyDataSetChanged so the RecyclerView redraws.
     */
    private CommunityRecyclerAdapter adapter;

    /**
     * True while a request is in flight. doSearch ignores calls until the success or error
     * callback resets it, which stops scroll-triggered page loads from stacking up.
     */
    private boolean getting = false;

    public interface JoinCommunityBottomSheetInterface {
        void onStateExpanded();
        void onStateCollapsed();
        void onStateHidden();
        void onJoinGroupClicked(Organisation organisation);
    }

    private JoinCommunityBottomSheetInterface joinCommunityBottomSheetInterface;

    public void setJoinCommunityBottomSheetInterface(JoinCommunityBottomSheetInterface joinCommunityBottomSheetInterface) {
        this.joinCommunityBottomSheetInterface = joinCommunityBottomSheetInterface;
    }

    public JoinCommunityBottomSheet(@NonNull Context context) {
        super(context);
        init();
    }

    public JoinCommunityBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JoinCommunityBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.bottom_sheet_join_community, this);

        ConstraintLayout mainBottomSheet = findViewById(R.id.bottom_sheet_holder);
        bottomSheetBehavior = BottomSheetBehavior.from(mainBottomSheet);

        bottomSheetBehavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                // All branches, including the reset on collapse, run only when a listener is set.
                // Without one, collapsing leaves the old results and query in place.
                if (joinCommunityBottomSheetInterface != null) {
                    switch (i) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            joinCommunityBottomSheetInterface.onStateCollapsed();
                            // Clears both collections and the query so the next expand starts
                            // empty. The query is replaced without submitting, so no search runs.
                            organisationList.clear();
                            organisationsMap.clear();
                            adapter.notifyDataSetChanged();
                            searchView.setQuery("", false);
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            joinCommunityBottomSheetInterface.onStateHidden();
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            joinCommunityBottomSheetInterface.onStateExpanded();
                            break;
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });
        // Starts hidden. The behavior is hideable at this point because setHideable(false) is only
        // called later, in expand.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        KintoBottomSheetHeader kintoBottomSheetHeader = findViewById(R.id.bottom_sheet_header);
        kintoBottomSheetHeader.initTexts(getContext().getString(R.string.mJoin_a_group), "join_community_cancel");
        kintoBottomSheetHeader.setButtonOnClickListener(new TrackedViewOnClickListener(view -> hide()));

        //Initialize search view
        searchView = findViewById(R.id.jc_search_text);

        //Initialize recyclerView for items result
        groupList = findViewById(R.id.jc_group_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        groupList.setLayoutManager(layoutManager);

        TextView jc_contact_us = findViewById(R.id.jc_contact_us);
        jc_contact_us.setText(getContext().getText(R.string.find_community_contact));

        // Each callback selects one option, clears the other two flags in its group, and re-runs
        // the search from the first page. It does so only if the current query has at least three
        // characters; a shorter query just stores the choice.
        FindCommunityFilterDialog.OnActionListener onActionListener = new FindCommunityFilterDialog.OnActionListener() {
            @Override
            public void onFilterAll() {
                filterAll = true;
                filterSchool = false;
                filterWork = false;
                if (searchView.getQuery().length() > 2) {
                    doSearch(false);
                }
            }

            @Override
            public void onFilterSchool() {
                filterAll = false;
                filterSchool = true;
                filterWork = false;
                if (searchView.getQuery().length() > 2) {
                    doSearch(false);
                }
            }

            @Override
            public void onFilterOther() {
                filterAll = false;
                filterSchool = false;
                filterWork = true;
                if (searchView.getQuery().length() > 2) {
                    doSearch(false);
                }
            }

            @Override
            public void onSearchName() {
                searchByName = true;
                searchByPostcode = false;
                searchByDomain = false;
                if (searchView.getQuery().length() > 2) {
                    doSearch(false);
                }
            }

            @Override
            public void onSearchPostcode() {
                searchByName = false;
                searchByPostcode = true;
                searchByDomain = false;
                if (searchView.getQuery().length() > 2) {
                    doSearch(false);
                }
            }

            @Override
            public void onSearchDomain() {
                searchByName = false;
                searchByPostcode = false;
                searchByDomain = true;
                if (searchView.getQuery().length() > 2) {
                    doSearch(false);
                }
            }
        };


        KintoButtonSecondary filters = findViewById(R.id.jc_filters);
        filters.setOnClickListener(new TrackedViewOnClickListener(view -> {
            FirebaseEvents.trackSearchFilterOpened();
            // Opens the filter dialog with its second number set to 0, 1 or 2 to match the current
            // type flag. One branch always runs because exactly one flag is true.
            if (filterAll) {
                new FindCommunityFilterDialog(getContext(), 0, 0, -1, onActionListener);
            } else if (filterSchool) {
                new FindCommunityFilterDialog(getContext(), 0, 1, -1, onActionListener);
            } else if (filterWork) {
                new FindCommunityFilterDialog(getContext(), 0, 2, -1, onActionListener);
            }
        }));

        KintoButtonSecondary type = findViewById(R.id.jc_type);
        type.setOnClickListener(new TrackedViewOnClickListener(view -> {
            FirebaseEvents.trackSearchTypeOpened();
            // Opens the search-type dialog in the same way, passing 0, 1 or 2 for name, postcode
            // or domain in the fourth argument.
            if (searchByName) {
                new FindCommunityFilterDialog(getContext(), 1, -1, 0, onActionListener);
            } else if (searchByPostcode) {
                new FindCommunityFilterDialog(getContext(), 1, -1, 1, onActionListener);
            } else if (searchByDomain) {
                new FindCommunityFilterDialog(getContext(), 1, -1, 2, onActionListener);
            }
        }));

        searchView.setOnQueryTextListener(new KintoSearch.OnQueryTextListener() {
            @Override
            public void onQueryTextSubmit(String query) {
                // Submitting "ab" shows the too-short toast, while "abc" starts a new first-page
                // search.
                if (query.length() > 2) {
                    doSearch(false);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.find_community_too_short), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onQueryTextChange(String newText) {

            }
        });

        // The click callback forwards a tapped organisation only when both the listener and the
        // organisation are non-null.
        adapter = new CommunityRecyclerAdapter(getContext(), organisationList, organisationsMap, false, organisation -> {
            if (joinCommunityBottomSheetInterface != null && organisation != null) {
                joinCommunityBottomSheetInterface.onJoinGroupClicked(organisation);
            }
        });
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(getContext(),R.drawable.divider);
        itemDecoration.setDrawable(drawable);
        groupList.addItemDecoration(itemDecoration);
        groupList.setAdapter(adapter);

        // Every load-more event asks for the next page and ignores the page number it is given. If
        // a request is already running, doSearch drops the call.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager, true) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                doSearch(true);
            }
        };

        groupList.addOnScrollListener(scrollListener);

        //Initialize no result
        noResultTitle = findViewById(R.id.jc_no_results_title);
        noResultText = findViewById(R.id.jc_no_results_text);

        LinearLayout contactLayout = findViewById(R.id.jc_contact_layout);
        contactLayout.setOnClickListener(new TrackedViewOnClickListener(view -> {
            FirebaseEvents.trackContactUsOpened();
            // Builds an email draft addressed to the support inbox and opens it through a chooser,
            // so the user picks the mail app.
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("message/rfc822")
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{"help@support.example"})
                    .putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.find_community_contact_mail_subject));

            getContext().startActivity(Intent.createChooser(intent, "Can't find a community to join..."));
        }));

    }

    /**
     * Shows the sheet, then disables hiding so it cannot be swiped away until hide is called. With
     * a non-null organisation, the list is replaced by that one entry marked 0 in the map, and its
     * name is put in the search box without running a search.
     */
    public void expand(Organisation selectedOrg) {
        FirebaseEvents.trackJoinCommunityBottomSheetScreen();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setHideable(false);

        if (selectedOrg != null) {
            organisationList.clear();
            organisationsMap.clear();
            adapter.notifyDataSetChanged();
            // The entry is always marked 0, whatever the user's memberships are, unlike results
            // from doSearch, which are checked against UserHelper.
            organisationsMap.put(selectedOrg.getId(), 0);
            organisationList.add(selectedOrg);
            searchView.setQuery(selectedOrg.getName(), false);
            adapter.notifyDataSetChanged();
            updateUI();
        }
    }

    /**
     * Hiding must be allowed again before moving to the hidden state, because expand turned it
     * off.
     */
    public void hide() {
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * With next true, the request asks for the page after the items already loaded. With next
     * false, the list is cleared first and the first page is fetched. Calls made while a request
     * is in flight do nothing.
     */
    private void doSearch(boolean next) {
        if (!getting) {
            FirebaseEvents.trackSearchingGroups();
            getting = true;
            Utils.hideKeyboard(getContext(), searchView);
            String getURL = StaticConstants.getServer(getContext()) + "/api/organisation?app=A";
            String query = searchView.getQuery();
            // An empty query adds neither a search field nor a type, so only the app parameter
            // and, when paging, the offset are sent. Example: postcode search for "SW1A 1AA" with
            // the school filter gives "/api/organisation?app=A&postcode=SW1A%201AA&type=School".
            if (!query.equals("")) {
                if (searchByName) {
                    getURL += "&search=" + Uri.encode(query);
                } else if (searchByPostcode) {
                    getURL += "&postcode=" + Uri.encode(query);
                } else if (searchByDomain) {
                    getURL += "&domain=" + Uri.encode(query);
                }
            }
            if (!query.equals("")) {
                if (filterSchool) {
                    getURL += "&type=School";
                } else if (filterWork) {
                    getURL += "&type=Group";
                }
            }

            if (next) {
                // Offset equals the number of rows already held. With 20 loaded, "&offset=20" is
                // added and the new rows are appended after them.
                getURL += "&offset=" + organisationList.size();
            } else {
                // Clearing and notifying before the request means old results vanish at once. A
                // failed first-page request then leaves the list empty and shows the no-results
                // text.
                organisationList.clear();
                organisationsMap.clear();
                adapter.notifyDataSetChanged();
            }

            NetworkController.getInstance().getOrganisations(getURL, new NetworkController.EntityServerCallback() {
                @Override
                public void onSuccessResponse(Entity result) {
                    // The response is cast to OrganisationResponse, and each new organisation is
                    // marked in the map by its id. A match in the user's organisations gives 2, a
                    // match in the N/A set gives 1, and anything else gives 0.
                    List<Organisation> temp = ((OrganisationResponse) result).getOrganisations();
                    organisationList.addAll(temp);
                    for (Organisation organisation : temp) {
                        if (UserHelper.organisationExists(organisation.getId())) {
                            organisationsMap.put(organisation.getId(), 2);
                        } else if (UserHelper.organisation_NAExists(organisation.getId())) {
                            organisationsMap.put(organisation.getId(), 1);
                        } else {
                            organisationsMap.put(organisation.getId(), 0);
                        }
                    }
                    adapter.notifyDataSetChanged();

                    updateUI();
                    // The flag is cleared only after the list and UI are updated. The error path
                    // clears it too, so a failure does not block later searches.
                    getting = false;
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    adapter.notifyDataSetChanged();

                    updateUI();
                    getting = false;
                }
            });
        }
    }

    /**
     * Shows the list when it has at least one row, and otherwise hides it and shows the no-results
     * title and text.
     */
    private void updateUI() {
        if (organisationList.size() > 0) {
            noResultTitle.setVisibility(GONE);
            noResultText.setVisibility(GONE);
            groupList.setVisibility(VISIBLE);
        } else {
            noResultTitle.setVisibility(VISIBLE);
            noResultText.setVisibility(VISIBLE);
            groupList.setVisibility(GONE);
        }
    }


}
