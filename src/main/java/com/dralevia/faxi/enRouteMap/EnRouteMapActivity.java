/*
 * A map screen with a custom action-bar title, plus helpers that draw an encoded route and follow
 * a driver's position. onCreate sets up the action bar, creates driverTimer and asks the map
 * fragment for the map. onMapReady stores the map and runs init once it has loaded, and init is
 * empty. updateDriversPosition schedules a poll every ten seconds that posts getDriverPosition to
 * a handler; each poll fetches the position and adds or moves the single driver marker. onDestroy
 * cancels the timer, and drawSavedRoute decodes a polyline string and replaces any route already
 * drawn.
 */
package com.dralevia.faxi.enRouteMap;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.StaticConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EnRouteMapActivity extends LokaliseActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady; drawSavedRoute and the position callback both call into it.
     */
    private GoogleMap mMap;
    private ArrayList<Marker> passengerMarkers = new ArrayList<>();
    /**
     * The single driver marker; it is null until the first fetched position is added.
     */
    private Marker driver;
    /**
     * Compared against in getDriverPosition; while it is null, every fetched position passes the
     * first check.
     */
    private LatLng startLocation;
    private Polyline routeLine;
    /**
     * Created in onCreate and cancelled in onDestroy; a cancelled Timer throws
     * IllegalStateException on a later schedule call.
     */
    private Timer driverTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_en_route_map);

        String title = getString(R.string.En_route_map);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root because setCustomView attaches it to the action bar.
            View customNav = inflater.inflate(R.layout.ab_login, null);

            TextView textView = customNav.findViewById(R.id.loginBar);
            textView.setText(title);

            actionBar.setCustomView(customNav);
        }

        driverTimer = new Timer();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.activeCommuteMap);
        // getMapAsync delivers the map to onMapReady on the main thread.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes the activity; the method returns true for every item, so all menu selections
        // count as handled.
        if(id == android.R.id.home){
            this.finish();
        }

        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // init waits for the map to finish loading, not merely for the GoogleMap object to exist.
        mMap.setOnMapLoadedCallback(this::init);
    }

    private void init() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops future polls of the timer once the activity is gone.
        driverTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackEnRouteMapActivity(EnRouteMapActivity.this);
    }

    private void drawSavedRoute(String routePoly) {
        try {
            PolylineOptions polyOptions = new PolylineOptions();
            // A null routePoly throws NullPointerException inside decodePoly before anything is
            // removed, so the old line stays and the error is only logged.
            polyOptions.addAll(decodePoly(routePoly));
            polyOptions.width(18);
            polyOptions.color(getResources().getColor(R.color.commute_map_polyline_1));

            Logger.debug("add polyline");
            // Removes the previous line so that at most one route is drawn at a time.
            if (routeLine != null) {
                routeLine.remove();
            }
            routeLine = mMap.addPolyline(polyOptions);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Logger.error("Error: " + e.toString());
        }
    }

    /**
     * Decodes the Encoded Polyline Algorithm Format: every coordinate is a delta from the previous
     * one, stored as 5-bit chunks in characters offset by 63. For example, "A@" gives 'A'
     * (65-63=2, so +1) and '@' (64-63=1, so -1), which is the point (0.00001, -0.00001).
     */
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            // A chunk with bit 0x20 set means more chunks follow; each chunk adds five higher bits
            // to result. A string that ends partway through a value makes charAt throw
            // StringIndexOutOfBoundsException.
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit carries the sign: 2 gives +1, while 1 gives ~0, which is -1.
            int dlat = ((result & 1 )!= 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Running totals are whole units of 1e-5 degrees.
            LatLng p = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            poly.add(p);
        }

        return poly;
    }

    private void getDriverPosition(String uid) {
        // Builds the position endpoint from the configured server base and the given uid.
        String url = StaticConstants.getServer(this.getApplicationContext())
                + "/api/user/" + uid + "/position?app=A";

        Logger.debug("UID: " + uid);
        Logger.debug("URL: " + url);

        NetworkController.getInstance().genericRequestGetJson(url,
                new NetworkController.JsonServerCallback() {
                    @Override
                    public void onSuccessResponse(JSONObject result) {
                        try {
                            // A missing or non-numeric lat or lng makes getDouble throw
                            // JSONException, which is logged and leaves the marker unchanged.
                            LatLng newPosition = new LatLng(result.getDouble("lat"), result.getDouble("lng"));

                            // A move counts when startLocation is unset or both latitude and
                            // longitude differ from it, and when either differs from the marker.
                            if (startLocation == null || (newPosition.latitude != startLocation.latitude && newPosition.longitude != startLocation.longitude)) {
                                // With no marker yet one is added; setPosition is reached only
                                // for an existing marker.
                                if (driver == null) {
                                    Logger.info("Adding first driver's location on map...");
                                    driver = mMap.addMarker(new MarkerOptions().position(newPosition));
                                } else if (newPosition.latitude != driver.getPosition().latitude || newPosition.longitude != driver.getPosition().longitude) {
                                    Logger.info("Updating driver's location on map...");
                                    driver.setPosition(newPosition);
                                } else {
                                    Logger.info("Driver's location hasn't changed...");
                                }
                            }
                        } catch (JSONException e) {
                            Logger.error("FaxiAPIError: " + e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only logged; the next timer tick simply tries again.
                        Logger.error(getString(R.string.Error) + error);
                    }
                });
    }

    private void updateDriversPosition(String idd) {
        // Handler() binds to the looper of the thread calling this method, so getDriverPosition
        // and its marker updates run there rather than on the Timer's background thread.
        final Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    try {
                        // Any exception from a poll is swallowed inside the posted runnable, so it
                        // never reaches the handler's thread.
                        getDriverPosition(idd);
                    } catch (Exception e) {
                    }
                });
            }
        };

        // A zero delay makes the first poll run at once, followed by fixed-delay repeats every 10
        // s; each call adds another task to the same timer.
        driverTimer.schedule(doAsynchronousTask, 0, 10000); // execute in every 10000 ms
    }
}
