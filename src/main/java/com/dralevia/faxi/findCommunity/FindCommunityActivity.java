/*
 * Lets the user search the server's organisations and join one. The search text, one search-type
 * choice and one type filter build the query URL in doSearch. Results are appended to
 * organisationList and organisationsMap, which the adapter shares, and scrolling fetches further
 * pages by offset. Picking a result either opens WorkingHoursActivity, when a password extra was
 * given, or goes through getGroupDescription, joinUserGroup, createPlace, registered and
 * getUserData in that order. A fastcode or organisation id extra starts that path, or preloads one
 * row, on creation, and a RESULT_OK from any follow-up screen is passed back to the caller before
 * the screen finishes.
 */
package com.dralevia.faxi.findCommunity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.WorkingHoursActivity;
import com.dralevia.faxi.dialogs.FindCommunityFilterDialog;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.fcm.DeviceRegistration;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Place;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.net.responses.OrganisationResponse;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.EndlessRecyclerViewScrollListener;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the filter dialog's callbacks. Each callback sets one flag of its group true and the
 * other two false, then usually reruns the search from offset zero.
 */
public class FindCommunityActivity extends LokaliseActivity implements FindCommunityFilterDialog.OnActionListener {

    private static final String TAG = "FindCommunityActivity";

    /**
     * Guards doSearch against overlapping requests. It is set true before a search request and
     * reset in both callbacks, so scroll or submit events that arrive while a page is loading are
     * dropped rather than queued.
     */
    private boolean getting = false;

    /**
     * Created in startProgressDialog. stopProgressDialog does nothing until a dialog exists and is
     * showing, so calling it before any start has no effect.
     */
    private ProgressDialog progressDialog;
    /**
     * Bound to the looper of the thread that called startProgressDialog; show and dismiss are both
     * posted to it.
     */
    private Handler guiThread;

    private KintoSearch searchView;
    private RecyclerView groupList;
    private CommunityRecyclerAdapter adapter;
    /**
     * Search-type flags. The dialog callbacks keep exactly one of them true, and doSearch tests
     * them in the order name, postcode, domain.
     */
    private boolean searchByName = true;
    private boolean searchByPostcode = false;
    private boolean searchByDomain = false;
    /**
     * Type filters. filterAll adds no type parameter to the URL; school and work map to the server
     * types School and Group.
     */
    private boolean filterAll = true;
    private boolean filterSchool = false;
    private boolean filterWork = false;

