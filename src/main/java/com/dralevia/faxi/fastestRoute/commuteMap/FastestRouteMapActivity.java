/*
 * Shows up to three alternative routes between two points on a Google map, above a list giving
 * each route's number, color, distance and duration, with a button that hands navigation to Google
 * Maps. onCreate reads the points, direction and travel mode from the intent, seeds three
 * placeholder rows and may take a directions JSON that was already fetched. Once the map has
 * loaded, onMapReady uses that JSON or calls loadDriving to fetch it. Both paths end in initMap,
 * which frames the points, places the home and work pins and calls drawRoute to draw polylines and
 * fill the rows.
 */
package com.dralevia.faxi.fastestRoute.commuteMap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.DeviceUtils;
import com.dralevia.faxi.utils.DirectionUtils;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.UnitLocale;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoToolbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastestRouteMapActivity extends LokaliseActivity implements OnMapReadyCallback {

    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private FastestRouteMapRoutesAdapter adapter;
    /**
     * origin always gets the home pin and destination the work pin; toWork only changes which pin
     * is highlighted, which way routes are fetched and where navigation goes.
     */
    private LatLng origin, destination;
    private Boolean toWork = true;
    /**
     * Used both in the directions request and as the Maps travelmode; only "driving" turns on the
     * traffic layer.
     */
    private String mode = "driving";
    /**
     * Read by drawRoute as numOfRoutes plus a routes string whose entries carry polyline, duration
     * as "H:M" and distance.
     */
    private JSONObject directionObject;
    /**
     * Row i describes route i and shares its polyline color.
     */
    private ArrayList<FastestRouteMapRouteItem> routeItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fastest_route_map);
        KintoToolbar toolbar = findViewById(R.id.fastest_route_map_toolbar);

        String toolbarTitle = getIntent().getStringExtra("title");
        toolbar.setTitle(toolbarTitle);

        if (getIntent().hasExtra("origin")) {
            origin = getIntent().getParcelableExtra("origin");
        }
        if (getIntent().hasExtra("destination")) {
            destination = getIntent().getParcelableExtra("destination");
        }
        if (getIntent().hasExtra("toWork")) {
            toWork = getIntent().getBooleanExtra("toWork", true);
        }
        if (getIntent().hasExtra("mode")) {
            mode = getIntent().getStringExtra("mode");
        }

        // The tints run polyline_3, _2, _1 to match the colors drawRoute gives routes 0, 1 and 2.
        // "/" stays visible until a route fills the row.
        routeItems.add(new FastestRouteMapRouteItem("1", R.color.commute_map_polyline_3, "/", "/"));
        routeItems.add(new FastestRouteMapRouteItem("2", R.color.commute_map_polyline_2, "/", "/"));
        routeItems.add(new FastestRouteMapRouteItem("3", R.color.commute_map_polyline_1, "/", "/"));

        ListView list = findViewById(R.id.fastest_route_map_routes);
        adapter = new FastestRouteMapRoutesAdapter(this, routeItems);
        list.setAdapter(adapter);

        // The planner hands on the routes it already fetched, so onMapReady reuses them.
        if (getIntent().hasExtra(StaticConstants.directionObject)) {
            // If this extra fails to parse, directionObject stays null and onMapReady falls back
            // to fetching routes.
            try {
                directionObject = new JSONObject(getIntent().getStringExtra(StaticConstants.directionObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fastest_route_map);

        // Without the fragment, onMapReady never runs and no route is drawn.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        KintoButtonPrimary directions = findViewById(R.id.fastest_route_map_directions);

        directions.setOnClickListener(new TrackedViewOnClickListener(v -> {
            String uri;

            // The target is the destination when heading to work, otherwise the origin. For
            // example, 52.1,4.3 in driving mode gives
            // "...destination=52.1,4.3&dir_action=navigate&travelmode=driving".
            if (toWork) {
                uri = "https://www.google.com/maps/dir/?api=1&destination=" + destination.latitude + "," + destination.longitude;
            } else {
                uri = "https://www.google.com/maps/dir/?api=1&destination=" + origin.latitude + "," + origin.longitude;
            }

            uri += "&dir_action=navigate" + "&travelmode=" + mode;

            Logger.error("URI: " + uri);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackCommuteMap(FastestRouteMapActivity.this);
    }

    @Override
    public void onBackPressed() {
        // Both back paths return RESULT_CANCELED with "backPressed" in the url and title extras,
        // the same as the toolbar home button.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("url", "backPressed");
        returnIntent.putExtra("title", "backPressed");
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    private void initMap () {
        // The camera is fitted to a box holding both points.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(origin);
        builder.include(destination);
        LatLngBounds bounds = builder.build();

        int widthPx = getResources().getDisplayMetrics().widthPixels;
        int heightPx = getResources().getDisplayMetrics().heightPixels;

        int mapHeight;
        if (mapFragment != null
                && mapFragment.getView() != null) {
            mapHeight = mapFragment.getView().getMeasuredHeight();
        } else {
            mapHeight = heightPx;
        }

        int shortestDimension = Math.min(widthPx, mapHeight);

        // The padding is 15% of the smaller side. For example, a width of 1080 and a map height of
        // 900 give 900 * 0.15 = 135 px on each edge.
        int padding = (int) (shortestDimension * 0.15);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        mMap.animateCamera(cu);

        // Heading to work highlights the work pin, and heading home highlights the home pin.
        if (toWork) {
            mMap.addMarker(new MarkerOptions().position(origin).icon(Utils.generateHomeWorkPin(getLayoutInflater(), R.drawable.ic_home_default)).anchor(0.5f, 0.5f));
            mMap.addMarker(new MarkerOptions().position(destination).icon(Utils.generateHomeWorkPin(getLayoutInflater(), R.drawable.ic_work_selected)).anchor(0.5f, 0.5f));
        } else {
            mMap.addMarker(new MarkerOptions().position(origin).icon(Utils.generateHomeWorkPin(getLayoutInflater(), R.drawable.ic_home_selected)).anchor(0.5f, 0.5f));
            mMap.addMarker(new MarkerOptions().position(destination).icon(Utils.generateHomeWorkPin(getLayoutInflater(), R.drawable.ic_work_default)).anchor(0.5f, 0.5f));
        }

        mMap.setTrafficEnabled(mode.equals("driving"));
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        // Both callers reach this point only with mMap assigned and directionObject set.
        drawRoute(directionObject);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("url", "backPressed");
            returnIntent.putExtra("title", "backPressed");
            setResult(RESULT_CANCELED, returnIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if(DeviceUtils.isDarkModeEnabled(this)) {
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_night_mode_style));
        } else {
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_grey_mode_style));
        }

        // Framing waits for the map to load, since newLatLngBounds with only a padding needs the
        // map view already laid out.
        mMap.setOnMapLoadedCallback(() -> {
            if (directionObject != null) {
                initMap();
            } else {
                loadDriving();
            }
        });
    }

    private void loadDriving () {
        // When not heading to work, the request runs from destination to origin, so the routes
        // lead home while the pins keep their places.
        String direction = DirectionUtils.getDirectionsUrl(origin, destination, mode);
        if(!toWork) {
            direction = DirectionUtils.getDirectionsUrl(destination, origin, mode);
        }

        NetworkController.getInstance().genericRequestGetJson(direction, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject responseJson) {
                try {
                    // The response is reshaped into the numOfRoutes/routes form that drawRoute
                    // reads.
                    String direction = DirectionUtils.convertMapJson(responseJson);

                    directionObject = new JSONObject(direction);
                    initMap();
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure, the map stays without routes and the rows keep their "/"
                // placeholders.
                volleyError.printStackTrace();
            }
        });
    }

    private void drawRoute(JSONObject data) {
        try {
            int numOfRoutes = data.getInt("numOfRoutes");
            // The count is capped at three because only three rows and colors exist; with fewer
            // routes, the remaining rows keep "/".
            if(numOfRoutes > 3) {
                numOfRoutes = 3;
            }
            String routesJson = data.getString("routes");
            JSONArray routes = new JSONArray(routesJson);

            for(int i = 0; i < numOfRoutes; i++) {
                JSONObject currentRoute = routes.getJSONObject(i);
                String polyline = currentRoute.getString("polyline");
                String duration = currentRoute.getString("duration");
                // Duration "1:25" gives hours 1 and minutes 25, shown as 1 + cp_h + 25 + cp_mins.
                // For "0:40", the hour part is left out and only the 40 minutes show.
                int hours = Integer.parseInt(duration.split(":")[0]);
                int minutes = Integer.parseInt(duration.split(":")[1]);
                String durationRes = "";

                double distance = currentRoute.getDouble("distance");

                if (hours > 0) {
                    durationRes = hours + getString(R.string.cp_h);
                }
                durationRes += minutes + getString(R.string.cp_mins);

                routeItems.get(i).setDuration(durationRes);
                // The distance is formatted by UnitLocale in the unit system that fits this
                // context.
                routeItems.get(i).setDistance(UnitLocale.getFormattedUnit(this, distance));

                try {
                    PolylineOptions routePolyline = new PolylineOptions();
                    routePolyline.addAll(DirectionUtils.decodePoly(polyline));
                    routePolyline.width(16);

                    // Index 0 gets polyline_3, index 1 polyline_2 and index 2 polyline_1, matching
                    // the row tints set in onCreate.
                    switch(i) {
                        case 1 :
                            routePolyline.color(getResources().getColor(R.color.commute_map_polyline_2));
                            break;
                        case 2 :
                            routePolyline.color(getResources().getColor(R.color.commute_map_polyline_1));
                            break;
                        default :
                            routePolyline.color(getResources().getColor(R.color.commute_map_polyline_3));
                            break;
                    }

                    Logger.debug("add polyline");
                    // A higher z draws on top, so route 0 covers the others. With three routes,
                    // the z values are 3, 2 and 1.
                    routePolyline.zIndex(numOfRoutes - i);
                    mMap.addPolyline(routePolyline);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Logger.error("Error: " + e.toString());
                }
            }

            // All rows are refreshed at once after every route has updated its item.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("ERROR: " + e.toString());
        }
    }

}
