/*
 * Shows the user's communities in three sections (created, joined and pending), built from the
 * organisations cached in UserHelper, and lets the user join a community, change the default one
 * or open one. setupOrganisations rebuilds every section from that cached data. It runs once from
 * initUI, again after a swipe refresh fetches user data through NetworkController, and again when
 * a screen started for a result returns RESULT_OK. The floating button opens a join/create dialog
 * whose callback leads to the community search screen. The change-default button opens
 * SelectorActivity.
 */
package com.dralevia.faxi.account.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.community.groupAccount.GroupAccountActivity;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.findCommunity.FindCommunityActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Organisation_NA;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.navigation.SelectorActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoListHeading;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CommunityActivity extends LokaliseActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult rebuilds the sections when
     * any of them comes back with RESULT_OK.
     */
    private static final int CHANGE_COMMUNITY_REQUEST = 1;
    private static final int JOIN_COMMUNITY_REQUEST = 2;
    private static final int CREATE_COMMUNITY_REQUEST = 3;

    /**
     * Created on the first tap and then kept, so later taps show the same dialog with the same
     * callback.
     */
    private JoinCreateCommunityDialog joinCreateCommunityDialog;
    private KintoListHeading createdCommunityLabel, joinedCommunityLabel, pendingCommunityLabel;
    private RecyclerView createdCommunityList, joinedCommunityList, pendingCommunityList;
    private KintoButtonSecondary changeDefaultButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_community);

        // initUI looks views up in the layout just set, so it must run after setContentView; it
        // also fills the sections for the first time.
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a launched screen reports this screen again.
        FirebaseScreenHit.trackCommunityActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sections are rebuilt only on success; a cancelled or failed result leaves the current
        // sections as they are.
        if ((requestCode == CHANGE_COMMUNITY_REQUEST || requestCode == CREATE_COMMUNITY_REQUEST
                || requestCode == JOIN_COMMUNITY_REQUEST)
                && resultCode == RESULT_OK) {
            setupOrganisations();
        }
    }

    private void initUI() {
        FloatingActionButton newCommunity = findViewById(R.id.com_new_community);
        newCommunity.setOnClickListener(new TrackedViewOnClickListener(v -> showJoinCreateCommunityDialog()));

        swipeRefreshLayout = findViewById(R.id.com_swipe_refresh);
        // Pull-to-refresh calls refreshOrganisation, whose callbacks stop the spinner on both
        // success and error.
        swipeRefreshLayout.setOnRefreshListener(this::refreshOrganisation);

        changeDefaultButton = findViewById(R.id.com_change_default);
        changeDefaultButton.setOnClickListener(new TrackedViewOnClickListener(v -> changeDefaultGroup()));
        createdCommunityList = findViewById(R.id.com_my_created_community_list);
        joinedCommunityList = findViewById(R.id.com_joined_community_list);
        pendingCommunityList = findViewById(R.id.com_pending_community_list);
        createdCommunityLabel = findViewById(R.id.com_my_created_community_label);
        joinedCommunityLabel = findViewById(R.id.com_joined_community_label);
        pendingCommunityLabel = findViewById(R.id.com_pending_community_label);
        // All the view fields above must be assigned before this call, because setupOrganisations
        // sets their visibility and adapters.
        setupOrganisations();
    }

    /**
     * Requests user data for the selected organisation, then rebuilds the sections from UserHelper
     * only if the request succeeds.
     */
    private void refreshOrganisation() {
        Organisation selectedOrganisation = UserHelper.getSelectedOrganisation();
        // When no organisation is selected, 0 is sent as the organisation id.
        int oid = selectedOrganisation != null ? selectedOrganisation.getId() : 0;
        NetworkController.getInstance().getUserData(oid, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity entity) {
                swipeRefreshLayout.setRefreshing(false);
                setupOrganisations();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error only the spinner stops, and the sections keep their previous content.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Rebuilds all three sections from scratch on each call. Example: organisations X (right
     * profile "A", has a "Home" place), Y (profile "A", no "Home") and Z (any other profile) give
     * created = X, Y and joined = X, Z; two joined entries make the change-default button visible.
     */
    private void setupOrganisations() {
        List<CommunityItem> joinedCommunitiesList = new ArrayList<>();
        List<CommunityItem> createdCommunitiesList = new ArrayList<>();
        List<CommunityItem> pendingCommunitiesList = new ArrayList<>();
        // The loops iterate new ArrayList copies of the helper's lists rather than the helper's
        // own collections.
        List<Organisation> organisations = new ArrayList<>(UserHelper.getOrganisations());
        List<Organisation_NA> organisations_na = new ArrayList<>(UserHelper.getOrganisations_NA());
        for (Organisation organisation : organisations) {
            CommunityItem item = new CommunityItem(organisation.getName(), organisation.getId());
            // An organisation whose right profile is "A" always goes to the created list. It also
            // goes to the joined list, but only when it has a place named "Home". Every other
            // organisation goes only to the joined list.
            if (organisation.getRightprofile() != null && organisation.getRightprofile().equals("A")) {
                createdCommunitiesList.add(item);
                if (UserHelper.getPlaceInOrganisation("Home", organisation.getId()) != null) {
                    // A separate item is built for the joined list, so marking it selected leaves
                    // the created list's item unmarked.
                    CommunityItem secondItem = new CommunityItem(organisation.getName(), organisation.getId());
                    joinedCommunitiesList.add(secondItem);
                    // requireNonNull throws a NullPointerException when no organisation is
                    // selected; otherwise the entry whose id matches the selected organisation is
                    // marked.
                    if (organisation.getId() == Objects.requireNonNull(UserHelper.getSelectedOrganisation()).getId()) {
                        secondItem.setSelected(true);
                    }
                }
            } else {
                CommunityItem secondItem = new CommunityItem(organisation.getName(), organisation.getId());
                joinedCommunitiesList.add(secondItem);
                if (organisation.getId() == Objects.requireNonNull(UserHelper.getSelectedOrganisation()).getId()) {
                    secondItem.setSelected(true);
                }
            }
        }

        // Changing the default needs at least two joined communities, so the button is hidden for
        // zero or one.
        if (joinedCommunitiesList.size() < 2) {
            changeDefaultButton.setVisibility(View.GONE);
        } else {
            changeDefaultButton.setVisibility(View.VISIBLE);
        }

        for (Organisation_NA organisation : organisations_na) {
            // Pending entries come from the Organisation_NA list and use the three-argument
            // constructor with true.
            CommunityItem item = new CommunityItem(organisation.getName(), organisation.getId(), true);
            pendingCommunitiesList.add(item);
        }

        // One divider is built on each call but is added only to a list that has no decoration
        // yet, so repeated rebuilds do not stack dividers.
        RecyclerView.ItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        ((DividerItemDecoration)divider).setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_grey));

        // An empty section hides both its heading and its list; a non-empty one shows both again,
        // which matters when a rebuild changes the counts.
        if (createdCommunitiesList.size() == 0) {
            createdCommunityList.setVisibility(View.GONE);
            createdCommunityLabel.setVisibility(View.GONE);
        } else {
            createdCommunityLabel.setVisibility(View.VISIBLE);
            createdCommunityList.setVisibility(View.VISIBLE);
            if (createdCommunityList.getItemDecorationCount() == 0) createdCommunityList.addItemDecoration(divider);
            // A new layout manager and a new adapter replace the previous ones on each rebuild.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            createdCommunityList.setLayoutManager(mLayoutManager);
            // Tapping a created community opens GroupAccountActivity for its id.
            CommunityRecyclerAdapter createdCommunityListAdapter = new CommunityRecyclerAdapter(
                    this,
                    createdCommunitiesList,
                    model -> editCommunity(model.getId()));
            createdCommunityList.setAdapter(createdCommunityListAdapter);
        }

        if (joinedCommunitiesList.size() == 0) {
            joinedCommunityList.setVisibility(View.GONE);
            joinedCommunityLabel.setVisibility(View.GONE);
        } else {
            joinedCommunityLabel.setVisibility(View.VISIBLE);
            joinedCommunityList.setVisibility(View.VISIBLE);
            if (joinedCommunityList.getItemDecorationCount() == 0) joinedCommunityList.addItemDecoration(divider);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            joinedCommunityList.setLayoutManager(mLayoutManager);
            // Tapping a joined community opens CommunityDetailsActivity instead.
            CommunityRecyclerAdapter joinedCommunityListAdapter = new CommunityRecyclerAdapter(
                    this,
                    joinedCommunitiesList,
                    model -> editCommunityDetails(model.getId()));
            joinedCommunityList.setAdapter(joinedCommunityListAdapter);
        }

        if (pendingCommunitiesList.size() == 0) {
            pendingCommunityList.setVisibility(View.GONE);
            pendingCommunityLabel.setVisibility(View.GONE);
        } else {
            pendingCommunityLabel.setVisibility(View.VISIBLE);
            pendingCommunityList.setVisibility(View.VISIBLE);
            if (pendingCommunityList.getItemDecorationCount() == 0) pendingCommunityList.addItemDecoration(divider);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            pendingCommunityList.setLayoutManager(mLayoutManager);
            CommunityRecyclerAdapter pendingListAdapter = new CommunityRecyclerAdapter(
                    this,
                    pendingCommunitiesList,
                    model -> {

                    });
            pendingCommunityList.setAdapter(pendingListAdapter);
        }
    }

    private void changeDefaultGroup() {
        Intent intent = new Intent(this, SelectorActivity.class);
        // Started for a result so that a successful default change triggers a rebuild in
        // onActivityResult.
        startActivityForResult(intent, CHANGE_COMMUNITY_REQUEST);
    }

    private void showJoinCreateCommunityDialog() {
        if (getSupportFragmentManager().findFragmentByTag("COMMUNITYJOINCREATECOMMUNITYDIALOG_TAG") != null) {
            //if the fragment exists, do nothing
        } else {
            if (joinCreateCommunityDialog == null) {
                joinCreateCommunityDialog = new JoinCreateCommunityDialog(this);
                joinCreateCommunityDialog.setCancelable(false);
                // The callback dismisses the dialog first, then opens the community search screen.
                joinCreateCommunityDialog.setDialogInterface(() -> {
                    joinCreateCommunityDialog.dismiss();
                    joinCommunity();
                });

            }
            joinCreateCommunityDialog.show();
        }
    }

    private void joinCommunity() {
        Intent intent = new Intent(this, FindCommunityActivity.class);
        // JOIN_COMMUNITY_REQUEST lets a successful join rebuild the sections when the search
        // screen returns.
        startActivityForResult(intent, JOIN_COMMUNITY_REQUEST);
    }

    private void editCommunity(int oid) {
        Intent activity = new Intent(this, GroupAccountActivity.class);
        // Both edit screens receive the organisation id under the "OID" extra. They are started
        // without a request code, so closing them does not rebuild the sections; only a later
        // swipe refresh or another result does.
        activity.putExtra("OID", oid);
        startActivity(activity);
    }

    private void editCommunityDetails(int oid) {
        Intent activity = new Intent(this, CommunityDetailsActivity.class);
        activity.putExtra("OID", oid);
        startActivity(activity);
    }
}
