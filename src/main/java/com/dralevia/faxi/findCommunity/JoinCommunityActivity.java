/*
 * Lists the organisations that match the domain of the user's email, lets the user pick one, and
 * then opens a working-hours screen or a search screen. onCreate sets up the list, labels and
 * buttons, takes the email, password and domain from the logged-in user or the launching intent,
 * and starts the first fetch. getOrganisations fills organisationList and organisationsMap, which
 * the adapter also reads. updateUI then picks the labels and the next button to show from the list
 * size. A RESULT_OK from either child screen is passed back to the caller and closes this screen,
 * while back or home returns RESULT_CANCELED.
 */
package com.dralevia.faxi.findCommunity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.WorkingHoursActivity;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.responses.OrganisationResponse;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.EndlessRecyclerViewScrollListener;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JoinCommunityActivity extends LokaliseActivity {

    /**
     * Organisations fetched so far, in the order the server sent them. The adapter holds this same
     * instance, so it is cleared and appended in place and never replaced.
     */
    private List<Organisation> organisationList = new ArrayList<>();
    /**
     * Membership state per organisation id, also shared with the adapter: 2 when
     * UserHelper.organisationExists, 1 when organisation_NAExists, otherwise 0.
     */
    private HashMap<Integer, Integer> organisationsMap = new HashMap<>();
    private CommunityRecyclerAdapter adapter;
    String email = "";
    String password = "";
    String domain = "";
    private TextView infoLabel;
    private TextView noResultsLabel;
    private TextView welcomeLabel;
    private TextView verifyLabel;
    private KintoButtonPrimary nextButton;

    /**
     * Lets only one organisation request run at a time. Both the success and the error callback
     * reset it, so a request that never returns blocks all later loads.
     */
    private boolean getting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_community);

        RecyclerView recyclerView = findViewById(R.id.jc_group_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        infoLabel = findViewById(R.id.jc_found_info);
        welcomeLabel = findViewById(R.id.jc_welcome);
        verifyLabel = findViewById(R.id.jc_verify);
        noResultsLabel = findViewById(R.id.jc_no_results);

        TextView searchCommunityTextView = findViewById(R.id.jc_search_community_text);
        searchCommunityTextView.setPaintFlags(searchCommunityTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        nextButton = findViewById(R.id.jc_next);
        // The next button is visible only when exactly one organisation is listed (see updateUI),
        // so get(0) is that single result.
        nextButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
            joinGroupClicked(organisationList.get(0));
        }));

        LinearLayout searchLayout = findViewById(R.id.jc_search_layout);

        // Opens the search screen with request code 758. Its RESULT_OK also ends this screen in
        // onActivityResult.
        searchLayout.setOnClickListener(new TrackedViewOnClickListener(v -> {
            FirebaseEvents.trackMatchOpenSearch();
            Intent intent = new Intent(this, FindCommunityActivity.class);
            intent.putExtra("EXTRA_PWD", password);
            startActivityForResult(intent, 758);
        }));

        // The adapter gets the same list and map instances and calls joinGroupClicked when a row
        // is tapped.
        adapter = new CommunityRecyclerAdapter(this, organisationList, organisationsMap, false, this::joinGroupClicked);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);

        // Scrolling near the end asks for the next page. The current list size is used as the
        // offset, and the call is dropped while a fetch is still running.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager, true) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView) {
                getOrganisations(domain, true);
            }
        });

        // With a logged-in user, the email comes from UserHelper and only the password comes from
        // the "PWD" extra. Without a user, both come from the "EMAIL" and "PWD" extras.
        if (UserHelper.getUser() != null) {
            email = UserHelper.getUser().getEmail();
            if (getIntent() != null) {
                password = getIntent().getStringExtra("PWD");
            }
            if (email != null && !email.equals("")) {
                // If the email has no '@', indexOf returns -1 and the whole email becomes the
                // domain.
                domain = email.substring(email.indexOf("@") + 1);
                getOrganisations(domain, false);
            } else {
                // With no email there is nothing to search for, so updateUI runs on the empty list
                // and shows only the no-results label.
                updateUI();
            }
        } else {
            if (getIntent() != null) {
                email = getIntent().getStringExtra("EMAIL");
                password = getIntent().getStringExtra("PWD");
                domain = email == null ? "" : email.substring(email.indexOf("@") + 1);
            }
            // The domain is checked first. When email is null the domain is empty, so email.equals
            // is never reached with null. If neither check passes, no fetch and no updateUI
            // happen.
            if (!domain.equals("") && !email.equals("")) {
                getOrganisations(domain, false);
            }
        }

        FirebaseEvents.trackMatchOpened();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackJoinCommunityActivity(this);
    }

    /**
     * Opens WorkingHoursActivity with request code 757 only for an organisation the user neither
     * belongs to nor has in the NA list. Otherwise it shows the already-member error dialog. The
     * id is sent as a String extra.
     */
    public void joinGroupClicked(Organisation organisation) {
        FirebaseEvents.trackMatchSelectGroup();
        if (!UserHelper.organisationExists(organisation.getId()) && !UserHelper.organisation_NAExists(organisation.getId())) {
            Intent intent = new Intent(this, WorkingHoursActivity.class);
            intent.putExtra("EXTRA_ORG_ID", "" + organisation.getId());
            intent.putExtra("EXTRA_PWD", password);
            intent.putExtra("showContinueButton", true);
            intent.putExtra("showContinueButton", true);
            intent.putExtra("hideRegistration", true);
            startActivityForResult(intent, 757);
        } else {
            MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.joinGroup_already_member));
        }
    }

    /**
     * Both request codes are handled the same way: RESULT_OK is passed on with the original intent
     * and this screen closes. Any other result leaves the user here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 757) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, getIntent());
                finish();
            }
        } else if (requestCode == 758) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The toolbar home button acts like back and reports RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * Chooses the visible views from the list size. An empty list shows only the no-results label,
     * and more than one result shows only the info label. Exactly one result shows the welcome and
     * verify labels, plus the next button unless the user already belongs to that organisation or
     * has it in the NA list.
     */
    private void updateUI() {
        if (organisationList.size() > 0) {
            noResultsLabel.setVisibility(View.GONE);
            if (organisationList.size() > 1) {
                infoLabel.setVisibility(View.VISIBLE);
                welcomeLabel.setVisibility(View.GONE);
                verifyLabel.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            } else {
                infoLabel.setVisibility(View.GONE);
                // For a group named "Acme", {GNAME} becomes "<b>Acme</b>" before the string is
                // parsed as HTML, so the name is shown in bold.
                Spanned htmlString = Utils.fromHtml(getString(R.string.join_community_welcome).replace("{GNAME}", "<b>" + organisationList.get(0).getName() + "</b>"));
                welcomeLabel.setText(htmlString);
                welcomeLabel.setVisibility(View.VISIBLE);
                verifyLabel.setVisibility(View.VISIBLE);

                if (UserHelper.organisationExists(organisationList.get(0).getId())) {
                    nextButton.setVisibility(View.GONE);
                } else if (UserHelper.organisation_NAExists(organisationList.get(0).getId())) {
                    nextButton.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            infoLabel.setVisibility(View.GONE);
            welcomeLabel.setVisibility(View.GONE);
            verifyLabel.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            noResultsLabel.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Builds the request from the server base, app=A and the domain. When appending, the offset is
     * the current list size, e.g. 20 loaded rows give "&offset=20". A fresh load empties the list
     * and map first.
     */
    private void getOrganisations(String domain, boolean append) {
        if (!getting) {
            getting = true;
            String url = StaticConstants.getServer(this) + "/api/organisation?app=A&domain=" + domain;
            if (append) {
                url = url + "&offset=" + organisationList.size();
            } else {
                // Clearing before the request empties the visible list while the new results load.
                // Without the adapter refresh, the RecyclerView would still show the old rows.
                organisationList.clear();
                organisationsMap.clear();
                adapter.notifyDataSetChanged();
            }
            NetworkController.getInstance().getOrganisations(url, new NetworkController.EntityServerCallback() {
                @Override
                public void onSuccessResponse(Entity response) {
                    OrganisationResponse result = (OrganisationResponse) response;
                    List<Organisation> l = result.getOrganisations();
                    // An empty page adds nothing and leaves the offset unchanged, so the next
                    // scroll asks for the same offset again.
                    if (l.size() > 0) {
                        organisationList.addAll(l);
                        for (Organisation o : l) {
                            // Membership is decided in this order, so an organisation found in
                            // both UserHelper checks is stored as 2.
                            if (UserHelper.organisationExists(o.getId())) {
                                organisationsMap.put(o.getId(), 2);
                            } else if (UserHelper.organisation_NAExists(o.getId())) {
                                organisationsMap.put(o.getId(), 1);
                            } else {
                                organisationsMap.put(o.getId(), 0);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    getting = false;
                    updateUI();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On error the rows already loaded are kept, and updateUI redraws the labels
                    // for them.
                    getting = false;
                    updateUI();
                }
            });


        }
    }
}
