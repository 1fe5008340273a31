/*
 * Application class that runs one-time process setup in onCreate and tracks whether the process is
 * in the foreground. onCreate stores the base context, registers itself with the process
 * lifecycle, then initializes logging, the database, network, geofence and encrypted-preferences
 * helpers, the Lokalise, Instabug, Crashlytics and Firebase tracking services, schedules log
 * upload and the working-hours reminder, requests the Firebase instance token and finally applies
 * the saved theme. The ON_START and ON_STOP callbacks update the static isAppInForeground flag
 * that isIsAppInForeground returns. userPassword and userEmail are public static strings that
 * start empty and are not written in this class.
 */
package com.dralevia.faxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.instabug.bug.BugReporting;
import com.instabug.crash.CrashReporting;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.lokalise.sdk.Lokalise;
import com.lokalise.sdk.LokaliseCallback;
import com.lokalise.sdk.LokaliseUpdateError;
import com.dralevia.faxi.events.firebase.FirebaseTracker;
import com.dralevia.faxi.geofence.GeofenceController;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.log.logentries.logger.AndroidLogger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.db.DatabaseHelper;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.scheduler.Scheduler;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.Constants;
import com.dralevia.faxi.utils.FaxiEncryptedSharedPreferences;
import com.dralevia.faxi.utils.ThemeHelper;
import com.dralevia.faxi.utils.Utils;

import java.io.IOException;

public class FaxiApp extends MultiDexApplication implements LifecycleObserver {

    private static final String TAG = "FaxiApp";

    /**
     * Null until onCreate assigns it, so anything reading it must run after that assignment.
     */
    private static Context mContext;

    // whether the app is in foreground, updated on process lifecycle start/stop
    private static boolean isAppInForeground = true;

    public static String userPassword = "";
    public static String userEmail = "";

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before initLogentries, which passes mContext to AndroidLogger.
        mContext = getBaseContext();
        // The annotated methods below are only dispatched through this registration; without it
        // isAppInForeground would stay true.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // initialization of Android Log bag tracking system
        initLogentries();

        // These helpers are initialized before initInstabug and initCrashlytics, which read the
        // current user through UserHelper.
        DatabaseHelper.init(this);

        NetworkController.init(this);
        GeofenceController.init(this);

        FaxiEncryptedSharedPreferences.init(this);

        initLokalise();
        initInstabug();
        initCrashlytics();
        FirebaseTracker.init(this);

        Scheduler.scheduleLogUpload(this);
        Scheduler.handleWorkingHoursReminder(this, false);

        // Retrieve an instance of the FirebaseInstanceId.
        FirebaseInstanceId.getInstance()
                .getInstanceId().addOnSuccessListener(instanceIdResult -> {
            // Runs later, after the token request succeeds; no failure listener is added, so a
            // failed request stores no id.
            String newToken = instanceIdResult.getToken();

            Logger.debug(TAG, "REG_ID: " + newToken);

            Utils.storeRegId(getApplicationContext(), newToken);
        });

        // setup application theme based on user's choice
        initAppTheme();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // attachBaseContext runs before onCreate, so the secondary dex files are installed before
        // any of the setup there runs.
        MultiDex.install(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        isAppInForeground = true;
        Logger.debug(TAG, "App is in foreground");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        isAppInForeground = false;
        Logger.debug(TAG, "App is in background");
    }

    /**
     * Returns true before the first lifecycle event, since the flag starts true.
     */
    public static boolean isIsAppInForeground() {
        return isAppInForeground;
    }

    /**
     * Creates the AndroidLogger with fixed options, then enables remote logging only when
     * ConfigurationUtils.isProdOnly returns true; an IOException is logged and startup continues.
     */
    private void initLogentries() {
        try {
            // Initialization of Android Log bag tracking system.
            AndroidLogger.createInstance(mContext,
                    true,
                    false,
                    false,
                    null,
                    0,
                    "<LOGENTRIES_TOKEN>",
                    false);
            // If app is not prod version then disable remote logging!
            AndroidLogger.setRemoteLoggingEnabled(ConfigurationUtils.isProdOnly(mContext));
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, "Error setting up Logentries: " + e.toString());
        }
    }

    /**
     * Initializes Lokalise, starts a translation update and registers a callback that only logs
     * its outcome. Only SQLiteCantOpenDatabaseException is caught; any other exception propagates
     * out of onCreate.
     */
    private void initLokalise() {
        try {
            Lokalise.init(this, Constants.LOKALISE_SDK_KEY, Constants.LOKALISE_PROJECT_ID);
            Lokalise.updateTranslations();

            Lokalise.addCallback(new LokaliseCallback() {
                @Override
                public void onUpdateNotNeeded() {
                    Logger.debug("Lokalise onUpdateNotNeeded");
                }

                @Override
                public void onUpdated(long oldVersion, long newVersion) {
                    Logger.debug("Lokalise translation updated old version: " + oldVersion + " new version: " + newVersion);
                }

                @Override
                public void onUpdateFailed(LokaliseUpdateError error) {
                    Logger.debug("Lokalise onUpdateFailed " + error.toString());
                }
            });
        } catch (SQLiteCantOpenDatabaseException e) {
            Logger.error(TAG, "SQLiteCantOpenDatabaseException");
            e.printStackTrace();
        }
    }

    /**
     * Builds Instabug with no invocation gesture, enables crash reporting and screenshots through
     * media projection, limits attachment types, then identifies the current user. Any exception
     * is logged so startup carries on.
     */
    private void initInstabug() {
        try {
            new Instabug.Builder(this, Constants.instabugKey)
                    .setInvocationEvents(InstabugInvocationEvent.NONE)
                    .build();

            // Enable crash recording
            CrashReporting.setState(Feature.State.ENABLED);
            // restrict type of attachments
            BugReporting.setAttachmentTypesEnabled(false, true, true, true);
            BugReporting.setScreenshotByMediaProjectionEnabled(true);

            String userName = "N/A";
            // This local hides the static userEmail field, which this method leaves unchanged.
            String userEmail = "N/A";
            User user = UserHelper.getUser();
            // With no user, or a null login or email, the value sent is "N/A".
            if (user != null) {
                userName = user.getLogin() != null ? UserHelper.getUser().getLogin() : "N/A";
                userEmail = user.getEmail() != null ? UserHelper.getUser().getEmail() : "N/A";
            }
            Instabug.identifyUser(userName, userEmail);
        } catch (Exception e) {
            Logger.error(TAG, "Instabug exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Falls back to "N/A" when there is no user or no id; collection is enabled on each start, and
     * nothing here catches exceptions.
     */
    private void initCrashlytics() {
        User user = UserHelper.getUser();
        String userIdentifier = "N/A";
        if (user != null && user.getId() != null) {
            userIdentifier = user.getId();
        }
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
        firebaseCrashlytics.setUserId(userIdentifier);
    }

    /**
     * Reads APP_THEME from the private THEME_PREFERENCES file, defaulting to "default". When
     * Constants.IS_DARK_MODE_ENABLED is false, "light" is applied whatever was saved.
     */
    private void initAppTheme() {
        String defaultTheme = "default";
        SharedPreferences generalSettings =
                getSharedPreferences("THEME_PREFERENCES",
                Context.MODE_PRIVATE);
        String savedTheme = generalSettings.getString("APP_THEME",
                defaultTheme);

        if (savedTheme != null && Constants.IS_DARK_MODE_ENABLED) {
            ThemeHelper.applyTheme(savedTheme, this);
        } else {
            ThemeHelper.applyTheme("light", this);
        }
    }
}
