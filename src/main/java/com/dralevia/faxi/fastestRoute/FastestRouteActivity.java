/*
 * Lets a user compare walking, cycling, driving and public-transport commutes between a home and a
 * work address, at chosen leave and return times. Address edits, time changes and pager swipes all
 * lead to startGettingLocations, which geocodes the work address into destination and then the
 * home address into origin. It then runs a fixed chain of direction requests: walking, cycling,
 * driving, transit, with each started only from the previous one's success callback. The four
 * CommuteItem fields are the shared state the grid shows, and the progress dialog opened at the
 * start is closed by the transit step or by an error path. For a logged-in user a ViewPager holds
 * one page per organisation plus a final free-entry page, whose addresses are kept in preferences.
 */
package com.dralevia.faxi.fastestRoute;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.AlertSchedulePopupTwoButtons;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.fastestRoute.commuteMap.FastestRouteMapActivity;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Place;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.model.ui.KeyboardEditText;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.scheduler.Scheduler;
import com.dralevia.faxi.utils.DirectionUtils;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in fields because it is written by asynchronous network callbacks and read
 * later by other steps of the lookup chain and by the grid click handler.
 */
public class FastestRouteActivity extends LokaliseActivity {
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    /**
     * Replaced by a new Handler on each startProgressDialog call; stopProgressDialog posts the
     * dismiss through whichever Handler was created last.
     */
    private Handler guiThread;
    /**
     * The error dialog currently shown; showErrorDialog dismisses it before building a new one, so
     * errors from successive steps do not stack up.
     */
    private KintoDialog kintoDialog;

    /**
     * Backing list for the grid adapter, filled by setSelectionItems in the order walking,
     * cycling, driving, transit; commuteItemClick relies on positions 0 to 3 following that order.
     */
    private final ArrayList<CommuteItem> selectionItems = new ArrayList<>();
    /**
     * These four hold the same objects as selectionItems, so setTime or setCost followed by
     * adapter.notifyDataSetChanged updates the grid. An item whose time is "" is treated as having
     * no route, and commuteItemClick will not open the map for it.
     */
    private CommuteItem walkingItem;
    private CommuteItem bicyclingItem;
    private CommuteItem drivingItem;
    private CommuteItem transitItem;

    private CommuteItemAdapter adapter;

    private KeyboardEditText homeAddress;
    private KeyboardEditText workAddress;
    private EditText homeTime;
    private EditText workTime;
    private FrameLayout homeDirectionIndicator;
    private FrameLayout workDirectionIndicator;
    /**
     * origin comes from geocoding the home address (tag 1) and destination from the work address
     * (tag 0); both go into every directions URL, with the travel direction passed separately as
     * homeToWork.
     */
    private LatLng origin;
    private LatLng destination;
    /**
     * True while the work time row is the active one; tapping the inactive row flips it and reruns
     * the lookup. It is passed to the directions URLs and to the map page.
     */
    private Boolean homeToWork = true;

    private ViewPager groupPager;