    /**
     * The adapter receives this list and the map below by reference. They must therefore be
     * changed in place (clear, add, addAll) and never reassigned, and each change must be followed
     * by notifyDataSetChanged.
     */
    private List<Organisation> organisationList = new ArrayList<>();
    /**
     * Keyed by organisation id. The value is 2 when UserHelper.organisationExists is true for the
     * id, 1 when only organisation_NAExists is true, and 0 otherwise. The same rule is applied in
     * doSearch and getOrganisationById.
     */
    private HashMap<Integer, Integer> organisationsMap = new HashMap<>();
    private TextView noResultTitle;
    private TextView noResultText;
    /**
     * Request codes for the two follow-up screens. onActivityResult treats both the same way.
     */
    public static final int PLAN_ACTIVITY_REQUEST = 757;
    public static final int ESSENTIALS_ACTIVITY_REQUEST = 758;
    /**
     * Taken from EXTRA_PWD in onCreate and null when that extra is absent. joinGroupClicked checks
     * for both null and empty.
     */
    private String password = "";
    /**
     * Holds the status field of the join response. registered() reads it afterwards to pick the
     * dialog message.
     */
    private String status = "";
    /**
     * Set by joinUserGroup from the selected organisation's place. If no place is found they keep
     * their previous values, which start empty, and createPlace still sends them.
     */
    private String lat = "";
    private String lng = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_community);

        Intent intent = getIntent();

        password = intent.getStringExtra("EXTRA_PWD");
        String fastcode = intent.getStringExtra("FASTCODE");
        String organisationExtraId = intent.getStringExtra("EXTRA_ORG_ID");

        searchView = findViewById(R.id.fc_search_text);
        groupList = findViewById(R.id.fc_group_list);
        // The same manager is given to the endless scroll listener, so both must refer to this one
        // instance.
        LinearLayoutManager llm = new LinearLayoutManager(this);

        groupList.setLayoutManager(llm);

        TextView contacText = findViewById(R.id.fc_contact_us);
        contacText.setText(getText(R.string.find_community_contact));

        KintoButtonSecondary filters = findViewById(R.id.fc_filters);
        filters.setOnClickListener(new TrackedViewOnClickListener(v -> {

            FirebaseEvents.trackSearchFilterOpened();

            // The first constructor argument 0 opens the filter chooser. The current filter goes
            // in as index 0 (all), 1 (school) or 2 (work), and -1 fills the unused search-type
            // slot.
            if (filterAll)
                new FindCommunityFilterDialog(this, 0, 0, -1);
            else if (filterSchool)
                new FindCommunityFilterDialog(this, 0, 1, -1);
            else if (filterWork)
                new FindCommunityFilterDialog(this, 0, 2, -1);

        }));

        KintoButtonSecondary type = findViewById(R.id.fc_type);
        type.setOnClickListener(new TrackedViewOnClickListener(v -> {

            FirebaseEvents.trackSearchTypeOpened();

            // The first argument 1 opens the search-type chooser. The current type goes in the
            // last slot as 0 (name), 1 (postcode) or 2 (domain), with -1 in the filter slot.
            if (searchByName)
                new FindCommunityFilterDialog(this, 1, -1, 0);
            else if (searchByPostcode)
                new FindCommunityFilterDialog(this, 1, -1, 1);
            else if (searchByDomain)
                new FindCommunityFilterDialog(this, 1, -1, 2);

        }));

        searchView.setOnQueryTextListener(new KintoSearch.OnQueryTextListener() {

            @Override
            public void onQueryTextChange(String query) {
            }


            @Override
            public void onQueryTextSubmit(String query) {
                // At least three characters are required. Submitting "ab" shows the toast, while
                // "abc" starts a fresh search that replaces the list.
                if (query.length() > 2)
                    doSearch(false);
                else
                    Toast.makeText(FindCommunityActivity.this, getString(R.string.find_community_too_short), Toast.LENGTH_LONG).show();
            }
        });

        // Join taps on a row are routed to joinGroupClicked with that row's organisation.
        adapter = new CommunityRecyclerAdapter(this, organisationList, organisationsMap, false, this::joinGroupClicked);

        DividerItemDecoration divider = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider));
        groupList.addItemDecoration(divider);

        groupList.setAdapter(adapter);

        // onLoadMore ignores the page and count it receives. doSearch(true) uses the current list
        // size as the offset, so after 20 loaded rows the next request carries &offset=20.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(llm, true) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                doSearch(true);
            }

        };
        groupList.addOnScrollListener(scrollListener);

        noResultTitle = findViewById(R.id.fc_no_results_title);
        noResultText = findViewById(R.id.fc_no_results_text);

        // Lets the caller open the screen already showing the empty-result state before any search
        // has run.
        if (getIntent().getBooleanExtra("NO_RESULTS", false)) {
            noResultTitle.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.GONE);
        }

        LinearLayout contactLayout = findViewById(R.id.fc_contact_layout);
        contactLayout.setOnClickListener(new TrackedViewOnClickListener(v -> {
            FirebaseEvents.trackContactUsOpened();

            Intent emailIntent = new Intent(Intent.ACTION_SEND)
                    .setType("message/rfc822")
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{"help@support.example"})
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.find_community_contact_mail_subject));

            startActivity(Intent.createChooser(emailIntent, "Can't find a community to join..."));
        }));

        FirebaseEvents.trackSearchOpened();

        // A fastcode takes priority over an organisation id. Each extra counts as missing when it
        // is null or empty.
        if (fastcode != null && !fastcode.equals("")) {

            getOrganisationByFastcode(fastcode);

        } else if (organisationExtraId != null && !organisationExtraId.equals("")) {

            getOrganisationById(organisationExtraId);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Recorded on every resume, not only on the first creation.
        FirebaseScreenHit.trackFindCommunityActivity(this);

    }

    public void joinGroupClicked(Organisation item) {

        FirebaseEvents.trackSearchSelectGroup();

        // A group already present in either UserHelper store produces an error dialog. If a
        // password was passed in, the organisation id goes to WorkingHoursActivity as a string.
        // Otherwise the group description is fetched and the join path starts.
        if (UserHelper.organisationExists(item.getId()) || UserHelper.organisation_NAExists(item.getId())) {
            MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.joinGroup_already_member));
        } else if (password != null && !password.equals("")) {
            Intent intent = new Intent(this, WorkingHoursActivity.class);
            intent.putExtra("EXTRA_ORG_ID", "" + item.getId());
            intent.putExtra("EXTRA_PWD", password);
            intent.putExtra("showContinueButton", true);
            intent.putExtra("hideRegistration", true);
            startActivityForResult(intent, PLAN_ACTIVITY_REQUEST);
        } else {
            getGroupDescription(item);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both follow-up screens hand RESULT_OK back with this screen's own launch intent and
        // close it. Any other result leaves the search screen open.
        if (requestCode == PLAN_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = this.getIntent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if (requestCode == ESSENTIALS_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = this.getIntent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button behaves like back and reports RESULT_CANCELED to the caller.
        if (item.getItemId() == android.R.id.home) {

            Intent intent = this.getIntent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        Intent intent = this.getIntent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void updateUI() {

        // Switches between the list and the two empty-state texts according to whether any
        // organisation is loaded.
        if (organisationList.size() > 0) {
            noResultTitle.setVisibility(View.GONE);
            noResultText.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
        } else {
            noResultTitle.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.GONE);
        }
    }

    private void doSearch(boolean more) {

        if (!getting) {

            FirebaseEvents.trackSearchingGroups();

            getting = true;

            Utils.hideKeyboard(this, searchView);

            // Example: a name search for "abc" with the school filter gives server +
            // "/api/organisation?app=A&search=abc&type=School". Uri.encode escapes spaces and
            // reserved characters in the query.
            String searchURL = StaticConstants.getServer(this) + "/api/organisation?app=A";
            String query = searchView.getQuery();

            if (!query.equals("")) {

                if (searchByName)
                    searchURL += "&search=" + Uri.encode(query);
                else if (searchByPostcode)
                    searchURL += "&postcode=" + Uri.encode(query);
                else if (searchByDomain)
                    searchURL += "&domain=" + Uri.encode(query);
            }

            // The type parameter is added only when the query is non-empty. An empty query
            // therefore sends just app=A, plus the offset when paging.
            if (!query.equals("")) {

                if (filterSchool)
                    searchURL += "&type=School";
                else if (filterWork)
                    searchURL += "&type=Group";
            }

            // A fresh search clears the list and the map and notifies the adapter before the
            // request goes out, so old rows disappear immediately, not when the response arrives.
            if (more)
                searchURL += "&offset=" + organisationList.size();
            else {
                organisationList.clear();
                organisationsMap.clear();
                adapter.notifyDataSetChanged();
            }

            NetworkController.getInstance()
                    .getOrganisations(searchURL, new NetworkController.EntityServerCallback() {
                        @Override
                        public void onSuccessResponse(Entity response) {

                            OrganisationResponse organisationResponse = (OrganisationResponse) response;

                            List<Organisation> groups = organisationResponse.getOrganisations();

                            // New organisations are appended in server order after any rows
                            // already loaded, and each one also gets an entry in the map.
                            organisationList.addAll(groups);
                            for (Organisation item : groups) {

                                if (UserHelper.organisationExists(item.getId()))
                                    organisationsMap.put(item.getId(), 2);
                                else if (UserHelper.organisation_NAExists(item.getId()))
                                    organisationsMap.put(item.getId(), 1);
                                else
                                    organisationsMap.put(item.getId(), 0);
                            }

                            adapter.notifyDataSetChanged();

                            updateUI();

                            getting = false;
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // On failure the rows already loaded stay, the empty state is
                            // refreshed and the guard is released, so a later submit or scroll can
                            // try again.
                            adapter.notifyDataSetChanged();

                            updateUI();

                            getting = false;
                        }

                    });

        }

    }

    private void startProgressDialog(String title, String msg) {

        // The no-argument Handler takes the current thread's looper, and stopProgressDialog later
        // posts its dismissal to that same handler.
        guiThread = new Handler();
        progressDialog = ProgressDialog.show(this, title, msg);

        // ProgressDialog.show normally displays the dialog at once; this check posts a second show
        // only if it is not yet showing.
        if (progressDialog != null && !progressDialog.isShowing())
            guiThread.post(() -> progressDialog.show());
    }

    private void stopProgressDialog() {
        // The dismissal is posted rather than run directly, so it happens after the message
        // currently being handled.
        if (progressDialog != null && progressDialog.isShowing())
            guiThread.post(() -> progressDialog.dismiss());
    }

    @Override
    public void onFilterAll() {

        filterAll = true;
        filterSchool = false;
        filterWork = false;

        // The search reruns only when the query already passes the three-character minimum;
        // otherwise only the flag changes.
        if (searchView.getQuery().length() > 2)
            doSearch(false);
    }

    @Override
    public void onFilterSchool() {

        filterAll = false;
        filterSchool = true;
        filterWork = false;

        if (searchView.getQuery().length() > 2)
            doSearch(false);
    }

    @Override
    public void onFilterOther() {

        filterAll = false;
        filterSchool = false;
        filterWork = true;

        if (searchView.getQuery().length() > 2)
            doSearch(false);
    }

    @Override
    public void onSearchName() {
        searchByName = true;
        searchByPostcode = false;
        searchByDomain = false;

        if (searchView.getQuery().length() > 2)
            doSearch(false);
    }

    @Override
    public void onSearchPostcode() {
        searchByName = false;
        searchByPostcode = true;
        searchByDomain = false;

        // This handler calls doSearch without the length check. Choosing postcode search therefore
        // runs a request at once, and with an empty query the URL carries only app=A.
        doSearch(false);
    }

    @Override
    public void onSearchDomain() {
        searchByName = false;
        searchByPostcode = false;
        searchByDomain = true;

        if (searchView.getQuery().length() > 2)
            doSearch(false);
    }

    /**
     * Fetches one organisation by id and appends the first returned element to the list without
     * clearing it. Its map entry follows the same 2/1/0 rule as search results.
     */
    private void getOrganisationById(String organisationExtraId) {
        NetworkController.getInstance()
                .getOrganisationById(organisationExtraId, new NetworkController.EntityServerCallback() {
                    @Override
                    public void onSuccessResponse(Entity response) {

                        OrganisationResponse organisationResponse = (OrganisationResponse) response;

                        List<Organisation> groups = organisationResponse.getOrganisations();
                        Organisation item = groups.get(0);

                        organisationList.add(item);

                        if (UserHelper.organisationExists(item.getId()))
                            organisationsMap.put(item.getId(), 2);
                        else if (UserHelper.organisation_NAExists(item.getId()))
                            organisationsMap.put(item.getId(), 1);
                        else
                            organisationsMap.put(item.getId(), 0);

                        adapter.notifyDataSetChanged();

                        updateUI();

                        // Reset here as well, matching the search callbacks, even though this path
                        // does not set the guard itself.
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

    private void getOrganisationByFastcode(String fastcode) {
        // Uses the same listing endpoint as doSearch, filtered by fastcode instead of a search
        // term.
        String searchURL = StaticConstants.getServer(this) + "/api/organisation?app=A&fastcode=" + fastcode;

        NetworkController.getInstance()
                .getOrganisations(searchURL, new NetworkController.EntityServerCallback() {
                    @Override
                    public void onSuccessResponse(Entity response) {

                        OrganisationResponse org = (OrganisationResponse) response;
                        // This local list shadows the field, so the fastcode match is never shown
                        // as a row. The first match goes straight to the join path, and no match
                        // or an error produces no visible feedback.
                        List<Organisation> organisationList = org.getOrganisations();
                        if (organisationList.size() > 0) {

                            Organisation organisation = organisationList.get(0);

                            getGroupDescription(organisation);
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

    /**
     * The join path only continues when the description response has rc "ok". Extra pages are
     * needed when the organisation has more than one carpark or custom fields that parse to a
     * non-empty set. Example: one carpark and no custom fields joins directly, while two carparks
     * opens the essentials screen with EXTRA_CARPARK true.
     */
    private void getGroupDescription(Organisation organisation) {

        stopProgressDialog();

        NetworkController.getInstance()
                .getGroupDescription(organisation.getId(), new NetworkController.JsonServerCallback() {
                    @Override
                    public void onSuccessResponse(JSONObject object) {

                        try {

                            String rc = object.getString("rc");

                            if (rc.equals("ok")) {

                                boolean extraCarparkAddressPage = organisation.getCarparks() != null && organisation.getCarparks().size() > 1;
                                boolean extraDynamicFieldsPage = organisation.getCustom_fields() != null && !organisation.getCustom_fields().equals("") &&
                                        (ResponseParser.parseOrganisationCustomFieldsJson(organisation.getCustom_fields())).size() > 0;
                                if (extraDynamicFieldsPage || extraCarparkAddressPage) {

                                    startProgressDialog(getString(R.string.register_loading_reg_title),
                                            getString(R.string.register_loading_reg_message));

                                    Intent intent = new Intent(FindCommunityActivity.this, JoinCommunityEssentialsActivity.class);

                                    // Prefills the essentials screen with the current user's
                                    // address. When the selected organisation has a place for the
                                    // user, its coordinates are added as strings.
                                    User user = UserHelper.getUser();
                                    if (user != null) {
                                        intent.putExtra("EXTRA_ADDRESS", user.getAddress1());
                                        intent.putExtra("EXTRA_POSTCODE", user.getPostcode());
                                        intent.putExtra("EXTRA_CITY", user.getCity());
                                        intent.putExtra("EXTRA_COUNTRY", user.getCountry());

                                        Organisation org = UserHelper.getSelectedOrganisation();
                                        if (org != null) {
                                            Place place = UserHelper.getPlaceInOrganisation(org.getId());
                                            if (place != null) {
                                                intent.putExtra("EXTRA_LAT", place.getLat().toString());
                                                intent.putExtra("EXTRA_LNG", place.getLng().toString());
                                            }
                                        }
                                    }

                                    intent.putExtra("EXTRA_ORG_ID", "" + organisation.getId());
                                    intent.putExtra("EXTRA_DYNAMIC_FIELDS", extraDynamicFieldsPage);
                                    intent.putExtra("EXTRA_CARPARK", organisation.getCarparks() != null && organisation.getCarparks().size() > 1);

                                    stopProgressDialog();

                                    // The essentials screen's outcome returns through
                                    // onActivityResult under ESSENTIALS_ACTIVITY_REQUEST.
                                    startActivityForResult(intent, ESSENTIALS_ACTIVITY_REQUEST);

                                } else {
                                    joinUserGroup(organisation);
                                }
                            } else {

                                // Any rc other than "ok" shows the server's own error text in a
                                // dialog.
                                String errMessage = object.getString("error");
                                MessageDialog.buildDialog(FindCommunityActivity.this, getString(R.string.Error),
                                        errMessage);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopProgressDialog();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        stopProgressDialog();

                        // An API error is only logged. Any other failure is logged and also shown
                        // to the user as a connection error.
                        if (error instanceof FaxiAPIError) {
                            FaxiAPIError customError = (FaxiAPIError) error;
                            Logger.error("API FaxiAPIError " + customError);
                        } else {
                            Logger.error("Connection error");
                            MessageDialog.buildDialog(FindCommunityActivity.this, getString(R.string.Error),
                                    getString(R.string.connection_error));
                        }

                    }

                });
    }

    /**
     * Does nothing when there is no current user. Otherwise it sends the user's profile fields
     * together with need "DP" and the organisation's rcode, using an empty user id when the user
     * has none.
     */
    private void joinUserGroup(Organisation organisation) {

        User user = UserHelper.getUser();
        if (user != null) {

            Map<String, String> params = new HashMap<>();

            String userId = (user.getId() != null) ? user.getId() : "";
            params.put("orig", "android");
            params.put("login", user.getLogin());
            params.put("email", user.getEmail());
            params.put("country", user.getCountry());
            params.put("address1", user.getAddress1());
            params.put("postcode", user.getPostcode());
            params.put("city", user.getCity());

            // Coordinates are copied into the lat and lng fields so that createPlace can send them
            // after the join succeeds. Without a place the lat and lng parameters are left out of
            // this request.
            Organisation org = UserHelper.getSelectedOrganisation();
            if (org != null) {
                Place place = UserHelper.getPlaceInOrganisation(org.getId());
                if (place != null) {
                    lat = place.getLat().toString();
                    lng = place.getLng().toString();
                    params.put("lat", lat);
                    params.put("lng", lng);
                }
            }

            params.put("need", "DP");
            params.put("rcode", organisation.getRcode());
            params.put("firstname", user.getFirstname());
            params.put("name", user.getName());
            params.put("phone", user.getPhone());

            NetworkController.getInstance()
                    .joinUserGroupNoPassword(params, userId, new NetworkController.JsonServerCallback() {
                        @Override
                        public void onSuccessResponse(JSONObject object) {

                            try {

                                // Saved before the place is created, because registered() reads it
                                // to choose its message.
                                status = object.getString("status");

                                createPlace(organisation, lat, lng);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                stopProgressDialog();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            stopProgressDialog();

                            if (error instanceof FaxiAPIError) {
                                FaxiAPIError customError = (FaxiAPIError) error;
                                // The error number from the API error selects the message string
                                // through Utils.getStringResourceByErrorNumber.
                                Logger.error(TAG, "joinUserGroup ERROR: rc: " + customError.getErrc()
                                        + ", msg: " + customError.getMessage());
                                MessageDialog.buildDialog(FindCommunityActivity.this, getString(R.string.Error),
                                        Utils.getStringResourceByErrorNumber(FindCommunityActivity.this, customError.getErrc()));
                            } else {
                                Logger.error(TAG, "joinUserGroup Connection error");
                                MessageDialog.buildDialog(FindCommunityActivity.this, getString(R.string.Error),
                                        getString(R.string.connection_error));
                            }

                        }

                    });
        }

    }

    /**
     * Creates a writable place named and typed "Home" for the user under the joined organisation's
     * rcode, using the user's address and the given coordinates. Only a response with rc "ok"
     * moves on to registered().
     */
    private void createPlace(Organisation organisation, String lat, String lng) {

        User user = UserHelper.getUser();
        if (user != null) {
            Map<String, String> params = new HashMap<>();
            params.put("uid", user.getId());
            params.put("readonly", "N");
            params.put("name", "Home");
            params.put("type", "Home");
            params.put("rcode", organisation.getRcode());
            params.put("country", user.getCountry());
            params.put("address", user.getAddress1());
            params.put("postcode", user.getPostcode());
            params.put("city", user.getCity());
            params.put("lat", lat);
            params.put("lng", lng);

            NetworkController.getInstance()
                    .createPlace(params, new NetworkController.StringServerCallback() {

                        @Override
                        public void onSuccessResponse(String response) {
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                String rc = responseObj.getString("rc");
                                if (rc.equals("ok"))
                                    registered();
                                else {
                                    stopProgressDialog();

                                    String errMessage = responseObj.getString("error");
                                    MessageDialog.buildDialog(FindCommunityActivity.this, FindCommunityActivity.this.getString(R.string.Error), errMessage);
                                }
                            } catch (JSONException e) {
                                stopProgressDialog();
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            stopProgressDialog();
                            MessageDialog.buildDialog(FindCommunityActivity.this, getString(R.string.Error),
                                    getString(R.string.connection_error));
                        }

                    });
        }
    }

    /**
     * Maps status to its message. The values "activated", "adminApproval" and "domainApproval"
     * have their own strings, and any other value leaves the message empty. The dialog cannot be
     * cancelled, so its button, which refreshes user data, is the only way forward.
     */
    private void registered() {

        stopProgressDialog();

        String message = "";

        View dialogView = View.inflate(this, R.layout.dialog_message, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();

        switch (status) {
            case "activated":
                message = getString(R.string.joinGroup_dialog_msg_activated);
                break;

            case "adminApproval":
                message = getString(R.string.joinGroup_dialog_msg_admin);
                break;

            case "domainApproval":
                message = getString(R.string.joinGroup_dialog_msg_domain);
                break;
        }


        dialog.setCancelable(false);

        TextView textTitle = dialogView.findViewById(R.id.dialog_title);
        textTitle.setText(getString(R.string.register_title));
        TextView text = dialogView.findViewById(R.id.dialog_message);
        text.setText(message);
        KintoButtonPrimary button = dialogView.findViewById(R.id.dialog_button);

        button.setOnClickListener(view -> {

            getUserData();

            dialog.dismiss();
        });

        dialog.setView(dialogView);
        dialog.show();

    }

    /**
     * Refreshes user data for the selected organisation's id, or 0 when none is selected. On
     * success it registers the device and returns RESULT_OK with the launch intent. Errors are
     * ignored and leave the screen open.
     */
    private void getUserData() {

        Organisation org = UserHelper.getSelectedOrganisation();

        NetworkController.getInstance().getUserData(org != null ? org.getId() : 0,
                new NetworkController.EntityServerCallback() {

                    @Override
                    public void onSuccessResponse(Entity response) {

                        new DeviceRegistration(FindCommunityActivity.this).register();

                        Intent intent = FindCommunityActivity.this.getIntent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

}
