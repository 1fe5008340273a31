/*
 * Wraps Firebase Analytics in a singleton that is created on first init and reports screen views
 * and named events with string or int parameters. The constructor sets the analytics user ID and
 * the platformId user property from UserHelper, or placeholders when reading the user fails. It
 * also decides through ConfigurationUtils.isProdOnly whether anything is sent. getFirebaseTracker
 * hands out the instance and throws until init has run. Each tracking method checks the shared
 * isTrackingEnabled flag first: when it is false the method only writes a debug log line and
 * returns.
 */
package com.dralevia.faxi.events.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.utils.ConfigurationUtils;

@SuppressWarnings("unused")
public class FirebaseTracker {

    /**
     * Set once by init and never reset, so later init calls keep the first instance.
     */
    private static FirebaseTracker mThis;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Starts as true, but the constructor overwrites it. Once init has run, the value comes from
     * isProdOnly and is shared by all calls.
     */
    private static boolean isTrackingEnabled = true;

    private FirebaseTracker(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setUserId(getUserId());
        mFirebaseAnalytics.setUserProperty("platformId", getPlatformId());
        isTrackingEnabled = ConfigurationUtils.isProdOnly(context);
    }

    /**
     * A null argument does not clear anything: it falls back to the value read from UserHelper, or
     * to "noUser" or "noPlatformId" if that read fails.
     */
    public void setupUserAfterLoggingIn(String uid, String platformId) {
        Logger.debug("Updating Firebase tracker with uid: " + uid + " and platformId: " + platformId);
        if (mFirebaseAnalytics != null) {
            if (uid == null) {
                mFirebaseAnalytics.setUserId(getUserId());
            } else {
                mFirebaseAnalytics.setUserId(uid);
            }
            if (platformId == null) {
                mFirebaseAnalytics.setUserProperty("platformId", getPlatformId());
            } else {
                mFirebaseAnalytics.setUserProperty("platformId", platformId);
            }
        }
    }


    public static void init(Context context) {
        // Later calls are ignored once an instance exists, so only the first Context is passed to
        // FirebaseAnalytics.getInstance.
        if (mThis == null)
            mThis = new FirebaseTracker(context);
    }


    /**
     * @throws IllegalStateException Thrown if {@link #init(Context)} was not called first
     */
    public static FirebaseTracker getFirebaseTracker() throws IllegalStateException {
        if (mThis == null) {
            throw new IllegalStateException("FirebaseTracker is not initialised. Call GaTracker.init() in your Application sub class.");
        }
        return mThis;
    }

    /**
     * Measures Events, in this case we only really deal with cat, action, label
     */
    public void trackEvent(String category, String action) {
        trackEvent(category, action, null, null);
    }

    /**
     * Measures Events, in this case we only really deal with cat, action, label
     */
    public void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, null);
    }

    /**
     * Measures Events, in this case we only really deal with cat, action, label
     */
    public void trackEvent(String category, String action, String label, String value) {

        // The flag is checked before the Bundle is built, so while tracking is disabled no
        // Firebase call happens and only the log line records the event.
        if (!isTrackingEnabled) {
            Logger.debug("trackEvents: category - " + category + ", action - " + action + ", label - " + label + ", value - " + value);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        if (label != null) {
            bundle.putString("label", label);
        }
        if (value != null) {
            bundle.putString("value", value);
        }
        // category becomes the Firebase event name and the other arguments are parameters. For
        // example, ("ticket", "buy", null, "3") sends event "ticket" with action "buy", value "3"
        // and no label key.
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Measures Events together with the screen they happened on, in this case we only really deal with cat, action
     */
    public void trackEventWithScreen(String category, String screen, String action) {
        if (!isTrackingEnabled) {
            Logger.debug("trackEventWithScreen " +
                    "category: " + category + ", screen: " + screen + ", action: " + action);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        // The screen is sent as the "firebase_screen" parameter, and only when it is non-null.
        if (screen != null) {
            bundle.putString("firebase_screen", screen);
        }
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Measures Events, in this case we only really deal with cat, action
     */
    public void trackEventWithIntValue(String category, String action, int value) {

        if (!isTrackingEnabled) {
            Logger.debug("trackEvents: category - " + category + ", action - " + action + ", label - , value - " + value);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        // Zero is treated as absent: a value of 0 sends only the action, the same bundle as
        // trackEvent(category, action), while 5 adds an int value of 5.
        if (value != 0) {
            bundle.putInt("value", value);
        }
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Measures Events and adds all parameters from bundle
     */
    public void trackEventWithBundle(String category, String action, String label, Bundle eventBundle) {
        if (!isTrackingEnabled) {
            Logger.debug("trackEvents: category - " + category + ", action - " + action + ", bundle - " + String.valueOf(eventBundle));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        if (label != null) {
            bundle.putString("label", label);
        }
        if (eventBundle != null) {
            // putAll runs after action and label are set, so "action" or "label" keys in
            // eventBundle overwrite the explicit arguments.
            bundle.putAll(eventBundle);
        }
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Measures Events and adds all parameters from bundle
     */
    public void trackEventWithBundle(String category, Bundle bundle) {
        if (!isTrackingEnabled) {
            Logger.debug("trackEvents: category - " + category + ", " + " - " + " bundle - " + String.valueOf(bundle));
            return;
        }
        // The caller's bundle is passed as it is, with no action key added.
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Measure Activities themselves
     */
    public void trackScreen(Activity activity, String screenName) {
        if (!isTrackingEnabled) {
            Logger.debug("screenView: activity - " + activity + ", screenName - " + screenName);
            return;
        }
        // The third argument of setCurrentScreen overrides the screen class name; passing null
        // leaves Firebase to use its default.
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    private String getUserEmail() {
        String email = "noEmail";
        try {
            email = UserHelper.getUser().getEmail();
        } catch (NullPointerException ignored) {
        }

        return email;
    }

    private String getUserId() {
        String userId = "noUser";
        try {
            // If UserHelper.getUser() returns null, the call throws NullPointerException and the
            // "noUser" placeholder stays. A user that is present but has a null ID makes this
            // return null.
            userId = UserHelper.getUser().getId();
        } catch (NullPointerException ignored) {
        }

        return userId;
    }

    private String getPlatformId() {
        String userId = "noPlatformId";
        try {
            // Catches any Exception, not only NullPointerException, and falls back to
            // "noPlatformId". String.valueOf turns the result into text.
            userId = String.valueOf(UserHelper.getUser().getIdpltf());
        } catch (Exception ignored) {
        }

        return userId;
    }

}
