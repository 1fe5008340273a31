package com.dralevia.faxi.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralevia.faxi.testsupport.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Drives screens as a user does: taps (past the app's double-tap guard), typing, screen texts. */
public final class Screen {

    private Screen() {
    }

    private static final Map<View, Long> LAST_TAP = new WeakHashMap<>();

    /** Lets the app's 500 ms double-tap guard pass (on the wall and the looper clock), then taps the view. */
    public static void tap(View view) {
        Long last = LAST_TAP.get(view);
        long wait = last == null ? 0 : last + 600 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        LAST_TAP.put(view, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Forgets earlier tests' starts; sets what a device has and Robolectric leaves unset: ANDROID_ID. */
    public static void begin() {
        STARTED.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2b9c0d7e1a3b46");
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Every text shown under the view, joined by new lines. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText().toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of the dialog shown last that still shows, or "" when none shows. */
    public static String dialogTexts() {
        Dialog dialog = showingDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The dialog shown last that still shows (one shown again later may have been closed since). */
    private static Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    public static Dialog latestDialog() {
        Dialog dialog = showingDialog();
        assertNotNull("no dialog shows", dialog);
        return dialog;
    }

    private static final List<Intent> STARTED = new ArrayList<>();

    /** The activity of that class started (and not yet followed), or null. */
    public static Intent started(Class<?> cls) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent next; (next = app.getNextStartedActivity()) != null; ) {
            STARTED.add(next);
        }
        for (Intent intent : STARTED) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Starts the activity of that class that the app started, with its intent, as the system does. */
    public static <T extends Activity> T follow(Activity parent, Class<T> cls) {
        Intent next = started(cls);
        assertNotNull(parent.getClass().getSimpleName() + " started no " + cls.getSimpleName(), next);
        STARTED.remove(next);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Hands the child's result back to the parent that started it for a result. */
    public static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the view (or, for null, the latest dialog) shows the text; says what shows if not. */
    public static void awaitText(View view, String text) {
        try {
            Backend.await(() -> (view == null ? dialogTexts() : texts(view)).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown; shown: " + (view == null ? dialogTexts() : texts(view)));
        }
    }
}
