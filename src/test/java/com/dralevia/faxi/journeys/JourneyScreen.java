package com.dralevia.faxi.journeys;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.StartJourneyDialog;
import com.dralevia.faxi.pocs.SimplePoCSService;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.StaticConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import com.dralevia.faxi.model.ui.TransportModeSliderView;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;



/** Drives the journeys tab as a user does: signed in, launcher, journeys tab, start dialog. */
final class JourneyScreen {

    final NavigationActivity activity;
    final Journeys journeys;

    private JourneyScreen(NavigationActivity activity) {
        this.activity = activity;
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);
        this.journeys = (Journeys) activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    static JourneyScreen open(String email, String password) throws Exception {
        Backend.pointAppAtBackend();
        assertNull(Backend.logIn(email, password));
        return new JourneyScreen(Robolectric.buildActivity(NavigationActivity.class).setup().get());
    }

    <T extends View> T view(int id) {
        return journeys.requireView().findViewById(id);
    }

    /** Taps "start journey", picks the slider section of the mode (0 driver, 1 passenger, 2 walker, 3 cyclist). */
    Dialog openStartDialog(int transportMode) {
        spaceTaps();
        view(R.id.journeys_start).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = null;
        StringBuilder shown = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown.append(d.getClass().getName()).append(' ');
            dialog = d instanceof StartJourneyDialog && d.isShowing() ? d : dialog;
        }
        assertTrue("no start dialog among " + shown + ", service active " + SimplePoCSService.isActive, dialog != null);
        TransportModeSliderView slider = dialog.findViewById(R.id.bs_transport_mode);
        int section = transportMode == 2 ? 0 : transportMode == 3 ? 1 : transportMode == 0 ? 2 : 3;
        float x = slider.getWidth() * (section + 0.5f) / 4f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return dialog;
    }

    /** Starts a journey in the given mode through the dialog and waits for the running journey. */
    ActiveJourney startJourney(int transportMode) {
        Dialog dialog = openStartDialog(transportMode);
        spaceTaps();
        dialog.findViewById(R.id.bs_journey_confirm).performClick();
        if (transportMode != 1) {
            Backend.await(() -> UserHelper.getRunningJourney() != null);
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return UserHelper.getRunningJourney();
    }

    /**
     * Taps the first person in the passenger's inner circle, as a passenger joins a found driver,
     * and waits for the running journey. The tapped person pulses without end, which the host's
     * choreographer would run forever under idle(): frames are paused and the clock stepped.
     */
    ActiveJourney joinFirstInCircle() {
        RecyclerView circle = view(R.id.inner_circle_recycler);
        ShadowLooper.idleMainLooper();
        assertTrue("no person laid out in the circle", circle.getChildCount() > 0);
        spaceTaps();
        ShadowChoreographer.setPaused(true);
        circle.getChildAt(0).findViewById(R.id.person_photo).performClick();
        long end = System.currentTimeMillis() + 10_000;
        while (UserHelper.getRunningJourney() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return UserHelper.getRunningJourney();
    }

    /** The app's click listeners drop a second tap on a view within 500 ms of the real clock. */
    static void spaceTaps() {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Clicks the view showing this text in the latest dialog. */
    static void clickInLatestDialog(String text) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View button = find(root, text);
        assertTrue("no " + text + " in the dialog", button != null);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            View target = v;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            return target;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The stand-in's answer to a GET through the app's own NetworkController. */
    static JSONObject get(String path) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        AtomicReference<VolleyError> failure = new AtomicReference<>();
        NetworkController.getInstance().genericRequestGetJson(
                StaticConstants.getServer(RuntimeEnvironment.getApplication()) + path,
                new NetworkController.JsonServerCallback() {
                    @Override
                    public void onSuccessResponse(JSONObject result) {
                        answer.set(result);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failure.set(error);
                    }
                });
        Backend.await(() -> answer.get() != null || failure.get() != null);
        assertNull(failure.get());
        return answer.get();
    }

    /** The status the stand-in holds for the journey of this trax (via the app's history call). */
    static String serverStatus(int jid) throws Exception {
        JSONArray history = get("/api/user/" + UserHelper.getUser().getId()
                + "/journey/history?count=50&offset=0&oid=0").getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            if (history.getJSONObject(i).getInt("id_journey") == jid) {
                return history.getJSONObject(i).getString("status");
            }
        }
        return null;
    }

    /** The server journey id of a trax. */
    static int serverJid(ActiveJourney journey) {
        return get("/api/user/" + UserHelper.getUser().getId() + "/journey?trax_id=" + journey.getTraxid())
                .optInt("id_journey", 0);
    }

    /**
     * The tracking service, created as the system creates it. As a rule it is destroyed after the
     * test, as the system would end it, since the service's state is static.
     */
    static final class TrackingService extends ExternalResource {
        private ServiceController<SimplePoCSService> controller;

        ServiceController<SimplePoCSService> create(Intent intent) {
            controller = Robolectric.buildService(SimplePoCSService.class, intent).create();
            return controller;
        }

        /** Creates it and lists it as running, as the system answers the app's running-service check. */
        ServiceController<SimplePoCSService> createRunning(Intent intent) {
            create(intent);
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(RuntimeEnvironment.getApplication(), SimplePoCSService.class);
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(running));
            return controller;
        }

        @Override
        protected void after() {
            if (SimplePoCSService.isActive && controller != null) {
                controller.destroy();
            }
        }
    }
}
