// Stand-in for the Lokalise Android SDK's context wrapper (com.lokalise.android:sdk, not served
// here), used by the app's LokaliseActivity in attachBaseContext. There are no remote strings here,
// so the base context is returned unchanged.
package com.lokalise.sdk;

import android.content.Context;

public final class LokaliseContextWrapper {

    private LokaliseContextWrapper() {
    }

    public static Context wrap(Context base) {
        return base;
    }
}
