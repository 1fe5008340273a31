// Host stand-in: starts the program as its users run it here, with Robolectric as the device.
// It starts the backend stand-in, points the app at it through the app's own custom-server
// setting (SelectServer_Prefs / current_server) and the Google geocode/directions addresses at
// its answers, runs the map on the map-host stand-in, launches FaxiApp and the launcher
// NavigationActivity, follows the activities the app starts, then prints the texts the screen
// shows (top to bottom) and writes a PNG of the screen to target/screen.png.
//   mvn -B -q test -Dtest=StartApp                      (a new user: onboarding)
//   mvn -B -q test -Dtest=StartApp -Dstart.user=alice@example.com -Dstart.password=password1
package hoststandin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.StaticConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi", shadows = ShadowSupportMapFragment.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        StaticConstants.updateSelectedServer(app, server.httpsUrl());
        StaticConstants.geoCoderAPIUrl = server.httpUrl() + "/maps/api/geocode/";
        StaticConstants.directionAPIUrl = server.httpUrl() + "/maps/api/directions/";

        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            logIn(user, System.getProperty("start.password", ""));
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(NavigationActivity.class, launch).setup().get();
        settle();
        // Like the device, open each activity the app starts (a permission request is the system's).
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                settle();
            }
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : visibleTexts(root)) {
            System.out.println(text);
        }
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath() + " ==");
        server.stop();
    }

    private static void logIn(String email, String password) {
        final Object[] result = new Object[1];
        NetworkController.getInstance().logIn(email, password, false, null, "Faxi",
                new NetworkController.EntityServerCallback() {
                    @Override
                    public void onSuccessResponse(Entity entity) {
                        result[0] = "ok";
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        result[0] = error;
                    }
                });
        long end = System.currentTimeMillis() + 10_000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            idleBriefly();
        }
        if (result[0] != "ok") {
            throw new IllegalStateException("log-in failed: " + result[0]);
        }
    }

    /** Lets the main looper and the network answers run for a couple of seconds. */
    private static void settle() {
        long end = System.currentTimeMillis() + 2_000;
        while (System.currentTimeMillis() < end) {
            idleBriefly();
        }
    }

    private static void idleBriefly() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the text views on the screen, ordered by their place on it. */
    private static List<String> visibleTexts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        views.sort((a, b) -> {
            int[] pa = new int[2];
            int[] pb = new int[2];
            a.getLocationOnScreen(pa);
            b.getLocationOnScreen(pb);
            return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
        });
        List<String> texts = new ArrayList<>();
        for (View v : views) {
            texts.add(((TextView) v).getText().toString().trim());
        }
        return texts;
    }

    private static void collect(View view, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
