// Stand-in for the Lokalise Android SDK (com.lokalise.android:sdk, not served here; over-the-air
// translations). There are no remote translations here: updateTranslations() finds nothing to
// update and reports onUpdateNotNeeded() to the registered callbacks, posted to the main thread
// (so a callback added right after updateTranslations(), as the app does, is told too). The app's
// own string resources are used unchanged.
package com.lokalise.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Lokalise {
    private static final List<LokaliseCallback> sCallbacks = new CopyOnWriteArrayList<>();

    private Lokalise() {
    }

    public static void init(Context context, String sdkToken, String projectId) {
    }

    public static void updateTranslations() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (LokaliseCallback callback : sCallbacks) {
                callback.onUpdateNotNeeded();
            }
        });
    }

    public static void addCallback(LokaliseCallback callback) {
        if (callback != null && !sCallbacks.contains(callback)) {
            sCallbacks.add(callback);
        }
    }
}
