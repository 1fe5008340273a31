/*
 * Shows an organisation's members on a Google Map as clustered home pins, with the user's home and
 * work markers and a cached or fetched route polyline between them, and stacks five bottom sheets
 * over the map: browse community, direction/time, filters, user profile and search. Control starts
 * in onCreateView, which wires every sheet's callbacks and asks for the map asynchronously; once
 * the map has loaded, setupMapContent draws markers and the route, builds the full member list and
 * computes the direction/time, which queries MatchingHelper for people. Matching, filter, search
 * and cancel results all replace the shared peopleIDs list, and setupPins redraws the pins from
 * it. The four is*Expanded flags record which overlay sheet is open: opening one closes the others
 * and moves the browse sheet out of the way, and each sheet's expanded callback resizes the map's
 * bottom padding through setMapPadding.
 */
package com.dralevia.faxi.discoveryMap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.helpers.BrowseCommunityBottomSheet;
import com.dralevia.faxi.discoveryMap.helpers.DirectionTimeBottomSheet;
import com.dralevia.faxi.discoveryMap.helpers.DiscoveryMapHelper;
import com.dralevia.faxi.discoveryMap.helpers.FiltersBottomSheet;
import com.dralevia.faxi.discoveryMap.helpers.MatchingHelper;
import com.dralevia.faxi.discoveryMap.helpers.UserProfileBottomSheet;
import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem;
import com.dralevia.faxi.discoveryMap.searchPeople.SearchUsersBottomSheet;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.messaging.ConversationActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Home;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Place;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.model.ui.IntroductionView;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.pocs.SimplePoCSService;
import com.dralevia.faxi.utils.BackgroundUtilsKotlin;
import com.dralevia.faxi.utils.DeviceUtils;
import com.dralevia.faxi.utils.DirectionUtils;
import com.dralevia.faxi.utils.OrganisationRouteData;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryMapV2 extends Fragment {

    private static final String TAG = "DiscoveryMap";

    private TextView directionTimeValue, filtersNumber;

    private ImageView searchUsersIcon, resetMapButton, filtersImage;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;

    private DiscoveryMapHelper mapHelper;
    private MatchingHelper matchingHelper;

    private IntroductionView introductionView;

    /**
     * User ids whose homes are drawn as pins. Every writer replaces its whole contents with clear
     * and addAll, and setupPins reads it, so it must be updated before setupPins is called.
     */
    private List<Integer> peopleIDs = new ArrayList<>();

    /**
     * The one route line on the map. It is removed before a new one is added, so redrawing never
     * stacks two routes.
     */
    private Polyline routeLine;
    /**
     * Bottom padding last applied to the map, in pixels rather than dp. It is the start value of
     * the next padding animation.
     */
    private int prevPadding = 50;

    private BrowseCommunityBottomSheet browseCommunityBottomSheet;
    private DirectionTimeBottomSheet directionTimeBottomSheet;
    private FiltersBottomSheet filtersBottomSheet;
    private UserProfileBottomSheet userProfileBottomSheet;
    private SearchUsersBottomSheet searchUsersBottomSheet;

    /**
     * These four flags mirror which overlay sheet is open, and isBottomSheetExpanded ORs them.
     * Several hidden callbacks only restore the browse sheet while their flag is still true, so
     * clearing a flag before calling hide() stops that restore.
     */
    private boolean isUserProfileExpanded = false;
    private boolean isDirectionTimeExpanded = false;
    private boolean isSearchExpanded = false;
    private boolean isFiltersExpanded = false;
    /**
     * Pixel height of the host's bottom navigation, as set by setMarginsForBottomSheets. It stays
     * 0 until that runs.
     */
    private int bottomNavViewHeight = 0;
    /**
     * Header height reported by the browse sheet. It is added to the nav height to keep the
     * recenter button above the header.
     */
    private int browseCommunityHeaderHeight = 0;

    private ShimmerFrameLayout mapshimmerFrameLayout, topshimmerFrameLayout;
    private ConstraintLayout mapLayoutHolder;
    private FrameLayout shimmerBackground;

    private SharedPreferences prefs;

    /**
     * Read when the instance is created and may still be null then. initMapView and
     * setupMapContent read it again before they use it.
     */
    private Organisation selectedOrganisation = UserHelper.getSelectedOrganisation();
    private NavigationActivity navigationActivity;

    private LayoutInflater mLayoutInflater;

    /**
     * Values of goingTo. openHomeWorkPanel compares against them when a home or work marker is
     * tapped.
     */
    public static final int GOING_TO_WORK = 0;
    public static final int GOING_TO_HOME = 1;

    /**
     * Initial bottom map padding in dp. setMapPadding multiplies it by display density.
     */
    private static final int MAP_PADDING_INITIAL = 160;
    /**
     * Bottom margin of the map holder in dp without an active journey. The filter and direction
     * sheet heights also have it subtracted before they become map padding.
     */
    public static final int MAP_BOTTOM_MARGIN = 72;
    /**
     * Map holder bottom margin in dp while SimplePoCSService is running and the active journey
     * label is shown.
     */
    public static final int MAP_BOTTOM_MARGIN_ACTIVE_JOURNEY = 88;
    private static final int MAP_SIDE_MARGIN = 0;

    /**
     * Request code checked in onActivityResult before a profile result is turned into a chat.
     */
    private static final int DM_PROFILE_REQ_CODE = 33;
    private static final int WALKTHROUGH_REQ_CODE = 55;

    /**
     * lastState is fed back into Utils.prepareDirectionTimeText, and organisationChanged resets it
     * to -1. flexibleResult is set back to 5 in onViewCreated and whenever setDirectionTimeText
     * runs.
     */
    private int lastState = -1, goingTo, when, flexibleResult;
    private String startWork;

    /**
     * Clears the flags only and hides no sheet, so the hidden callbacks of sheets still open will
     * not collapse the browse sheet or restore navigation afterwards.
     */
    private void resetBooleans() {
        isDirectionTimeExpanded = false;
        isSearchExpanded = false;
        isFiltersExpanded = false;
        isUserProfileExpanded = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be NavigationActivity; any other host throws
        // ClassCastException here.
        navigationActivity = (NavigationActivity) getActivity();
        // The helpers are created before initMatching, which installs MatchingHelper callbacks and
        // starts its search setup, and before any map or sheet callback can use them.
        mapHelper = new DiscoveryMapHelper(getContext());
        matchingHelper = new MatchingHelper();

        // Kept for the map-ready callback, where mapHelper.init needs an inflater after
        // onCreateView has returned.
        mLayoutInflater = inflater;

        if (navigationActivity != null) {
            FirebaseScreenHit.trackDiscoveryMap(navigationActivity);
        }

        // requireNonNull throws if the fragment is not attached. This preferences file caches the
        // route polyline, its bounds, distance and duration.
        prefs = Objects.requireNonNull(getContext()).getSharedPreferences("DiscoveryMap_Prefs", Context.MODE_PRIVATE);

        View rootView = inflater.inflate(R.layout.fragment_discovery_map_v2, container, false);
        // Matching is wired first, then the sheet views and callbacks, then the async map request,
        // then the top bar views. startShimmer and stopShimmer use views from both initMapLayout
        // and initTopNavigation, so both must have run before a matching callback arrives.
        initMatching();
        initMapLayout(rootView);
        initMapView();
        initTopNavigation(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A running SimplePoCSService means an active journey, which shows the label and raises
        // the map holder's bottom margin from 72 to 88 dp.
        if (Utils.isMyServiceRunning(navigationActivity, SimplePoCSService.class)) {
            navigationActivity.showActiveJourneyLabel();
            setupBottomMargin(true);
        } else {
            navigationActivity.hideActiveJourneyLabel();
            setupBottomMargin(false);
        }

        // If setMarginsForBottomSheets already received a nav height, that value is reused.
        // Otherwise the activity is asked for it.
        if (bottomNavViewHeight > 0) {
            setMarginsForBottomSheets(bottomNavViewHeight);
        } else {
            setMarginsForBottomSheets(navigationActivity.getBottomNavHeight());
        }

        introductionView.showIntroductionTutorial();
        flexibleResult = 5;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            if (navigationActivity != null) {
                FirebaseScreenHit.trackDiscoveryMap(navigationActivity);

                if (Utils.isMyServiceRunning(navigationActivity, SimplePoCSService.class)) {
                    navigationActivity.showActiveJourneyLabel();
                    setupBottomMargin(true);
                } else {
                    navigationActivity.hideActiveJourneyLabel();
                    setupBottomMargin(false);
                }

                Utils.prepareDirectionTimeText(getContext(), Calendar.getInstance(), lastState,
                        (lastState1, goingTo1, when1, startWork1) -> DiscoveryMapV2.this.setDirectionTimeText(lastState1, goingTo1, when1, startWork1));
            }
        }

        if (hidden) {
            hideBottomSheet();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == DM_PROFILE_REQ_CODE) && (resultCode == Activity.RESULT_OK)) { //from Discover Map
            if (data != null && data.hasExtra("sendMessage") && data.hasExtra("name") && data.hasExtra("to_id")) {
                sendMessage(data.getStringExtra("name"), data.getStringExtra("to_id"), getContext());
            }
        }
    }

    /**
     * Binds the three top bar controls. Filters and direction/time open only when their own sheet
     * is not already open, while search re-expands even when open. Each clears the other sheets'
     * flags before hiding them, so those sheets' hidden callbacks do not bring the browse sheet
     * back over the new one.
     */
    private void initTopNavigation(View rootView) {

        ConstraintLayout filterHolder = rootView.findViewById(R.id.dm_filter_holder);
        filtersNumber = rootView.findViewById(R.id.dm_top_navigation_filter_number);
        filtersImage = rootView.findViewById(R.id.dm_top_navigation_filter_icon);

        filterHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {

            if (!isFiltersExpanded) {

                if (isSearchExpanded) {
                    isSearchExpanded = false;
                    searchUsersBottomSheet.collapse();
                }

                if (isUserProfileExpanded) {
                    isUserProfileExpanded = false;
                    userProfileBottomSheet.hide(true);
                }

                if (isDirectionTimeExpanded) {
                    isDirectionTimeExpanded = false;
                    directionTimeBottomSheet.hide();
                }

                // Bottom navigation is hidden while the filter sheet is open. The filter sheet's
                // onHidden makes it visible again.
                navigationActivity.changeNavigationVisibility(View.GONE);

                isFiltersExpanded = true;
                filtersBottomSheet.expand(navigationActivity);
            }
        }));

        directionTimeValue = rootView.findViewById(R.id.dm_top_direction_time_value);
        directionTimeValue.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (!isDirectionTimeExpanded) {

                if (isSearchExpanded) {
                    isSearchExpanded = false;
                    searchUsersBottomSheet.collapse();
                }

                if (isUserProfileExpanded) {
                    isUserProfileExpanded = false;
                    userProfileBottomSheet.hide(true);
                }

                if (isFiltersExpanded) {
                    isFiltersExpanded = false;
                    filtersBottomSheet.hide();
                }

                navigationActivity.changeNavigationVisibility(View.GONE);

                isDirectionTimeExpanded = true;
                // The sheet starts from the direction, time, start and flexibility currently held
                // by the fragment. It hands back its choice through onDirectionTimeChanged and
                // onHidden.
                directionTimeBottomSheet.expand(goingTo, when, startWork, flexibleResult, navigationActivity);

            }
        }));

        ConstraintLayout searchUsersHolder = rootView.findViewById(R.id.dm_search_holder);
        searchUsersIcon = rootView.findViewById(R.id.dm_search_icon);

        searchUsersHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {

            // The null check lets taps before the search sheet is bound do nothing.
            if (searchUsersBottomSheet != null) {

                if (isDirectionTimeExpanded) {
                    isDirectionTimeExpanded = false;
                    directionTimeBottomSheet.hide();
                }

                if (isFiltersExpanded) {
                    isFiltersExpanded = false;
                    filtersBottomSheet.hide();
                }

                if (isUserProfileExpanded) {
                    isUserProfileExpanded = false;
                    userProfileBottomSheet.hide(true);
                }

                isSearchExpanded = true;
                // The search starts from the browse sheet's current search text and searches the
                // full sorted member list built by setupAllUsers.
                searchUsersBottomSheet.expand(browseCommunityBottomSheet.getSearchValue(), mapHelper.getFullMembersList(), navigationActivity);
            }

        }));
    }

    private void initMatching() {

        // onGetPeopleCalled starts the loading placeholders. Success replaces the pins and the
        // browse list. Error only stops the placeholders, so the previous pins and list stay.
        matchingHelper.setMatchingHelperInterface(new MatchingHelper.MatchingHelperInterface() {
            @Override
            public void onMatchingSuccessResponse(List<BrowseCommunityItem> peopleList, List<Integer> peopleIDsList) {

                peopleIDs.clear();
                peopleIDs.addAll(peopleIDsList);

                setupPins();

                // This list is what the browse sheet falls back to when the active filter count
                // drops to 0.
                mapHelper.getPreviouslySelectedPeopleList().clear();
                mapHelper.getPreviouslySelectedPeopleList().addAll(peopleList);

                if (browseCommunityBottomSheet != null) {
                    browseCommunityBottomSheet.updatePeopleList(peopleList);
                }

                stopShimmer();
            }

            @Override
            public void onMatchingErrorResponse() {
                stopShimmer();
            }

            @Override
            public void onGetPeopleCalled() {
                startShimmer();
            }
        });

        matchingHelper.initSearchFor();
    }

    /**
     * Everything map-related is set up inside getMapAsync, because mMap stays null until the map
     * is ready. Nothing happens if the map fragment is not in the layout.
     */
    private void initMapView() {
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.dm_map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(googleMap -> {
                mMap = googleMap;

                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);
                mMap.setTrafficEnabled(false);

                Context context = getContext();

                // A night style is loaded in dark mode and a grey style otherwise. No style is set
                // if the fragment has already lost its context.
                if (context != null && (DeviceUtils.isDarkModeEnabled(context))) {
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_night_mode_style));
                } else if (context != null) {
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_grey_mode_style));
                }

                if (selectedOrganisation == null) {
                    selectedOrganisation = UserHelper.getSelectedOrganisation();
                }

                if (selectedOrganisation != null) {
                    // Double.parseDouble throws NumberFormatException if the organisation's lat or
                    // lng is not numeric. Zoom 9 is only a starting view until recenterMap frames
                    // home and work.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(selectedOrganisation.getLat()), Double.parseDouble(selectedOrganisation.getLng())), 9));
                }

                // Applied without animation because no previous padding exists yet. With the
                // factor of 2.0, 160 dp becomes 320 px.
                setMapPadding(MAP_PADDING_INITIAL, false);

                // mapHelper must be initialised with the map before its marker manager and cluster
                // manager are handed to the listeners below.
                mapHelper.init(mMap, mLayoutInflater);

                mapHelper.setDiscoveryMapHelperInterface(new DiscoveryMapHelper.DiscoveryMapHelperInterface() {
                    @Override
                    public void homeWorkMarkerClick(Marker marker) {
                        openHomeWorkPanel(marker);
                    }

                    @Override
                    public void userClick(DMClusterItem clusterItem) {
                        userMarkerClick(clusterItem);
                    }

                    @Override
                    public void onClearAddedMarkers() {
                        setupPins();
                    }
                });

                // A map tap deselects the pin and removes markers added from search. Only the
                // profile branch clears its flag here, so the direction and filter hide() calls
                // reach their onHidden callbacks with the flag still set and restore the browse
                // sheet and navigation.
                mMap.setOnMapClickListener(latLng -> {
                    mapHelper.resetSelectedClusterItem();
                    mapHelper.clearAddedMarkers();
                    if (isUserProfileExpanded) {
                        userProfileBottomSheet.hide(true);
                        isUserProfileExpanded = false;
                        browseCommunityBottomSheet.collapse(false);
                    }
                    if (isDirectionTimeExpanded) {
                        directionTimeBottomSheet.hide();
                    }
                    if (isFiltersExpanded) {
                        filtersBottomSheet.hide();
                    }
                });

                mMap.setOnMarkerClickListener(mapHelper.getMarkerManager());

                // Pins are reclustered each time the camera stops, so clusters match the new zoom
                // level.
                mMap.setOnCameraIdleListener(() -> mapHelper.getClusterManager().cluster());

                // Content is drawn only after the map has loaded, because recenterMap sizes camera
                // bounds from the map view's measured height.
                mMap.setOnMapLoadedCallback(() -> setupMapContent());
            });
        }
    }

    /**
     * Called from outside when the organisation changes. It does nothing before the map is ready,
     * since setupMapContent clears and draws on mMap. Resetting lastState makes the direction/time
     * start fresh.
     */
    public void organisationChanged() {
        if (mMap != null) {
            lastState = -1;
            setupMapContent();
        }
    }

    /**
     * Looks up every sheet and installs its callback. The callbacks refer to sheets assigned later
     * in this method, which works because they only run after it has finished.
     */
    private void initMapLayout(View rootView) {

        mapshimmerFrameLayout = rootView.findViewById(R.id.shimmer_view_container);
        topshimmerFrameLayout = rootView.findViewById(R.id.top_shimmer_layout);
        shimmerBackground = rootView.findViewById(R.id.shimmer_background);

        mapLayoutHolder = rootView.findViewById(R.id.dm_map_holder);

        resetMapButton = rootView.findViewById(R.id.dm_recenterMapButton);
        resetMapButton.setOnClickListener(new TrackedViewOnClickListener(view -> recenterMap()));

        userProfileBottomSheet = rootView.findViewById(R.id.user_profile_bottom_sheet_view);
        // Hidden without animation so the profile sheet is not visible when the screen first
        // appears.
        userProfileBottomSheet.hide(false);
        isUserProfileExpanded = false;
        userProfileBottomSheet.setUserProfileBottomSheetInterface(new UserProfileBottomSheet.UserProfileBottomSheetInterface() {
            @Override
            public void onStateExpanded(int heightPixels) {

                // Sheets report heights in pixels, and setMapPadding multiplies its argument by
                // density, so the height is converted to dp first to avoid scaling it twice.
                setMapPadding(((int) Utils.convertPixelsToDp(heightPixels, Objects.requireNonNull(getContext()))), true);

                browseCommunityBottomSheet.hide();

                navigationActivity.changeNavigationVisibility(View.VISIBLE);

            }

            @Override
            public void deselectCluster() {
                mapHelper.resetSelectedClusterItem();
            }

            @Override
            public void onSizeChanged(int height) {
                // Size changes only resize the padding when the sheet is fully expanded, so
                // heights reported while it moves between states are ignored.
                if (userProfileBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    setMapPadding((int) Utils.convertPixelsToDp(height, Objects.requireNonNull(getContext())), true);
                }
            }

            @Override
            public void onStateHidden() {
                // The browse sheet comes back only while the profile flag is still set. Code that
                // clears the flag before hiding the profile takes care of the browse sheet itself.
                if (isUserProfileExpanded) {
                    browseCommunityBottomSheet.collapse(true);
                }
            }

            @Override
            public void onSendMessage(Home home) {
                FirebaseEvents.trackButtonClick("Discovery_map_send_a_message");

                // requireNonNull throws if the fragment has been detached by the time the button
                // is pressed.
                sendMessage(home.getUname(), home.getUid(), Objects.requireNonNull(getContext()));
            }

            @Override
            public void onPictureClicked(Home home, String url) {

            }

        });

        filtersBottomSheet = rootView.findViewById(R.id.filters_bottom_sheet);
        filtersBottomSheet.setFiltersBottomSheetInterface(new FiltersBottomSheet.FiltersBottomSheetInterface() {
            @Override
            public void onHidden() {
                if (isFiltersExpanded) {
                    browseCommunityBottomSheet.collapse(false);
                    navigationActivity.setBottomNavVisibility(View.VISIBLE);
                }
                isFiltersExpanded = false;
                filtersNumber.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.N5));
                filtersImage.setImageResource(R.drawable.ic_preferences_o);
            }

            @Override
            public void onStateExpanded(int heightPixels) {

                // MAP_BOTTOM_MARGIN is subtracted here, the same 72 dp that setupBottomMargin
                // gives the map holder as its bottom margin.
                setMapPadding(((int) Utils.convertPixelsToDp(heightPixels, Objects.requireNonNull(getContext())) - MAP_BOTTOM_MARGIN), true);

                browseCommunityBottomSheet.hide();

                filtersNumber.setTextColor(ContextCompat.getColor(DiscoveryMapV2.this.getContext(), R.color.P2));
                filtersImage.setImageResource(R.drawable.ic_preferences_f);
            }

            @Override
            public void onActiveFiltersChange(int numberOfFilters, boolean onlyAvailableDrivers, boolean onlyVerifiedDrivers, boolean onlyOnTime, int minAge) {
                prepareTextViewForNumOfActiveFilters(numberOfFilters);

                if (numberOfFilters == 0) {
                    browseCommunityBottomSheet.updatePeopleList(mapHelper.getPreviouslySelectedPeopleList());
                } else {
                    ArrayList<Integer> integers = new ArrayList<>();

                    for (BrowseCommunityItem item : matchingHelper.getSuggestionsList()) {
                        integers.add(item.getUid());
                    }

                    BackgroundUtilsKotlin.INSTANCE.filterUsers(integers, onlyAvailableDrivers, onlyVerifiedDrivers, onlyOnTime, minAge, new NetworkController.FilterListCallback() {
                        @Override
                        public void onSuccessResponse(ArrayList<Integer> arrayList) {
                            peopleIDs.clear();
                            peopleIDs.addAll(arrayList);

                            setupPins();

                            ArrayList<BrowseCommunityItem> peopleList = new ArrayList<>();
                            for (BrowseCommunityItem item : mapHelper.getFullMembersList()) {
                                // Listed entries come from the full member list, not the
                                // suggestions, keeping the order of the list sorted in
                                // setupAllUsers. contains on a List makes this members × results
                                // comparisons.
                                if (peopleIDs.contains(item.getUid())) {
                                    peopleList.add(item);
                                }
                            }

                            if (browseCommunityBottomSheet != null) {
                                browseCommunityBottomSheet.updatePeopleList(peopleList);
                            }

                        }

                        // On error the filters are cleared, so the header matches the unfiltered
                        // pins and list.
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // The response can arrive after the fragment is detached, and
                            // clearFilters then leads to view and context access.
                            if (isAdded()) {
                                filtersBottomSheet.clearFilters();
                            }
                        }
                    });
                }
            }
        });

        directionTimeBottomSheet = rootView.findViewById(R.id.direction_bottom_sheet);
        directionTimeBottomSheet.setDirectionTimeInterface(new DirectionTimeBottomSheet.DirectionTimeInterface() {
            // When the sheet closes, its last choice is kept and shown in the top bar. The boolean
            // passed to formatDirectionTimeText is true only while this sheet is open. No new
            // query is made here, because onDirectionTimeChanged already made one for each change.
            @Override
            public void onHidden(int goingTo, int when, String startWork, int flexibleResult) {

                DiscoveryMapV2.this.goingTo = goingTo;
                DiscoveryMapV2.this.when = when;
                DiscoveryMapV2.this.startWork = startWork;
                DiscoveryMapV2.this.flexibleResult = flexibleResult;

                directionTimeValue.setText(Html.fromHtml(Utils.formatDirectionTimeText(getContext(), false, DiscoveryMapV2.this.goingTo, DiscoveryMapV2.this.when, DiscoveryMapV2.this.startWork)));

                // As with filters, the browse sheet and navigation come back only if the sheet was
                // not closed by code that cleared the flag first.
                if (isDirectionTimeExpanded) {
                    browseCommunityBottomSheet.collapse(false);
                    navigationActivity.setBottomNavVisibility(View.VISIBLE);
                }

                isDirectionTimeExpanded = false;

                mapHelper.selectHomeWorkPinDirection(DiscoveryMapV2.this.goingTo);
            }

            @Override
            public void onDirectionTimeChanged(int goingTo, int when, String startWork, int flexibleResult) {

                DiscoveryMapV2.this.goingTo = goingTo;
                DiscoveryMapV2.this.when = when;
                DiscoveryMapV2.this.startWork = startWork;
                DiscoveryMapV2.this.flexibleResult = flexibleResult;

                directionTimeValue.setText(Html.fromHtml(Utils.formatDirectionTimeText(getContext(), true, DiscoveryMapV2.this.goingTo, DiscoveryMapV2.this.when, DiscoveryMapV2.this.startWork)));

                // Each change in the sheet re-queries matching people at once. The results arrive
                // through the MatchingHelper callbacks set in initMatching.
                matchingHelper.getPeople(DiscoveryMapV2.this.goingTo, DiscoveryMapV2.this.when, DiscoveryMapV2.this.startWork, DiscoveryMapV2.this.flexibleResult);

                mapHelper.selectHomeWorkPinDirection(DiscoveryMapV2.this.goingTo);
            }

            @Override
            public void onStateExpanded(int heightPixels) {

                // Here getContext is not wrapped in requireNonNull, so a detached fragment passes
                // null to the conversion.
                setMapPadding(((int) Utils.convertPixelsToDp(heightPixels, getContext()) - MAP_BOTTOM_MARGIN), true);

                browseCommunityBottomSheet.hide();
            }

            @Override
            public void onExpanded(int goingTo, int when, String startWork, int flexibleResult) {
                directionTimeValue.setText(Html.fromHtml(Utils.formatDirectionTimeText(getContext(), true, goingTo, when, startWork)));
            }
        });

        browseCommunityBottomSheet = rootView.findViewById(R.id.browse_community_bottom_sheet_view);
        browseCommunityBottomSheet.setBrowseCommunityBottomSheetInterface(new BrowseCommunityBottomSheet.BrowseCommunityBottomSheetInterface() {
            // Every browse state change moves the map padding to the sheet's height and deselects
            // any selected pin.
            @Override
            public void onStateExpanded(int heightPixels) {

                setMapPadding(((int) Utils.convertPixelsToDp(heightPixels, getContext())), true);

                mapHelper.resetSelectedClusterItem();
            }

            @Override
            public void onStateHidden() {

            }

            @Override
            public void onStateCollapsed(int heightPixels, boolean isAnimation) {
                // A collapse without animation only sets padding when no overlay is open, so it
                // cannot overwrite the padding that an open overlay's onStateExpanded just set.
                if (isAnimation) {
                    setMapPadding(((int) Utils.convertPixelsToDp(heightPixels, getContext())), true);
                } else {
                    if (!isDirectionTimeExpanded && !isFiltersExpanded && !isSearchExpanded && !isUserProfileExpanded) {
                        setMapPadding(((int) Utils.convertPixelsToDp(heightPixels, getContext())), true);
                    }
                }

                mapHelper.resetSelectedClusterItem();
            }

            @Override
            public void onStateHalfExpanded(int heightPixels) {

                setMapPadding(((int) Utils.convertPixelsToDp(heightPixels, getContext())), true);

                mapHelper.resetSelectedClusterItem();
            }

            @Override
            public void onUserTapped(int uid) {
                // Only users who currently have a pin can be selected from the list. Others are
                // ignored.
                DMClusterItem clusterItem = mapHelper.getUserIdMarkers().get(uid);
                if (clusterItem != null) {
                    browseCommunityBottomSheet.collapse(false);

                    userMarkerClick(clusterItem);
                }
            }

            @Override
            public void onOpenSearch(String searchValue) {
                // Flags are cleared without hiding sheets before search opens, so no sheet's
                // hidden callback collapses the browse sheet behind the search.
                resetBooleans();
                isSearchExpanded = true;
                searchUsersBottomSheet.expand(searchValue, mapHelper.getFullMembersList(), navigationActivity);
            }

            @Override
            public void onClearSearch() {
                List<Integer> suggestionsIds = new ArrayList<>();
                for (BrowseCommunityItem item : matchingHelper.getSuggestionsList()) {
                    suggestionsIds.add(item.getUid());
                }

                peopleIDs.clear();
                peopleIDs.addAll(suggestionsIds);

                setupPins();

                mapHelper.getPreviouslySelectedPeopleList().clear();
                mapHelper.getPreviouslySelectedPeopleList().addAll(matchingHelper.getSuggestionsList());

                browseCommunityBottomSheet.hide();

                browseCommunityBottomSheet.updatePeopleList(matchingHelper.getSuggestionsList());
                browseCommunityBottomSheet.updateUI(true);
                browseCommunityBottomSheet.collapse(false);
            }

            @Override
            public void onClearFilters() {
                // Clearing filters from the browse sheet also resets pins to the full member list,
                // through the 0-filter path.
                filtersBottomSheet.clearFilters();
                prepareTextViewForNumOfActiveFilters(0);
            }

            @Override
            public void onHeaderHeightFound(int headerHeight) {

                // The recenter button sits 16 dp from the end and, above the bottom, nav height
                // plus header height plus 30 dp. setMarginsForBottomSheets uses a plain 24 px
                // instead, and whichever of the two runs last sets the position.
                browseCommunityHeaderHeight = headerHeight;

                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams((int) Utils.ConvertDpToPixels(50, getContext()), (int) Utils.ConvertDpToPixels(50, getContext()));
                layoutParams.bottomToBottom = R.id.dm_map_holder;
                layoutParams.endToEnd = R.id.dm_map_holder;
                layoutParams.setMargins(0, 0, (int) Utils.ConvertDpToPixels(16, getContext()), (bottomNavViewHeight + browseCommunityHeaderHeight + ((int) Utils.ConvertDpToPixels(30, getContext()))));
                resetMapButton.setLayoutParams(layoutParams);
            }
        });

        searchUsersBottomSheet = rootView.findViewById(R.id.search_users_bottom_sheet_view);
        searchUsersBottomSheet.setSearchUserBottomSheetInterface(new SearchUsersBottomSheet.SearchUserBottomSheetInterface() {
            @Override
            public void onStateExpanded(int heightPixels) {

                // Unlike filters and direction/time, opening search leaves bottom navigation
                // visible.
                setMapPadding(((int) Utils.convertPixelsToDp(heightPixels, getContext())), true);

                browseCommunityBottomSheet.hide();

                navigationActivity.changeNavigationVisibility(View.VISIBLE);
            }

            @Override
            public void onHideSearchOpenBrowseCommunity(String value, ArrayList<BrowseCommunityItem> peopleList) {
                resetBooleans();

                mapHelper.getPreviouslySelectedPeopleList().clear();
                mapHelper.getPreviouslySelectedPeopleList().addAll(peopleList);

                browseCommunityBottomSheet.prepareBottomSheetForSearch(value, peopleList);

                List<Integer> integers = new ArrayList<>();
                for (BrowseCommunityItem item : peopleList) {
                    integers.add(item.getUid());
                }

                peopleIDs.clear();
                peopleIDs.addAll(integers);

                setupPins();

                isSearchExpanded = true;
                searchUsersBottomSheet.collapse();
            }

            @Override
            public void onStateHidden() {
                // The flag is true only when search closes by itself or through
                // onHideSearchOpenBrowseCommunity. A close that follows resetBooleans leaves the
                // browse sheet as it is.
                if (isSearchExpanded) {
                    browseCommunityBottomSheet.collapse(false);
                }
                isSearchExpanded = false;

            }

            @Override
            public void onCancelClicked() {
                List<Integer> suggestionsIds = new ArrayList<>();
                for (BrowseCommunityItem item : matchingHelper.getSuggestionsList()) {
                    suggestionsIds.add(item.getUid());
                }

                peopleIDs.clear();
                peopleIDs.addAll(suggestionsIds);

                setupPins();

                mapHelper.getPreviouslySelectedPeopleList().clear();
                mapHelper.getPreviouslySelectedPeopleList().addAll(matchingHelper.getSuggestionsList());

                browseCommunityBottomSheet.clearLastSearch();
                browseCommunityBottomSheet.updatePeopleList(matchingHelper.getSuggestionsList());
                browseCommunityBottomSheet.updateUI(true);

                browseCommunityBottomSheet.collapse(false);
            }

            @Override
            public void onUserTapped(int uid) {
                // A user without a pin gets one. The home is looked up, a cluster item is added to
                // the added-markers list that a map tap clears, and it is registered by uid. After
                // reclustering it is selected like any other pin. Integer.parseInt throws if the
                // home's uid is not numeric.
                DMClusterItem clusterItem = mapHelper.getUserIdMarkers().get(uid);

                if (clusterItem != null) {
                    userMarkerClick(clusterItem);
                } else {
                    Home home = UserHelper.getUserHomes(String.valueOf(uid));
                    if (home != null) {
                        DMClusterItem item = new DMClusterItem(Utils.generateRandomPinMovement(home.getLat(), home.getLng()), Integer.parseInt(home.getUid()), home, 1);
                        mapHelper.getListOfAddedCluster().add(item);
                        mapHelper.getClusterManager().addItem(item);
                        mapHelper.getUserIdMarkers().put(uid, item);
                        searchUsersBottomSheet.collapse();
                        mapHelper.getClusterManager().cluster();
                        userMarkerClick(item);
                    }
                }
            }
        });

        introductionView = rootView.findViewById(R.id.introduction_view);

    }

    /**
     * Hides the top controls and recenter button and shows the placeholders while a people query
     * runs. stopShimmer reverses exactly these steps.
     */
    private void startShimmer() {
        filtersImage.setVisibility(View.GONE);
        directionTimeValue.setVisibility(View.GONE);
        searchUsersIcon.setVisibility(View.GONE);
        resetMapButton.setVisibility(View.GONE);

        browseCommunityBottomSheet.startShimmer();

        mapshimmerFrameLayout.setVisibility(View.VISIBLE);
        mapshimmerFrameLayout.startShimmer();

        topshimmerFrameLayout.setVisibility(View.VISIBLE);
        topshimmerFrameLayout.startShimmer();

        shimmerBackground.setVisibility(View.VISIBLE);
    }

    private void stopShimmer() {
        browseCommunityBottomSheet.stopShimmer();

        mapshimmerFrameLayout.setVisibility(View.GONE);
        mapshimmerFrameLayout.stopShimmer();

        topshimmerFrameLayout.setVisibility(View.GONE);
        topshimmerFrameLayout.stopShimmer();

        shimmerBackground.setVisibility(View.GONE);

        filtersImage.setVisibility(View.VISIBLE);
        directionTimeValue.setVisibility(View.VISIBLE);
        searchUsersIcon.setVisibility(View.VISIBLE);
        resetMapButton.setVisibility(View.VISIBLE);
    }

    private void setupBottomMargin(boolean isActiveConversationLabelVisible) {
        // Side margins are 0 dp, and the bottom margin is 88 dp with the journey label or 72 dp
        // without. The margins are skipped when the fragment has no context, and requestLayout is
        // needed for the changed params to take effect.
        ViewGroup.MarginLayoutParams resetMapLayoutParams2 = (ViewGroup.MarginLayoutParams) mapLayoutHolder.getLayoutParams();

        if (getContext() != null) {
            if (isActiveConversationLabelVisible) {
                resetMapLayoutParams2.setMargins((int) Utils.ConvertDpToPixels(MAP_SIDE_MARGIN, getContext()), 0, ((int) Utils.ConvertDpToPixels(MAP_SIDE_MARGIN, getContext())), (int) Utils.ConvertDpToPixels(MAP_BOTTOM_MARGIN_ACTIVE_JOURNEY, getContext()));
            } else {
                resetMapLayoutParams2.setMargins((int) Utils.ConvertDpToPixels(MAP_SIDE_MARGIN, getContext()), 0, ((int) Utils.ConvertDpToPixels(MAP_SIDE_MARGIN, getContext())), (int) Utils.ConvertDpToPixels(MAP_BOTTOM_MARGIN, getContext()));
            }
            mapLayoutHolder.requestLayout();
        }
    }

    /**
     * Frames all given points. The camera size is the screen width and, once the map view exists,
     * the map's measured height minus 100 dp, with padding of 15% of the smaller side. At a width
     * of 1080 and a height of 1500, the padding is 162 px. An empty list does nothing, because
     * LatLngBounds.Builder.build throws when no point was included.
     */
    private void moveMap(ArrayList<LatLng> positions) {
        LatLngBounds.Builder boundingBoxBuilder = new LatLngBounds.Builder();
        if (positions.size() > 0) {
            for (LatLng position : positions) {
                boundingBoxBuilder.include(position);
            }

            LatLngBounds bounds = boundingBoxBuilder.build();

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            if (mapFragment.getView() != null) {
                height = (mapFragment.getView().getMeasuredHeight() - ((int) Utils.ConvertDpToPixels(100, getContext())));
            }

            int zoomFactor = (int) (Math.min(width, height) * 0.15);

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, zoomFactor);

            // Any exception from animating the camera is printed, and the camera stays where it
            // was.
            try {
                mMap.animateCamera(cu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void moveMapToUser(LatLng position) {
        // Padding is reset to the initial 160 dp without animation before centring, so the
        // selected pin is centred against that padding rather than against a sheet's height.
        setMapPadding(MAP_PADDING_INITIAL, false);
        try {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only frames the map when both the home and the work marker have been drawn. Otherwise the
     * camera is left alone.
     */
    private void recenterMap() {
        ArrayList<LatLng> foundPins = new ArrayList<>();

        if (mapHelper.getHomeMarker() != null && mapHelper.getHomeMarker().getMarker() != null &&
                mapHelper.getWorkMarker() != null && mapHelper.getWorkMarker().getMarker() != null) {
            foundPins.add(mapHelper.getHomeMarker().getMarker().getPosition());
            foundPins.add(mapHelper.getWorkMarker().getMarker().getPosition());

            moveMap(foundPins);
        }
    }

    private void setupMapContent() {

        // Runs when the map loads and when the organisation changes. It reads the organisation
        // again and clears every marker and polyline on the map before redrawing.
        selectedOrganisation = UserHelper.getSelectedOrganisation();

        if (browseCommunityBottomSheet != null) {
            browseCommunityBottomSheet.updateUI(true);
        }

        if (selectedOrganisation != null) {

            int selectedOrganisationId = selectedOrganisation.getId();

            mMap.clear();

            mapHelper.setHomeMarker(new DMMarker());
            mapHelper.setWorkMarker(new DMMarker());

            //Calculate goingTo type
            String goingToType = "Group";
            if (selectedOrganisation.getType() != null && !selectedOrganisation.getType().equals("")) {
                goingToType = selectedOrganisation.getType();
            }

            mapHelper.getHomeMarker().setPlace(UserHelper.getPlaceInOrganisation("Home", selectedOrganisationId));
            mapHelper.getWorkMarker().setPlace(UserHelper.getPlaceInOrganisation(goingToType, selectedOrganisationId));

            if (mapHelper.getHomeMarker() != null && mapHelper.getHomeMarker().getPlace() != null) {
                mapHelper.generateHomeMarker();
                // The "home" tag is how openHomeWorkPanel tells the home marker from the work
                // marker.
                mapHelper.getHomeMarker().getMarker().setTag("home");
            } else {
                Logger.error("DiscoveryMap", "homePlace object is NULL");
            }

            if (mapHelper.getWorkMarker() != null && mapHelper.getWorkMarker().getPlace() != null) {
                mapHelper.generateWorkMarker();
                mapHelper.getWorkMarker().getMarker().setTag("work");
            } else {
                Logger.error("DiscoveryMap", "workPlace object is NULL");
            }

            if (searchUsersBottomSheet != null) {
                searchUsersBottomSheet.clearSearchList();
            }

            // recenterMap and generateOrganisationPoly both need the marker positions set just
            // above, so they must follow marker creation.
            recenterMap();

            generateOrganisationPoly();

            setupAllUsers();

            Utils.prepareDirectionTimeText(getContext(), Calendar.getInstance(), lastState,
                    (lastState1, goingTo1, when1, startWork1) -> DiscoveryMapV2.this.setDirectionTimeText(lastState1, goingTo1, when1, startWork1));

            // readBundle runs last, once the home marker it may open has been drawn.
            mapHelper.selectHomeWorkPinDirection(goingTo);

            readBundle(getArguments());

        } else {
            Logger.error("DiscoveryMap", "Cannot setupMapContent, selectedOrganisation is NULL!");
        }
    }

    private void setupAllUsers() {
        // Builds the full member list, sorted, that is used for search and filtering. If the
        // organisation has no homes, the previous list is kept. Its caller only reaches it with a
        // non-null selectedOrganisation.
        List<Home> allHomes = new ArrayList<>(UserHelper.getHomesInOrganisation(selectedOrganisation.getId()));

        // Comparing with an empty list is true only when allHomes is empty.
        if (!allHomes.equals(Collections.emptyList())) {

            ArrayList<BrowseCommunityItem> allMembersTemp = new ArrayList<>();

            for (Home home : allHomes) {

                // Known need codes are turned into localised labels, and any other code becomes an
                // empty label.
                String userNeed = home.getNeed();
                if (userNeed.equals("NA")) {
                    userNeed = getString(R.string.Not_active);
                } else if (userNeed.equals("D")) {
                    userNeed = getString(R.string.A_driver);
                } else if (userNeed.equals("P")) {
                    userNeed = getString(R.string.A_passenger);
                } else if (userNeed.equals("DP")) {
                    userNeed = getString(R.string.A_driver_and_passenger);
                } else if (userNeed.equals("W")) {
                    userNeed = getString(R.string.A_walker);
                } else if (userNeed.equals("C")) {
                    userNeed = getString(R.string.A_cyclist);
                } else if (userNeed.equals("T")) {
                    userNeed = getString(R.string.Taking_public_transport);
                } else if (userNeed.equals("X")) {
                    userNeed = getString(R.string.Sharing_a_taxi);
                } else {
                    userNeed = "";
                }

                JSONObject userStats = null;
                // Stats that fail to parse as JSON leave userStats null, and the member is still
                // listed.
                try {
                    if (home.getStats() != null) {
                        userStats = new JSONObject(home.getStats());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A member counts as a driver when committed_driver is present and not empty.
                boolean isDriver = (home.getCommitted_driver() != null) && (!home.getCommitted_driver().equals(""));

                BrowseCommunityItem newItem = new BrowseCommunityItem(home.getTspic(), Utils.getUserNameInOrganisation(home),
                        Integer.parseInt(home.getUid()), userNeed, isDriver, userStats);

                allMembersTemp.add(newItem);
            }

            // The sorted list replaces fullMembersList only on success. On error the old contents
            // stay.
            BackgroundUtilsKotlin.INSTANCE.sortList(allMembersTemp, new NetworkController.SuggestionListServerCallback() {
                @Override
                public void onSuccessResponse(List<BrowseCommunityItem> list) {
                    List<BrowseCommunityItem> people = new ArrayList<>(list);

                    mapHelper.getFullMembersList().clear();
                    mapHelper.getFullMembersList().addAll(people);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
    }

    /**
     * Rebuilds every pin from peopleIDs, limited to homes in the selected organisation. The map
     * helper's pins are cleared first, and cluster() runs even when no homes match, so old pins
     * disappear. Each item is also indexed by uid for list and search taps.
     */
    final void setupPins() {

        if (selectedOrganisation != null) {
            mapHelper.clearMap();

            List<Home> allHomes = new ArrayList<>(UserHelper.getHomesInOrganisationFromList(selectedOrganisation.getId(), peopleIDs));

            if (!allHomes.equals(Collections.emptyList())) {

                for (Home home : allHomes) {
                    DMClusterItem item = new DMClusterItem(Utils.generateRandomPinMovement(home.getLat(), home.getLng()), Integer.parseInt(home.getUid()), home, 1);

                    mapHelper.getClusterManager().addItem(item);
                    mapHelper.getClusterItemsList().add(item);
                    mapHelper.getUserIdMarkers().put(item.getUid(), item);
                }
            }

            mapHelper.getClusterManager().cluster();
        } else {
            Logger.error("DiscoveryMap", "Cannot setupPins, selectedOrganisation object is NULL");
        }
    }


    private void setMapPadding(int bottomPadding, boolean isAnimation) {

        // The dp value is turned into pixels and rounded by adding 0.5 before truncating: 50 dp at
        // density 1.5 gives 75.5, which becomes 75 px. Side padding is fixed at 8 dp.
        int paddingInPixels = (int) (bottomPadding * getResources().getDisplayMetrics().density + 0.5f);
        // 8dp side padding for the map
        final int sidePaddingInPixels = (int) ((8 * getResources().getDisplayMetrics().density) + 0.5f);

        if (isAnimation) {
            // Shrinking the padding waits 100 ms and growing it waits 50 ms. The animation itself
            // runs 200 ms from the previous padding to the new one, and pins are reclustered once
            // it ends.
            long animationDelay = prevPadding > paddingInPixels ? ((long) 100) : ((long) 50);

            ValueAnimator valueAnimator = ValueAnimator.ofInt(prevPadding, paddingInPixels);
            valueAnimator.setDuration(200);
            valueAnimator.setStartDelay(animationDelay);
            valueAnimator.addUpdateListener(valueAnimator1 -> mMap.setPadding(sidePaddingInPixels, 0, sidePaddingInPixels, Integer.parseInt(valueAnimator1.getAnimatedValue().toString())));

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (mapHelper.getClusterManager() != null) {
                        mapHelper.getClusterManager().cluster();
                    }
                }
            });
            valueAnimator.start();
        } else {
            mMap.setPadding(sidePaddingInPixels, 0, sidePaddingInPixels, paddingInPixels);
            if (mapHelper.getClusterManager() != null) {
                mapHelper.getClusterManager().cluster();
            }
        }
        // prevPadding is stored at once, not when the animation ends, so a quick second call
        // animates from this call's target.
        prevPadding = paddingInPixels;
    }

    private void generateOrganisationPoly() {
        // A cached non-empty polyline is redrawn without a network call. With no cache or an empty
        // one, the route is fetched, but only if both markers exist.
        if (!prefs.contains("polyline")) {
            if (mapHelper.getHomeMarker() != null && mapHelper.getHomeMarker().getMarker() != null &&
                    mapHelper.getWorkMarker() != null && mapHelper.getWorkMarker().getMarker() != null) {
                String directionUrl = DirectionUtils.getDirectionsUrl(mapHelper.getHomeMarker().getMarker().getPosition(), mapHelper.getWorkMarker().getMarker().getPosition());
                fetchOrganisationRouteData(directionUrl);
            }
        } else {
            String polyline = prefs.getString("polyline", "");
            if (polyline != null && !polyline.equals("")) {
                drawSavedRoute(polyline, R.color.P2);
            } else {
                if (mapHelper.getHomeMarker() != null && mapHelper.getHomeMarker().getMarker() != null &&
                        mapHelper.getWorkMarker() != null && mapHelper.getWorkMarker().getMarker() != null) {
                    String directionUrl = DirectionUtils.getDirectionsUrl(mapHelper.getHomeMarker().getMarker().getPosition(), mapHelper.getWorkMarker().getMarker().getPosition());
                    fetchOrganisationRouteData(directionUrl);
                }
            }
        }
    }

    private void fetchOrganisationRouteData(String requestUrl) {
        // On success, and only if the fragment is still attached, the route is decoded and drawn
        // 14 wide in P2. Its bounds, encoded polyline, distance and duration are then saved to
        // prefs. Errors are ignored, so nothing is cached and the next setupMapContent fetches
        // again.
        NetworkController.getInstance().fetchOrganisationRouteData(requestUrl, new NetworkController.OrganisationRouteDataCallback() {
            @Override
            public void onSuccessResponse(OrganisationRouteData organisationRouteData) {
                if (getActivity() != null && DiscoveryMapV2.this.isAdded()) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    List<LatLng> latLngList = DirectionUtils.decodePoly(organisationRouteData.getPolyline());

                    polylineOptions.addAll(latLngList);
                    polylineOptions.width(14);
                    polylineOptions.color(ResourcesCompat.getColor(getResources(), R.color.P2, null));
                    Logger.debug("DiscoveryMap", "add polyline");

                    if (routeLine != null) {
                        routeLine.remove();
                    }
                    routeLine = mMap.addPolyline(polylineOptions);

                    // Each key is written with its own edit and apply.
                    prefs.edit().putString("northeast_lat", organisationRouteData.getNortheast_lat()).apply();
                    prefs.edit().putString("northeast_lng", organisationRouteData.getNortheast_lng()).apply();
                    prefs.edit().putString("southwest_lat", organisationRouteData.getSouthwest_lat()).apply();
                    prefs.edit().putString("southwest_lng", organisationRouteData.getSouthwest_lng()).apply();

                    prefs.edit().putString("polyline", organisationRouteData.getPolyline()).apply();
                    prefs.edit().putInt("distance", organisationRouteData.getDistance()).apply();
                    prefs.edit().putString("duration", organisationRouteData.getDuration()).apply();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    private void drawSavedRoute(String savedPolyline, int colorId) {
        // The cached route is drawn 18 wide in the given colour. A NullPointerException while
        // decoding or drawing is logged, and no new line is drawn.
        try {
            PolylineOptions polylineOptions = new PolylineOptions();

            List<LatLng> latLngList = DirectionUtils.decodePoly(savedPolyline);

            polylineOptions.addAll(latLngList);
            polylineOptions.width(18);
            polylineOptions.color(ResourcesCompat.getColor(getResources(), colorId, null));
            Logger.debug("add polyline");

            if (routeLine != null) {
                routeLine.remove();
            }
            routeLine = mMap.addPolyline(polylineOptions);

        } catch (NullPointerException e) {
            e.printStackTrace();
            Logger.error("Error: " + e.toString());
        }
    }

    private void sendMessage(String name, String to_id, Context context) {
        // The context must be non-null. Name and recipient id go to ConversationActivity as the
        // extras "name" and "to_id".
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("to_id", to_id);
        context.startActivity(intent);
    }

    final void openHomeWorkPanel(Marker clickedMarker) {
        //Calculate goingTo type
        String goingToType = "Group";
        if (selectedOrganisation.getType() != null && !selectedOrganisation.getType().equals("")) {
            goingToType = selectedOrganisation.getType();
        }

        Place selectedPlace;
        // Any marker not tagged "home" is treated as the work marker.
        if (clickedMarker.getTag() != null && clickedMarker.getTag().equals("home")) {
            selectedPlace = mapHelper.getHomeMarker().getPlace();
        } else {
            selectedPlace = mapHelper.getWorkMarker().getPlace();
        }

        if (isUserProfileExpanded) {
            userProfileBottomSheet.hide(true);
            isUserProfileExpanded = false;
        }

        if (isDirectionTimeExpanded) {
            directionTimeBottomSheet.hide();
        }

        if (isFiltersExpanded) {
            filtersBottomSheet.hide();
        }

        if (mapHelper.getSelectedClusterItem() != null) {
            mapHelper.resetSelectedClusterItem();
        }

        if (selectedPlace.getType().equals("Home")) {
            // isForCommunity gates the re-query, so a browse sheet showing search results is not
            // replaced by matching results.
            if (browseCommunityBottomSheet.isForCommunity() && goingTo != GOING_TO_HOME) {

                goingTo = GOING_TO_HOME;

                directionTimeValue.setText(Html.fromHtml(Utils.formatDirectionTimeText(getContext(), false, goingTo, when, startWork)));

                matchingHelper.getPeople(goingTo, when, startWork, flexibleResult);
            }
        } else if (selectedPlace.getType().equals(goingToType)) {
            if (browseCommunityBottomSheet.isForCommunity() && goingTo != GOING_TO_WORK) {

                goingTo = GOING_TO_WORK;

                directionTimeValue.setText(Html.fromHtml(Utils.formatDirectionTimeText(getContext(), false, goingTo, when, startWork)));

                matchingHelper.getPeople(goingTo, when, startWork, flexibleResult);
            }
        }

        mapHelper.selectHomeWorkPinDirection(goingTo);

        browseCommunityBottomSheet.collapse(true);
    }

    final void userMarkerClick(DMClusterItem clusterItem) {
        // Tapping the pin that is already selected does nothing, as the check compares references.
        if (mapHelper.getSelectedClusterItem() == clusterItem) {
            return;
        }
        // The camera moves first, which also resets the padding. The profile then opens, the
        // previous pin is deselected, and this item's icon state is recorded before its marker is
        // reloaded as the selected one.
        moveMapToUser(clusterItem.getPosition());
        populateUserProfile(clusterItem);

        mapHelper.resetSelectedClusterItem();
        mapHelper.setSelectedMarkerIcon(clusterItem.getIconState());

        mapHelper.setSelectedClusterItem(clusterItem);

        mapHelper.reloadMarker(clusterItem, 2);
    }

    private void populateUserProfile(DMClusterItem clusterItem) {
        // Every open overlay, the profile included, is closed and its flag cleared before the
        // profile opens for this home. The profile always ends up open with its flag set.
        Home home = clusterItem.getHome();

        if (isUserProfileExpanded) {
            isUserProfileExpanded = false;
            userProfileBottomSheet.hide(true);
        }
        if (isDirectionTimeExpanded) {
            isDirectionTimeExpanded = false;
            directionTimeBottomSheet.hide();
        }
        if (isFiltersExpanded) {
            isFiltersExpanded = false;
            filtersBottomSheet.hide();
        }
        if (isSearchExpanded) {
            isSearchExpanded = false;
            searchUsersBottomSheet.collapse();
        }

        isUserProfileExpanded = true;
        userProfileBottomSheet.expand(home, true, navigationActivity);
    }

    private void readBundle(Bundle bundle) {
        // USER_ID picks a user to show, and -1 means none. The user's own id opens the home panel,
        // and any other id selects that user's pin if one exists.
        if (bundle != null) {

            int userID = bundle.getInt("USER_ID", -1);
            User user = UserHelper.getUser();

            if (user != null && userID != -1) {
                //Check if id is mine or user with marked id exists
                if (user.getId().equals(String.valueOf(userID))) {
                    //Show my user panel
                    if (mapHelper.getHomeMarker() != null && mapHelper.getHomeMarker().getMarker() != null) {
                        openHomeWorkPanel(mapHelper.getHomeMarker().getMarker());
                    }
                } else {
                    // Look for the selected user to zoom and open his profile
                    DMClusterItem clusterItem = mapHelper.getUserIdMarkers().get(userID);
                    if (clusterItem != null) {
                        userMarkerClick(clusterItem);
                    }
                }
            }
            // Arguments are cleared so a later setupMapContent does not apply them again.
            // setArguments(null) reaches the override below, where readBundle does nothing for
            // null. Any exception, such as the one setArguments raises once the fragment's state
            // has been saved, is printed.
            try {
                Objects.requireNonNull(getArguments()).clear();
                setArguments(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        // When the fragment is already attached and visible, new arguments are applied at once.
        // Otherwise the next setupMapContent reads them.
        super.setArguments(args);
        if (isAdded() && isVisible()) {
            readBundle(args);
        }
    }

    public boolean isBottomSheetExpanded() {
        // The browse sheet is not counted, as it is always present behind the overlays.
        return isUserProfileExpanded || isDirectionTimeExpanded || isFiltersExpanded || isSearchExpanded;
    }

    public void hideBottomSheet() {
        // Only the profile branch clears its flag here. The other sheets clear theirs in their
        // hidden callbacks, which also bring the browse sheet back because the flag is still set.
        if (isUserProfileExpanded) {
            userProfileBottomSheet.hide(true);
            isUserProfileExpanded = false;
            browseCommunityBottomSheet.collapse(true);
        }
        if (isDirectionTimeExpanded) {
            directionTimeBottomSheet.hide();
        }
        if (isFiltersExpanded) {
            filtersBottomSheet.hide();
        }
        if (isSearchExpanded) {
            searchUsersBottomSheet.collapse();
        }
    }

    private void prepareTextViewForNumOfActiveFilters(int numOfFilters) {
        // With 0 filters, pins are drawn for the full member list, and the badge and the browse
        // sheet's clear-filters control are hidden. Otherwise the badge shows the count, in P2
        // while the filter sheet is expanded and N5 otherwise.
        if (numOfFilters == 0) {
            List<Integer> suggestionsIds = new ArrayList<>();
            for (BrowseCommunityItem item : mapHelper.getFullMembersList()) {
                suggestionsIds.add(item.getUid());
            }

            peopleIDs.clear();
            peopleIDs.addAll(suggestionsIds);

            setupPins();

            filtersNumber.setText("");
            filtersNumber.setVisibility(View.GONE);
            filtersNumber.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.N5));
            browseCommunityBottomSheet.setClearFiltersVisibility(View.GONE);
        } else {
            filtersNumber.setText(String.valueOf(numOfFilters));
            filtersNumber.setVisibility(View.VISIBLE);

            if (filtersBottomSheet.isExpanded()) {
                filtersNumber.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.P2));
            } else {
                filtersNumber.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.N5));
            }

            browseCommunityBottomSheet.setClearFiltersVisibility(View.VISIBLE);
        }
    }

    private void setDirectionTimeText(int lState, int gTo, int w, String sWork) {

        Context context = getContext();
        if (context != null) {

            lastState = lState;
            goingTo = gTo;
            when = w;
            startWork = sWork;
            flexibleResult = 5;

            directionTimeValue.setText(Html.fromHtml(Utils.formatDirectionTimeText(context, false, goingTo, when, startWork)));

            if (browseCommunityBottomSheet.isForCommunity()) {
                matchingHelper.getPeople(goingTo, when, startWork, flexibleResult);
            }
        }

    }

    public void setMarginsForBottomSheets(int bottomViewHeight) {

        bottomNavViewHeight = bottomViewHeight;

        if (browseCommunityBottomSheet != null && directionTimeBottomSheet != null && filtersBottomSheet != null && userProfileBottomSheet != null && searchUsersBottomSheet != null) {
            ConstraintLayout.LayoutParams browseCommunityParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            browseCommunityParams.bottomToBottom = R.id.dm_parent;
            browseCommunityParams.endToEnd = R.id.dm_parent;
            browseCommunityParams.startToEnd = R.id.dm_parent;
            browseCommunityParams.setMargins(0, (int) Utils.ConvertDpToPixels(16, getContext()), 0, (bottomViewHeight - (((int) Utils.ConvertDpToPixels(5, getContext())))));
            browseCommunityBottomSheet.setLayoutParams(browseCommunityParams);

            ConstraintLayout.LayoutParams userProfileBottomSheetParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            userProfileBottomSheetParams.bottomToBottom = R.id.dm_parent;
            userProfileBottomSheetParams.endToEnd = R.id.dm_parent;
            userProfileBottomSheetParams.startToEnd = R.id.dm_parent;
            userProfileBottomSheetParams.setMargins(0, 0, 0, (bottomViewHeight - (((int) Utils.ConvertDpToPixels(5, getContext())))));
            userProfileBottomSheet.setLayoutParams(userProfileBottomSheetParams);

            ConstraintLayout.LayoutParams resetMapLayoutParams = new ConstraintLayout.LayoutParams((int) Utils.ConvertDpToPixels(50, getContext()),
                    (int) Utils.ConvertDpToPixels(50, getContext()));
            resetMapLayoutParams.bottomToBottom = R.id.dm_map_holder;
            resetMapLayoutParams.endToEnd = R.id.dm_map_holder;
            resetMapLayoutParams.setMargins(0, 0, (int) Utils.ConvertDpToPixels(16, getContext()), (bottomNavViewHeight + browseCommunityHeaderHeight + (24)));
            resetMapButton.setLayoutParams(resetMapLayoutParams);

            ConstraintLayout.LayoutParams searchUsersParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            searchUsersParams.bottomToBottom = R.id.dm_parent;
            searchUsersParams.endToEnd = R.id.dm_parent;
            searchUsersParams.startToEnd = R.id.dm_parent;
            searchUsersParams.setMargins(0, (int) Utils.ConvertDpToPixels(16, getContext()), 0, (bottomViewHeight - (((int) Utils.ConvertDpToPixels(5, getContext())))));
            searchUsersBottomSheet.setLayoutParams(searchUsersParams);

            // The introduction view's visibility is read before its layout params are replaced and
            // set back afterwards.
            int introductionVisibility = introductionView.getVisibility();

            ConstraintLayout.LayoutParams introductionViewParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            introductionViewParams.bottomToBottom = R.id.dm_parent;
            introductionViewParams.endToEnd = R.id.dm_parent;
            introductionViewParams.startToEnd = R.id.dm_parent;
            introductionViewParams.setMargins(0, 0, 0, (bottomViewHeight - (((int) Utils.ConvertDpToPixels(5, getContext())))));
            introductionView.setLayoutParams(introductionViewParams);

            introductionView.setVisibility(introductionVisibility);
        }
    }

    /**
     * Callback shape with the four values in the order setDirectionTimeText takes them: last
     * state, direction, time and start of work.
     */
    public interface DirectionTimeCallback {
        void onDirectionTimePrepared(int lastStateValue, int goingToValue, int whenValue, String startWorkValue);
    }

}