    private List<Organisation> organisationList;
    /**
     * One indicator per organisation page plus one for the final new-journey page, so its length
     * is the organisation count plus one and matches the pager's page count.
     */
    private ImageView[] dots;
    private LinearLayout pagerIndicator;
    /**
     * Each holds the directions response for one mode after DirectionUtils.convertMapJson, and is
     * handed to the map page as its direction extra.
     */
    private String walkingRoute;
    private String bicyclingRoute;
    private String drivingRoute;
    private String transitRoute;
    /**
     * Epoch seconds, as decimal strings, of the next occurrence of the work and home times; the
     * time fields' text watchers refresh them and they stay "" until a parsable time has been
     * entered.
     */
    private String secondsWork = "";
    private String secondsHome = "";
    /**
     * Set once in onCreate; the address listeners use it to decide whether to consult the pager
     * and persist the typed addresses.
     */
    private boolean loggedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fastest_route);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // initUI must run first: setupGroups adds dots to pagerIndicator and sets the adapter on
        // groupPager, both of which initUI looks up.
        initUI();

        // Assigned after initUI; this works because the listeners registered there read prefs only
        // when they fire, after onCreate has returned.
        prefs = getSharedPreferences(StaticConstants.Welcome_Prefs, Context.MODE_PRIVATE);

        // Guests get no pager adapter at all, which is why every address listener checks loggedIn
        // before calling groupPager.getAdapter().
        if (UserHelper.getUser() != null) {
            loggedIn = true;
            setupGroups();
        }

        // Runs after setupGroups, so the items it creates replace any that invalidateCommuteData
        // had to create while setupGroups selected its first page.
        setSelectionItems();
    }

    /**
     * Each address field gets three listeners: keyboard hidden, IME done and focus lost. The first
     * two upper-case the text and may start a lookup; focus loss only upper-cases and saves.
     */
    private void initUI() {
        RelativeLayout homeTimeLayout = findViewById(R.id.cp_timeLayout_home);
        RelativeLayout workTimeLayout = findViewById(R.id.cp_timeLayout_work);

        homeAddress = findViewById(R.id.cp_homeLocation);
        // For a logged-in user the handler acts only when the pager shows its last page (current
        // index + 1 equals the page count), the free-entry page; with two organisations the count
        // is 3, so only index 2 reacts and organisation pages keep their prefilled addresses.
        homeAddress.setOnKeyboardListener(isShown -> {
            if (!isShown) {
                if (loggedIn) {
                    if (groupPager.getCurrentItem() + 1 == Objects.requireNonNull(groupPager.getAdapter()).getCount()) {
                        homeAddress.setText(homeAddress.getText().toString().toUpperCase());
                        // Saved upper-cased under nHomeAddress so that returning to the last page
                        // in onPageSelected restores exactly what was shown.
                        prefs.edit().putString("nHomeAddress", homeAddress.getText().toString().toUpperCase()).apply();
                        // Both addresses are needed for a route; if either is empty the grid is
                        // cleared instead of sending a geocode request.
                        if(homeAddress.getText().toString().equals("") || workAddress.getText().toString().equals("")) {
                            // no place = invalidate
                            invalidateCommuteData();
                        } else {
                            startGettingLocations();
                        }
                    }
                } else {
                    // Guest path: no pager check and nothing persisted. The lookup is started even
                    // if one address is empty, because startGettingLocations does nothing on an
                    // empty work address and getHomeLocation closes the dialog on an empty home
                    // address.
                    homeAddress.setText(homeAddress.getText().toString().toUpperCase());
                    startGettingLocations();
                }
            }
        });

        // Same handling as the keyboard listener above, triggered when the keyboard's Done action
        // is pressed.
        homeAddress.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (loggedIn) {
                    if (groupPager.getCurrentItem() + 1 == Objects.requireNonNull(groupPager.getAdapter()).getCount()) {
                        homeAddress.setText(homeAddress.getText().toString().toUpperCase());
                        prefs.edit().putString("nHomeAddress", homeAddress.getText().toString().toUpperCase()).apply();
                        if(homeAddress.getText().toString().equals("") || workAddress.getText().toString().equals("")) {
                            // no place = invalidate
                            invalidateCommuteData();
                        } else {
                            startGettingLocations();
                        }
                    }
                } else {
                    homeAddress.setText(homeAddress.getText().toString().toUpperCase());
                    startGettingLocations();
                }
            }

            // Returning false reports the action as not consumed, so the editor's default Done
            // handling still runs.
            return false;
        });

        // Focus loss normalises the text and, on the free-entry page, saves it, but does not start
        // a lookup.
        homeAddress.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) {
                if (loggedIn) {
                    if (groupPager.getCurrentItem() + 1 == Objects.requireNonNull(groupPager.getAdapter()).getCount()) {
                        homeAddress.setText(homeAddress.getText().toString().toUpperCase());
                        prefs.edit().putString("nHomeAddress", homeAddress.getText().toString().toUpperCase()).apply();
                    }
                } else {
                    homeAddress.setText(homeAddress.getText().toString().toUpperCase());
                }
            }
        });

        // Mirrors the home address listeners, saving under nWorkAddress; the emptiness check still
        // looks at both fields.
        workAddress = findViewById(R.id.cp_workLocation);
        workAddress.setOnKeyboardListener(isShown -> {
            if (!isShown) {
                if (loggedIn) {
                    if (groupPager.getCurrentItem() + 1 == Objects.requireNonNull(groupPager.getAdapter()).getCount()) {
                        workAddress.setText(workAddress.getText().toString().toUpperCase());
                        prefs.edit().putString("nWorkAddress", workAddress.getText().toString().toUpperCase()).apply();
                        if(homeAddress.getText().toString().equals("") || workAddress.getText().toString().equals("")) {
                            // no place = invalidate
                            invalidateCommuteData();
                        } else {
                            startGettingLocations();
                        }
                    }
                } else {
                    workAddress.setText(workAddress.getText().toString().toUpperCase());
                    startGettingLocations();
                }
            }
        });

        workAddress.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (loggedIn) {
                    if (groupPager.getCurrentItem() + 1 == Objects.requireNonNull(groupPager.getAdapter()).getCount()) {
                        workAddress.setText(workAddress.getText().toString().toUpperCase());
                        prefs.edit().putString("nWorkAddress", workAddress.getText().toString().toUpperCase()).apply();
                        if(homeAddress.getText().toString().equals("") || workAddress.getText().toString().equals("")) {
                            // no place = invalidate
                            invalidateCommuteData();
                        } else {
                            startGettingLocations();
                        }
                    }
                } else {
                    workAddress.setText(workAddress.getText().toString().toUpperCase());
                    startGettingLocations();
                }
            }

            return false;
        });

        workAddress.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) {
                if (loggedIn) {
                    if (groupPager.getCurrentItem() + 1 == Objects.requireNonNull(groupPager.getAdapter()).getCount()) {
                        workAddress.setText(workAddress.getText().toString().toUpperCase());
                        prefs.edit().putString("nWorkAddress", workAddress.getText().toString().toUpperCase()).apply();
                    }
                } else {
                    workAddress.setText(workAddress.getText().toString().toUpperCase());
                }
            }
        });

        // When the work row is active (homeToWork true), tapping the home time switches the
        // direction to home and reruns the lookup; when the home row is already active, the tap
        // opens the time picker instead.
        homeTime = findViewById(R.id.cp_timeHome);
        homeTime.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (homeToWork) {
                homeToWork = false;
                startGettingLocations();
                homeTimeLayout.setBackgroundColor(getResources().getColor(R.color.fastest_route_times_background_active));
                workTimeLayout.setBackgroundColor(getResources().getColor(R.color.fastest_route_times_background_inactive));
                homeDirectionIndicator.setVisibility(View.VISIBLE);
                workDirectionIndicator.setVisibility(View.GONE);
            } else {
                // Hour is the text before the last colon and minute the text after it; for "17:30"
                // this passes 17 and 30 to setTimes with toWork false.
                String time = InternationalisationHelper.returnDefaultformatTimeHHMM(homeTime.getText().toString(), 3);
                setTimes(Integer.parseInt(time.substring(0, time.lastIndexOf(":"))), Integer.parseInt(time.substring(time.lastIndexOf(":") + 1)), false);
            }
        }));

        // Keeps secondsHome in step with the shown time so that the next directions request is
        // built for the time currently on screen.
        homeTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String time = InternationalisationHelper.returnDefaultformatTimeHHMM(homeTime.getText().toString(), 3);
                // Parses only text that contains a colon; otherwise secondsHome keeps its previous
                // value.
                if (time.length() > 0 && time.contains(":")) {
                    int hour = Integer.parseInt(time.substring(0, time.lastIndexOf(":")));
                    int minute = Integer.parseInt(time.substring(time.lastIndexOf(":") + 1));
                    secondsHome = String.valueOf(secondsPassed(hour, minute));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        workTime = findViewById(R.id.cp_timeWork);
        // Mirrors the home time field with the direction reversed: it activates the work
        // direction, or opens the picker for the work time if that row is already active.
        workTime.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (!homeToWork) {
                homeToWork = true;
                startGettingLocations();
                homeTimeLayout.setBackgroundColor(getResources().getColor(R.color.fastest_route_times_background_inactive));
                workTimeLayout.setBackgroundColor(getResources().getColor(R.color.fastest_route_times_background_active));
                homeDirectionIndicator.setVisibility(View.GONE);
                workDirectionIndicator.setVisibility(View.VISIBLE);
            } else {
                String time = InternationalisationHelper.returnDefaultformatTimeHHMM(workTime.getText().toString(), 3);
                setTimes(Integer.parseInt(time.substring(0, time.lastIndexOf(":"))), Integer.parseInt(time.substring(time.lastIndexOf(":") + 1)), true);
            }
        }));

        workTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String time = InternationalisationHelper.returnDefaultformatTimeHHMM(workTime.getText().toString(), 3);
                if (time.length() > 0 && time.contains(":")) {
                    int hour = Integer.parseInt(time.substring(0, time.lastIndexOf(":")));
                    int minute = Integer.parseInt(time.substring(time.lastIndexOf(":") + 1));
                    secondsWork = String.valueOf(secondsPassed(hour, minute));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The edit icons open the picker directly and never change the active direction.
        ImageView editWork = findViewById(R.id.dmcd_timeWork_edit);
        editWork.setOnClickListener(new TrackedViewOnClickListener(view -> {
            String time = InternationalisationHelper.returnDefaultformatTimeHHMM(workTime.getText().toString(), 3);
            setTimes(Integer.parseInt(time.substring(0, time.lastIndexOf(":"))), Integer.parseInt(time.substring(time.lastIndexOf(":") + 1)), true);
        }));

        ImageView editHome = findViewById(R.id.dmcd_timeHome_edit);
        editHome.setOnClickListener(new TrackedViewOnClickListener(view -> {
            String time = InternationalisationHelper.returnDefaultformatTimeHHMM(homeTime.getText().toString(), 3);
            setTimes(Integer.parseInt(time.substring(0, time.lastIndexOf(":"))), Integer.parseInt(time.substring(time.lastIndexOf(":") + 1)), false);
        }));

        homeDirectionIndicator = findViewById(R.id.cp_timeHome_indicator);
        workDirectionIndicator = findViewById(R.id.cp_timeWork_indicator);

        // Tapping anywhere on a time row behaves exactly like tapping its time field.
        homeTimeLayout.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (homeToWork) {
                homeToWork = false;
                startGettingLocations();
                homeTimeLayout.setBackgroundColor(getResources().getColor(R.color.fastest_route_times_background_active));
                workTimeLayout.setBackgroundColor(getResources().getColor(R.color.fastest_route_times_background_inactive));
                homeDirectionIndicator.setVisibility(View.VISIBLE);
                workDirectionIndicator.setVisibility(View.GONE);
            } else {
                String time = InternationalisationHelper.returnDefaultformatTimeHHMM(homeTime.getText().toString(), 3);
                setTimes(Integer.parseInt(time.substring(0, time.lastIndexOf(":"))), Integer.parseInt(time.substring(time.lastIndexOf(":") + 1)), false);
            }
        }));

        workTimeLayout.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (!homeToWork) {
                homeToWork = true;
                startGettingLocations();
                workTimeLayout.setBackgroundColor(getResources().getColor(R.color.fastest_route_times_background_active));
                homeTimeLayout.setBackgroundColor(getResources().getColor(R.color.fastest_route_times_background_inactive));
                homeDirectionIndicator.setVisibility(View.GONE);
                workDirectionIndicator.setVisibility(View.VISIBLE);
            } else {
                String time = InternationalisationHelper.returnDefaultformatTimeHHMM(workTime.getText().toString(), 3);
                setTimes(Integer.parseInt(time.substring(0, time.lastIndexOf(":"))), Integer.parseInt(time.substring(time.lastIndexOf(":") + 1)), true);
            }
        }));

        // Made visible for guests too, although for them the pager has no adapter and no dots are
        // added.
        groupPager = findViewById(R.id.cp_groupPager);
        pagerIndicator = findViewById(R.id.cp_groupPagerIndicatorDots);
        groupPager.setVisibility(View.VISIBLE);
        pagerIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Dismisses a still-visible progress dialog before the activity's window goes away.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen view on every resume, including returns from the map page, not just
        // on creation.
        FirebaseScreenHit.trackCommutePlanner(this);
    }

    /**
     * Returns an absolute epoch time in seconds, not a duration: the next moment the clock reads
     * hour:minutes, today or tomorrow.
     */
    private long secondsPassed(int hour, int minutes) {
        Calendar c;
        c = Calendar.getInstance();
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        // Today if the time is still ahead, otherwise tomorrow
        if (hour > currentHour || (hour == currentHour && minutes > c.get(Calendar.MINUTE))) {
            // At 08:15, a target of 09:00 is still ahead and stays today; at 09:00, a target of
            // 9:00 is not strictly ahead and moves to tomorrow. Calendar is lenient by default, so
            // DAY_OF_MONTH + 1 on the 31st rolls into the next month.
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minutes, 0);
        } else {
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + 1, hour, minutes, 0);
        }
        // set() leaves the millisecond field from getInstance untouched; the integer division by
        // 1000 drops it.
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Opens the schedule popup seeded with the current hour and minute; toWork picks which of the
     * two times is edited and is handed back to saveAlarm.
     */
    private void setTimes(int hour, int min, boolean toWork) {
        AlertSchedulePopupTwoButtons alarmSchedule = new AlertSchedulePopupTwoButtons();
        Bundle b = new Bundle();
        b.putBoolean("direction", toWork);
        b.putInt("hour", hour);
        b.putInt("minute", min);
        b.putBoolean("isactivity", true);
        alarmSchedule.setArguments(b);

        alarmSchedule.setAlarmScheduleInterfaceTwoButtons(new AlertSchedulePopupTwoButtons.alarmScheduleInterfaceTwoButtons() {
            @Override
            public void saveAlarm(int hour, int min, boolean toWork) {
                Logger.debug("NEW HOUR: " + hour);
                Logger.debug("NEW MINUTE: " + min);
                Logger.debug("TO WORK: " + toWork);
                if (toWork) {
                    String times = String.format(Locale.getDefault(), "%02d:%02d", hour, min);
                    prefs.edit().putString("workTime", times).apply();
                    workTime.setText(InternationalisationHelper.formatTimeHHMM(times, 3));
                    Boolean loggedIn = UserHelper.getUser() != null;
                    // The preference must be written first, because updateTravelTimes reads the
                    // saved workTime and homeTime rather than the fields.
                    updateTravelTimes(loggedIn);
                    startGettingLocations();
                } else {
                    String times = String.format(Locale.getDefault(), "%02d:%02d", hour, min);
                    prefs.edit().putString("homeTime", times).apply();
                    homeTime.setText(InternationalisationHelper.formatTimeHHMM(times, 3));
                    Boolean loggedIn = UserHelper.getUser() != null;
                    updateTravelTimes(loggedIn);
                    startGettingLocations();
                }
            }

            @Override
            public void resetAlarm(boolean toWork) {
                if (toWork) {
                    saveAlarm(9, 0, toWork);
                } else {
                    saveAlarm(17, 0, toWork);
                }
            }
        });
        alarmSchedule.show(getSupportFragmentManager(), "Edit");
    }

    /**
     * For a logged-in user, fills the work address from the selected organisation and the home
     * address from that organisation's Home place, or else from the user's profile. It then shows
     * the default times and fetches the stored ones from the server; guests get only the defaults.
     */
    private void prefillData() {
        if (UserHelper.getUser() != null) {
            String user_data;
            User user = UserHelper.getUser();
            Organisation organisation = UserHelper.getSelectedOrganisation();

            String country;
            try {
                // Falls back to "GB" both when the lookup throws NullPointerException and, below,
                // when it returns null.
                country = organisation.getCountry();
            } catch (NullPointerException e) {
                e.printStackTrace();
                country = "GB";
            }

            if (country == null) {
                country = "GB";
            }

            // For GB with a non-empty postcode the postcode alone is used; otherwise the
            // URL-decoded first address line and city are joined, so "10+High+St" and "York"
            // become "10 High St, York".
            if (country.equals("GB") && !organisation.getPostcode().equals("")) {
                user_data = organisation.getPostcode();
            } else {
                try {
                    String address1 = URLDecoder.decode(organisation.getAddress1(), "UTF-8");
                    String city = URLDecoder.decode(organisation.getCity(), "UTF-8");
                    user_data = address1 + ", " + city;
                } catch (UnsupportedEncodingException e) {
                    user_data = organisation.getAddress1() + ", " + organisation.getCity();
                }
            }

            // An empty result leaves whatever the field already held.
            if (!user_data.equals("")) {
                workAddress.setText(user_data.toUpperCase());
            }

            // Cleared so the home search starts empty; if several Home places match the
            // organisation, the last one in the list wins.
            user_data = "";
            List<Place> places = UserHelper.getPlaces();
            int id = UserHelper.getSelectedOrganisation().getId();
            // List equality, so any empty list skips the loop whatever its implementation.
            if (!places.equals(Collections.emptyList())) {
                    for (Place place : places) {
                        if (place.getIdo() == id) {
                            if (place.getType().equals("Home")) {

                                // Places without a country are skipped entirely and cannot supply
                                // a home address.
                                if (place.getCountry() != null) {
                                    if (place.getCountry().equals("GB") && !place.getPostcode().equals("")) {
                                        user_data = place.getPostcode();
                                    } else {
                                        try {
                                            user_data = URLDecoder.decode(place.getAddress(), "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            user_data = place.getAddress();
                                        }
                                        // The city is appended only when non-empty, so an address
                                        // alone yields no trailing comma.
                                        if (!place.getCity().equals("")) {
                                            try {
                                                String city = URLDecoder.decode(place.getCity(), "UTF-8");
                                                user_data = user_data + ", " + city;
                                            } catch (UnsupportedEncodingException e) {
                                                user_data = user_data + ", " + place.getCity();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
            }

            // No matching Home place produced text, so the user's own profile address is used,
            // with the same GB postcode rule.
            if (user_data.equals("")) {
                try {
                    country = user.getCountry();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    country = "GB";
                }

                if (country == null) {
                    country = "GB";
                }

                if (country.equals("GB") && !user.getPostcode().equals("")) {
                    user_data = user.getPostcode();
                } else {
                    try {
                        String address1 = URLDecoder.decode(user.getAddress1(), "UTF-8");
                        String city = URLDecoder.decode(user.getCity(), "UTF-8");
                        user_data = address1 + ", " + city;
                    } catch (UnsupportedEncodingException e) {
                        user_data = user.getAddress1() + ", " + user.getCity();
                    }
                }
            }

            if (!user_data.equals("")) {
                homeAddress.setText(user_data.toUpperCase());
            }

            // Defaults are shown first so the fields hold a time while getTimes is waiting for the
            // server.
            workTime.setText(InternationalisationHelper.formatTimeHHMM(getString(R.string.Welcome2_work_hint), 3));
            homeTime.setText(InternationalisationHelper.formatTimeHHMM(getString(R.string.Welcome2_home_hint), 3));
            getTimes();
        } else {
            workTime.setText(InternationalisationHelper.formatTimeHHMM(getString(R.string.Welcome2_work_hint), 3));
            homeTime.setText(InternationalisationHelper.formatTimeHHMM(getString(R.string.Welcome2_home_hint), 3));
        }
    }

    /**
     * First step of the lookup chain: geocodes the work address with tag 0. With an empty work
     * address nothing happens and no dialog opens.
     */
    private void startGettingLocations() {
        if (!workAddress.getText().toString().equals("")) {
            startProgressDialog(getString(R.string.Commute_planner_title), getString(R.string.Commute_planner_progress_message));
            String url = Utils.getGeocoderUrl(workAddress.getText().toString());
            loadCoords(url, 0);
        }
    }

    /**
     * Second step, called from the tag 0 geocode success; an empty home address ends the chain
     * here and closes the dialog opened by startGettingLocations.
     */
    private void getHomeLocation() {
        if (!homeAddress.getText().toString().equals("")) {
            Logger.debug("HOME LOC Load coords");
            String url = Utils.getGeocoderUrl(homeAddress.getText().toString());
            loadCoords(url, 1);
        } else {
            Logger.error("HOME LOC Stop progress dialog");
            stopProgressDialog();
        }
    }

    /**
     * Fetches the user's saved leave and return times, shows them, saves them when valid, and
     * starts the route lookup on the null, success, parse-failure and network-error paths.
     */
    private void getTimes() {
        NetworkController.getInstance().getTravelTimes(new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                if (response == null) {
                    workTime.setText(InternationalisationHelper.formatTimeHHMM(getString(R.string.Welcome2_work_hint), 3));
                    homeTime.setText(InternationalisationHelper.formatTimeHHMM(getString(R.string.Welcome2_home_hint), 3));
                    prefs.edit().putString("workTime", getString(R.string.Welcome2_work_hint)).apply();
                    prefs.edit().putString("homeTime", getString(R.string.Welcome2_home_hint)).apply();
                    startGettingLocations();
                } else {
                    String tFrom;
                    String tTo;

                    boolean proceed = true;

                    try {
                        // The lookup is started as soon as both values are read, before the fields
                        // below are updated.
                        tFrom = response.getString("fri_leave");
                        tTo = response.getString("fri_return");
                        startGettingLocations();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error("ERROR: " + e.toString());
                        stopProgressDialog();
                        startGettingLocations();
                        // On a parse failure, fixed defaults are shown, and proceed is set false
                        // so they are not written to prefs.
                        tFrom = "09:00:00";
                        tTo = "17:00:00";
                        proceed = false;
                    }

                    // Drops the seconds part, so "08:30:00" becomes "08:30".
                    tFrom = tFrom.substring(0, tFrom.lastIndexOf(":"));
                    tTo = tTo.substring(0, tTo.lastIndexOf(":"));

                    // "00:00" is treated as unset and replaced by the default hint time.
                    if (!tFrom.equals("00:00"))
                        workTime.setText(InternationalisationHelper.formatTimeHHMM(tFrom, 3));
                    else
                        workTime.setText(InternationalisationHelper.formatTimeHHMM(getString(R.string.Welcome2_work_hint), 3));

                    if (!tTo.equals("00:00"))
                        homeTime.setText(InternationalisationHelper.formatTimeHHMM(tTo, 3));
                    else
                        homeTime.setText(InternationalisationHelper.formatTimeHHMM(getString(R.string.Welcome2_home_hint), 3));

                    // Persisted only when both times are real values and parsing succeeded.
                    if (!tFrom.equals("00:00") && !tTo.equals("00:00") && proceed) {
                        prefs.edit().putString("workTime", tFrom).apply();
                        prefs.edit().putString("homeTime", tTo).apply();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A FaxiAPIError gets no connection-error dialog, but both kinds of error reset
                // the times and still start the lookup.
                if (!(error instanceof FaxiAPIError)) {
                    Logger.error("Connection error");
                    MessageDialog.buildDialog(FastestRouteActivity.this,
                            getString(R.string.Error), getString(R.string.connection_error));
                }
                stopProgressDialog();
                workTime.setText(InternationalisationHelper.formatTimeHHMM(getString(R.string.Welcome2_work_hint), 3));
                homeTime.setText(InternationalisationHelper.formatTimeHHMM(getString(R.string.Welcome2_home_hint), 3));
                startGettingLocations();
            }
        });
    }

    /**
     * Builds the four grid items with empty times, so no mode can be opened before a lookup has
     * filled it.
     */
    private void setSelectionItems() {
        selectionItems.clear();

        walkingItem = new CommuteItem(R.drawable.ic_walking_f, "", getString(R.string.cp_burn), R.drawable.ic_chevron_right_f);
        bicyclingItem = new CommuteItem(R.drawable.ic_cycling_o, "", getString(R.string.cp_burn), R.drawable.ic_chevron_right_f);
        drivingItem = new CommuteItem(R.drawable.ic_driving_o, "", getString(R.string.cp_spend), R.drawable.ic_chevron_right_f);
        transitItem = new CommuteItem(R.drawable.ic_bus_o, "", getString(R.string.cp_spend), R.drawable.ic_chevron_right_f);

        selectionItems.add(walkingItem);
        selectionItems.add(bicyclingItem);
        selectionItems.add(drivingItem);
        selectionItems.add(transitItem);

        GridView gridWiew = findViewById(R.id.cp_gridWiew);
        adapter = new CommuteItemAdapter(this, selectionItems);
        gridWiew.setAdapter(adapter);
        gridWiew.setOnItemClickListener((parent, view, position, id) -> commuteItemClick(position));
    }

    /**
     * Builds one pager page per organisation with its name, home text and work text, plus a final
     * new-journey page, and a parallel row of indicator dots; it then selects the organisation
     * marked as selected.
     */
    private void setupGroups() {
        int selected = 0;
        ArrayList<GroupNameItem> items = new ArrayList<>();
        organisationList = UserHelper.getOrganisations();
        dots = new ImageView[organisationList.size() + 1];

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(4, 0, 4, 0);

        User user = UserHelper.getUser();

        for (int i = 0; i < organisationList.size(); i++) {
            // Ends at the last organisation flagged selected, or stays 0 when none is.
            selected = organisationList.get(i).isSelected() ? i : selected;

            String work_data;
            String country;
            try {
                country = organisationList.get(i).getCountry();
            } catch (NullPointerException e) {
                e.printStackTrace();
                country = "GB";
            }

            if (country == null) {
                country = "GB";
            }

            // Work text follows the same GB postcode rule as in prefillData.
            if (country.equals("GB") && !organisationList.get(i).getPostcode().equals("")) {
                work_data = organisationList.get(i).getPostcode();
            } else {
                try {
                    String address1 = URLDecoder.decode(organisationList.get(i).getAddress1(), "UTF-8");
                    String city = URLDecoder.decode(organisationList.get(i).getCity(), "UTF-8");
                    work_data = address1 + ", " + city;
                } catch (UnsupportedEncodingException e) {
                    work_data = organisationList.get(i).getAddress1() + ", " + organisationList.get(i).getCity();
                }
            }

            String home_data = "";
            List<Place> places = UserHelper.getPlaces();
            // Home places are matched against organisation i's id, so each page is built from
            // its own organisation's home place.
            int id = organisationList.get(i).getId();
            if (!places.equals(Collections.emptyList())) {
                    for (Place place : places) {
                        if (place.getIdo() == id) {
                            if (place.getType().equals("Home")) {

                                if (place.getCountry() != null) {
                                    if (place.getCountry().equals("GB") && !place.getPostcode().equals("")) {
                                        home_data = place.getPostcode();
                                    } else {
                                        try {
                                            home_data = URLDecoder.decode(place.getAddress(), "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            home_data = place.getAddress();
                                        }
                                        if (!place.getCity().equals("")) {
                                            try {
                                                String city = URLDecoder.decode(place.getCity(), "UTF-8");
                                                home_data = home_data + ", " + city;
                                            } catch (UnsupportedEncodingException e) {
                                                home_data = home_data + ", " + place.getCity();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
            }

            if (home_data.equals("")) {
                try {
                    country = user.getCountry();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    country = "GB";
                }

                if (country == null) {
                    country = "GB";
                }

                if (country.equals("GB") && !user.getPostcode().equals("")) {
                    home_data = user.getPostcode();
                } else {
                    try {
                        String address1 = URLDecoder.decode(user.getAddress1(), "UTF-8");
                        String city = URLDecoder.decode(user.getCity(), "UTF-8");
                        home_data = address1 + ", " + city;
                    } catch (UnsupportedEncodingException e) {
                        home_data = user.getAddress1() + ", " + user.getCity();
                    }
                }
            }

            // The page item stores the texts that onPageSelected later copies into the address
            // fields.
            items.add(new GroupNameItem(organisationList.get(i).getName(), home_data, work_data));

            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_notselected_dot, null));
            pagerIndicator.addView(dots[i], lp);
        }
        // The new-journey page carries empty addresses; onPageSelected fills its fields from prefs
        // instead.
        items.add(new GroupNameItem(getString(R.string.cp_plan_new_journey), "", ""));
        GroupNameAdapter adapter = new GroupNameAdapter(this, items);
        groupPager.setAdapter(adapter);

        // The extra slot in dots belongs to the new-journey page and uses the add drawable.
        dots[organisationList.size()] = new ImageView(this);
        dots[organisationList.size()].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_add_dot, null));
        pagerIndicator.addView(dots[organisationList.size()], lp);

        final int index = selected;
        final ArrayList<GroupNameItem> fItems = items;
        final ViewPager.OnPageChangeListener groupListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            // Marks the chosen dot and resets only its two neighbours. With two organisations
            // (count 3): selecting 1 marks dot 1, resets dot 0, and restores the add drawable on
            // dot 2; selecting 2 marks dot 2 and resets dot 1.
            @Override
            public void onPageSelected(int i) {
                dots[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_selected_dot, null));

                if (i + 1 < Objects.requireNonNull(groupPager.getAdapter()).getCount() - 1) {
                    dots[i + 1].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_notselected_dot, null));
                }
                if (i > 0) {
                    dots[i - 1].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_notselected_dot, null));
                }
                if (i + 1 == Objects.requireNonNull(groupPager.getAdapter()).getCount() - 1) {
                    dots[i + 1].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_add_dot, null));
                }

                // The last page index is count - 1, so this branch is the new-journey page.
                if (i + 1 == Objects.requireNonNull(groupPager.getAdapter()).getCount()) {
                    // Last page: plan a new journey from the saved addresses
                    if (prefs.contains("nHomeAddress")) {
                        homeAddress.setText(prefs.getString("nHomeAddress", ""));
                    } else {
                        homeAddress.setText("");
                    }
                    if (prefs.contains("nWorkAddress")) {
                        workAddress.setText(prefs.getString("nWorkAddress", ""));
                    } else {
                        workAddress.setText("");
                    }
                    if (UserHelper.getUser() != null) {
                        // For a logged-in user, destination is reset to (0, 0) before a new lookup
                        // may replace it.
                        destination = new LatLng(0, 0);
                    }
                    if(homeAddress.getText().toString().equals("") || workAddress.getText().toString().equals("")) {
                        // no place = invalidate
                        invalidateCommuteData();
                    } else {
                        startGettingLocations();
                    }
                } else {
                    // Organisation page selected
                    selectOrganisation(organisationList.get(i).getId());
                    // prefillData also selects times and starts a server fetch; the page's stored
                    // addresses then replace the address text it wrote.
                    prefillData();
                    homeAddress.setText(fItems.get(i).getHomeAddress().toUpperCase());
                    workAddress.setText(fItems.get(i).getWorkAddress().toUpperCase());
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
        groupPager.addOnPageChangeListener(groupListener);
        // Selecting page 0 on a pager already at 0 fires no page change, so the listener is called
        // directly to run the first page's setup.
        if (index == 0) {
            groupListener.onPageSelected(0);
        } else {
            dots[index].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_selected_dot, null));
            // A non-zero index is reached through setCurrentItem, which fires the listener
            // registered above.
            groupPager.setCurrentItem(index);
        }
    }

    /**
     * Makes the organisation current, clears every entry in the DiscoveryMap_Prefs store, and
     * updates the reminder through the Scheduler. The local prefs hides the field of the same
     * name.
     */
    private void selectOrganisation(int id) {
        UserHelper.updateSelectedOrganisation(id);
        SharedPreferences prefs = getSharedPreferences("DiscoveryMap_Prefs", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        Scheduler.handlePNRReminder(this, false);
    }

    /**
     * Position follows the grid order set in setSelectionItems; a mode with an empty time shows a
     * toast instead of opening the map.
     */
    private void commuteItemClick(int position) {
        switch (position) {
            case 0:
                if (!walkingItem.getTime().equals("")) {
                    openCommuteMapPage(
                            walkingRoute,
                            origin,
                            destination,
                            getString(R.string.cp_map_walking),
                            "walking"
                    );
                } else {
                    Toast.makeText(this, getString(R.string.Commute_planner_no_transportation), Toast.LENGTH_LONG).show();
                }
                break;

            case 1:
                if (!bicyclingItem.getTime().equals("")) {
                    openCommuteMapPage(
                            bicyclingRoute,
                            origin,
                            destination,
                            getString(R.string.cp_map_cycling),
                            "bicycling"
                    );
                } else {
                    Toast.makeText(this, getString(R.string.Commute_planner_no_transportation), Toast.LENGTH_LONG).show();
                }
                break;

            case 2:
                if (!drivingItem.getTime().equals("")) {
                    openCommuteMapPage(
                            drivingRoute,
                            origin,
                            destination,
                            getString(R.string.cp_map_driving),
                            "driving"
                    );
                } else {
                    Toast.makeText(this, getString(R.string.Commute_planner_no_transportation), Toast.LENGTH_LONG).show();
                }
                break;

            case 3:
                if (!transitItem.getTime().equals("")) {
                    openCommuteMapPage(
                            transitRoute,
                            origin,
                            destination,
                            getString(R.string.cp_map_public_transport),
                            "transit"
                    );
                } else {
                    Toast.makeText(this, getString(R.string.Commute_planner_no_transportation), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Passes the converted route, both coordinates, the mode keyword, the title and the current
     * direction to the map page.
     */
    private void openCommuteMapPage(String route, LatLng origin, LatLng dest, String title, String mode) {
        Intent intent = new Intent(this, FastestRouteMapActivity.class);
        intent.putExtra(StaticConstants.directionObject, route);
        intent.putExtra("origin", origin);
        intent.putExtra("destination", dest);
        intent.putExtra("mode", mode);
        intent.putExtra("title", title);
        intent.putExtra("toWork", homeToWork);
        startActivity(intent);
    }

    /**
     * Third step of the chain: requests the walking route for the current origin, destination,
     * direction and times, then continues to cycling.
     */
    private void loadWalking() {
        final String url = DirectionUtils.getDirectionsUrlAtSpecificTime("walking", origin, destination, homeToWork, secondsWork, secondsHome);

        NetworkController.getInstance().genericRequestGetJson(url, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    String status = response.getString("status");

                    if (status.equalsIgnoreCase("OK")) {
                        JSONArray routesArray = new JSONArray(response.getString("routes"));
                        // Only the first route and its first leg are read; an empty routes array
                        // throws JSONException and clears the grid.
                        JSONArray legsArray = new JSONArray(routesArray.getJSONObject(0).getString("legs"));
                        JSONObject legsObject = legsArray.getJSONObject(0);

                        JSONObject distanceObject = new JSONObject(legsObject.getString("distance"));
                        JSONObject durationObject = new JSONObject(legsObject.getString("duration"));

                        double value = distanceObject.getDouble("value");
                        // Distance value 3218.688 gives 2 × 100 × 1000 = 200000, shown as "200.0"
                        // with the kcal label; a value of 10 gives about 621, shown as "621" with
                        // the cal label.
                        double calories = (value / 1609.344) * 100 * 1000;

                        double seconds = durationObject.getDouble("value");
                        String restTime = Utils.formatTime(FastestRouteActivity.this, seconds);

                        walkingItem.setTime(restTime);

                        if (calories > 1000) {
                            String res = String.format(Locale.getDefault(), "%.1f", (calories / 1000));
                            walkingItem.setCost(getString(R.string.cp_burn) + " " + res + " " + getString(R.string.cp_kcal));
                        } else {
                            walkingItem.setCost(getString(R.string.cp_burn) + " " + (int) calories + " " + getString(R.string.cp_cal));
                        }
                    } else {
                        // A non-OK status blanks this mode but does not stop the chain.
                        walkingItem.setTime("");
                        walkingItem.setCost(getString(R.string.cp_burn));
                    }

                    // The response is converted and stored even when the status is not OK.
                    walkingRoute = DirectionUtils.convertMapJson(response);
                    adapter.notifyDataSetChanged();
                    // The next mode is requested only from here, so the four requests never
                    // overlap.
                    loadBiking();
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    invalidateCommuteData();
                    showErrorDialog(getString(R.string.Error), getString(R.string.Commute_planner_error_message));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                stopProgressDialog();
                walkingItem.setTime("");
                walkingItem.setCost(getString(R.string.cp_burn));
                showErrorDialog(getString(R.string.Error), getString(R.string.Commute_planner_error_message));
            }
        });
    }

    private void loadBiking() {
        final String url = DirectionUtils.getDirectionsUrlAtSpecificTime("bicycling", origin, destination, homeToWork, secondsWork, secondsHome);

        NetworkController.getInstance().genericRequestGetJson(url, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    String status = response.getString("status");

                    if (status.equalsIgnoreCase("OK")) {
                        JSONArray routesArray = new JSONArray(response.getString("routes"));
                        JSONArray legsArray = new JSONArray(routesArray.getJSONObject(0).getString("legs"));
                        JSONObject legsObject = legsArray.getJSONObject(0);

                        JSONObject distanceObject = new JSONObject(legsObject.getString("distance"));
                        JSONObject durationObject = new JSONObject(legsObject.getString("duration"));

                        // Read as an int and widened to double, unlike the walking step which
                        // reads a double.
                        double value = distanceObject.getInt("value");
                        // Same formula as walking with 60 instead of 100: a value of 1609.344
                        // gives 60000, shown as "60.0" with the kcal label.
                        double calories = (value / 1609.344) * 60 * 1000;

                        double seconds = durationObject.getDouble("value");
                        String restTime = Utils.formatTime(FastestRouteActivity.this, seconds);

                        bicyclingItem.setTime(restTime);

                        if (calories > 1000) {
                            String res = String.format(Locale.getDefault(), "%.1f", (calories / 1000));
                            bicyclingItem.setCost(getString(R.string.cp_burn) + " " + res + " " + getString(R.string.cp_kcal));
                        } else {
                            bicyclingItem.setCost(getString(R.string.cp_burn) + " " + (int) calories + " " + getString(R.string.cp_cal));
                        }
                    } else {
                        bicyclingItem.setTime("");
                        bicyclingItem.setCost(getString(R.string.cp_burn));
                    }

                    bicyclingRoute = DirectionUtils.convertMapJson(response);
                    adapter.notifyDataSetChanged();
                    loadDriving();
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    invalidateCommuteData();
                    showErrorDialog(getString(R.string.Error), getString(R.string.Commute_planner_error_message));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                stopProgressDialog();
                bicyclingItem.setTime("");
                bicyclingItem.setCost(getString(R.string.cp_burn));
                showErrorDialog(getString(R.string.Error), getString(R.string.Commute_planner_error_message));
            }
        });
    }

    /**
     * Fourth step: requests the driving route, saves its bounds, polyline and totals to prefs,
     * fills the driving item, then continues to transit.
     */
    private void loadDriving() {
        final String url = DirectionUtils.getDirectionsUrlAtSpecificTime("driving", origin, destination, homeToWork, secondsWork, secondsHome);

        NetworkController.getInstance().genericRequestGetJson(url, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    String status = response.getString("status");

                    if (status.equalsIgnoreCase("OK")) {
                        JSONArray routesArray = new JSONArray(response.getString("routes"));
                        JSONObject routesObject = routesArray.getJSONObject(0);

                        // The route's overview polyline is read before the inner try and saved
                        // below.
                        String polylineString = routesObject.getString("overview_polyline");
                        JSONObject polylineObject = new JSONObject(polylineString);
                        String polyline = polylineObject.getString("points");

                        try {
                            String legsString = routesObject.getString("legs");
                            JSONArray legsArray = new JSONArray(legsString);

                            double durationValue = 0;
                            int distanceValue = 0;

                            // Distance and duration are summed over all legs for the saved totals,
                            // while the grid figures below use only the first leg.
                            for (int x = 0; x < legsArray.length(); x++) {
                                JSONObject legObject = legsArray.getJSONObject(x);
                                JSONObject distanceObject = new JSONObject(legObject.getString("distance"));
                                JSONObject durationObject = new JSONObject(legObject.getString("duration"));
                                distanceValue += distanceObject.getInt("value");
                                durationValue += durationObject.getDouble("value");
                            }

                            JSONObject northeastObject, southwestObject;
                            JSONObject jsonObject = new JSONObject(routesObject.getString("bounds"));

                            northeastObject = new JSONObject(jsonObject.getString("northeast"));
                            southwestObject = new JSONObject(jsonObject.getString("southwest"));

                            // Bounds corners are saved as strings, while distance is saved as an
                            // int and duration as a string.
                            prefs.edit().putString("northeast_lat", String.valueOf(northeastObject.getDouble("lat"))).apply();
                            prefs.edit().putString("northeast_lng", String.valueOf(northeastObject.getDouble("lng"))).apply();

                            prefs.edit().putString("southwest_lat", String.valueOf(southwestObject.getDouble("lat"))).apply();
                            prefs.edit().putString("southwest_lng", String.valueOf(southwestObject.getDouble("lng"))).apply();

                            prefs.edit().putString("polyline", polyline).apply();
                            prefs.edit().putInt("distance", distanceValue).apply();
                            prefs.edit().putString("duration", String.valueOf(durationValue)).apply();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            Logger.error("Error: " + e.toString());
                        }

                        JSONArray legsArray = new JSONArray(routesObject.getString("legs"));
                        JSONObject legsObject = legsArray.getJSONObject(0);

                        JSONObject distanceObject = new JSONObject(legsObject.getString("distance"));
                        JSONObject durationObject = new JSONObject(legsObject.getString("duration"));

                        double value = distanceObject.getDouble("value");
                        // A value of 16093.44 gives 10 × 0.6 = 6.0, which is rounded through
                        // Utils.formatTwoDecimals, parsed back and formatted as currency.
                        double spend = (value / 1609.344) * 0.6;

                        double seconds = durationObject.getDouble("value");

                        String drivCost = InternationalisationHelper.formatCurrency(Double.parseDouble(Utils.formatTwoDecimals(spend)));
                        String drivTime = Utils.formatTime(FastestRouteActivity.this, seconds);

                        drivingItem.setTime(drivTime);
                        drivingItem.setCost(getString(R.string.cp_spend) + " " + drivCost);
                    } else {
                        drivingItem.setTime("");
                        drivingItem.setCost(getString(R.string.cp_spend));
                    }

                    drivingRoute = DirectionUtils.convertMapJson(response);
                    adapter.notifyDataSetChanged();
                    loadTransit();
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    invalidateCommuteData();
                    showErrorDialog(getString(R.string.Error), getString(R.string.Commute_planner_error_message));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                stopProgressDialog();
                drivingItem.setTime("");
                drivingItem.setCost(getString(R.string.cp_spend));
                showErrorDialog(getString(R.string.Error), getString(R.string.Commute_planner_error_message));
            }
        });
    }

    /**
     * Last step: requests the transit route, fills the transit item, and closes the progress
     * dialog.
     */
    private void loadTransit() {
        final String url = DirectionUtils.getDirectionsUrlAtSpecificTime("transit", origin, destination, homeToWork, secondsWork, secondsHome);

        NetworkController.getInstance().genericRequestGetJson(url, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    String status = response.getString("status");

                    if (status.equalsIgnoreCase("OK")) {
                        JSONArray routesArray = new JSONArray(response.getString("routes"));
                        JSONObject routesObject = routesArray.getJSONObject(0);
                        JSONArray legsArray = new JSONArray(routesObject.getString("legs"));
                        JSONObject legsObject = legsArray.getJSONObject(0);
                        JSONObject durationObject = new JSONObject(legsObject.getString("duration"));

                        String cost;
                        // The fare is optional; with a non-empty currency code the amount is
                        // formatted in that currency, otherwise in the default one.
                        if (routesObject.has("fare")) {
                            String fare = routesObject.getString("fare");

                            JSONObject fareObject = new JSONObject(fare);

                            double value = fareObject.getDouble("value");
                            String currency = fareObject.optString("currency", "");
                            if (!currency.equals("")) {
                                cost = InternationalisationHelper.formatCurrency(Double.parseDouble(Utils.formatTwoDecimals(value)), currency);
                            } else {
                                cost = InternationalisationHelper.formatCurrency(Double.parseDouble(Utils.formatTwoDecimals(value)));
                            }
                        } else {
                            cost = "";
                        }

                        double seconds = durationObject.getDouble("value");
                        String publicTransportTime = Utils.formatTime(FastestRouteActivity.this, seconds);

                        transitItem.setTime(publicTransportTime);

                        // Without a fare the label is the bare spend text.
                        if (!cost.equals("")) {
                            transitItem.setCost(getString(R.string.cp_spend) + " " + cost);
                        } else {
                            transitItem.setCost(getString(R.string.cp_spend));
                        }
                    } else {
                        transitItem.setTime("");
                        transitItem.setCost(getString(R.string.cp_spend));
                    }

                    transitRoute = DirectionUtils.convertMapJson(response);
                    adapter.notifyDataSetChanged();
                    // The successful end of the chain, and where the dialog opened by
                    // startGettingLocations is closed.
                    stopProgressDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    transitItem.setTime("");
                    transitItem.setCost(getString(R.string.cp_spend));
                    showErrorDialog(getString(R.string.Error), getString(R.string.Commute_planner_error_message));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                stopProgressDialog();
                transitItem.setTime("");
                transitItem.setCost(getString(R.string.cp_spend));
                showErrorDialog(getString(R.string.Error), getString(R.string.Commute_planner_error_message));
            }
        });
    }

    /**
     * Geocodes one address. Tag 0 stores destination and moves on to the home address; tag 1
     * stores origin and starts the walking request; any other tag stops silently.
     */
    private void loadCoords(String url, final int tag) {
        NetworkController.getInstance().genericRequestGetJson(url, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    JSONArray resultsArray = new JSONArray(response.getString("results"));
                    // Only the first result is used; an empty results array throws JSONException,
                    // which clears the grid and shows the error.
                    JSONObject resultsObject = resultsArray.getJSONObject(0);
                    JSONObject geometryObject = new JSONObject(resultsObject.getString("geometry"));
                    JSONObject locationObject = new JSONObject(geometryObject.getString("location"));
                    double lat = locationObject.getDouble("lat");
                    double lng = locationObject.getDouble("lng");

                    if (tag == 0) {
                        destination = new LatLng(lat, lng);
                        getHomeLocation();
                    } else if (tag == 1) {
                        origin = new LatLng(lat, lng);
                        loadWalking();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    invalidateCommuteData();
                    showErrorDialog(getString(R.string.Error), getString(R.string.Commute_planner_error_message));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                stopProgressDialog();
                invalidateCommuteData();
                showErrorDialog(getString(R.string.Error), getString(R.string.Commute_planner_error_message));
            }
        });
    }

    /**
     * For a logged-in user, sends the saved work and home times to the server. A missing
     * preference is seeded from the field's text, normalised with returnDefaultformatTimeHHMM.
     */
    private void updateTravelTimes(Boolean loggedIn) {
        String wTime, hTime;
        if (loggedIn) {

            if (prefs.contains("workTime")) {
                wTime = prefs.getString("workTime", "");
            } else {
                wTime = InternationalisationHelper.returnDefaultformatTimeHHMM(workTime.getText().toString(), 3);
                prefs.edit().putString("workTime", wTime).apply();
            }

            if (prefs.contains("homeTime")) {
                hTime = prefs.getString("homeTime", "");
            } else {
                hTime = InternationalisationHelper.returnDefaultformatTimeHHMM(homeTime.getText().toString(), 3);
                prefs.edit().putString("homeTime", hTime).apply();
            }

            // Errors are ignored, and success is only logged.
            NetworkController.getInstance().updateTravelTimes(wTime, hTime, new NetworkController.StringServerCallback() {
                @Override
                public void onSuccessResponse(String response) {
                    Logger.debug("TIMES RESPONSE: " + response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    private void startProgressDialog(String title, String message) {
        // The Handler binds to the calling thread's looper; both show and dismiss are posted
        // through it. guiThread is set whenever progressDialog is, so the null check in
        // stopProgressDialog also covers the handler.
        guiThread = new Handler();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);

        // Only show while not already showing and the activity is still alive
        if (!progressDialog.isShowing() && !isFinishing()) {
            // The show is posted through the Handler instead of run inline.
            guiThread.post(() -> progressDialog.show());
        }
    }

    private void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // A finishing activity dismisses at once, because a posted dismiss might run after the
            // window is gone.
            if (isFinishing()) {
                progressDialog.dismiss();
            } else {
                guiThread.post(() -> progressDialog.dismiss());
            }
        }
    }

    /**
     * Shows a non-cancelable error dialog with one OK button whose action does nothing, so OK only
     * closes it.
     */
    private void showErrorDialog(String title, String message) {
        if (kintoDialog != null) {
            kintoDialog.dismiss();
        }
        kintoDialog = new KintoDialog.KintoDialogBuilder(FastestRouteActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), "dialog_ok", () -> {
                })
                .create();
        kintoDialog.show();
    }

    /**
     * Blanks all four items back to their empty time and bare label, and refreshes the grid if it
     * exists. A null item is created here so later setTime and setCost calls have a target, for
     * example when setupGroups selects the new-journey page before setSelectionItems has run.
     */
    private void invalidateCommuteData() {
        if(walkingItem != null) {
            walkingItem.setTime("");
            walkingItem.setCost(getString(R.string.cp_burn));
        } else {
            walkingItem = new CommuteItem(R.drawable.ic_walk, "", getString(R.string.cp_burn), R.drawable.ic_chevron_right_f);
        }

        if(bicyclingItem != null) {
            bicyclingItem.setTime("");
            bicyclingItem.setCost(getString(R.string.cp_burn));
        } else {
            bicyclingItem = new CommuteItem(R.drawable.ic_cycle, "", getString(R.string.cp_burn), R.drawable.ic_chevron_right_f);
        }

        if(drivingItem != null) {
            drivingItem.setTime("");
            drivingItem.setCost(getString(R.string.cp_spend));
        } else {
            drivingItem = new CommuteItem(R.drawable.ic_driver, "", getString(R.string.cp_spend), R.drawable.ic_chevron_right_f);
        }

        if(transitItem != null) {
            transitItem.setTime("");
            transitItem.setCost(getString(R.string.cp_spend));
        } else {
            transitItem = new CommuteItem(R.drawable.ic_public_transport, "", getString(R.string.cp_spend), R.drawable.ic_chevron_right_f);
        }

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
