// Stand-in for the Lokalise Android SDK's LokaliseCallback (com.lokalise.android:sdk, not served
// here): the outcome of a translations update. Here only onUpdateNotNeeded() is ever called.
package com.lokalise.sdk;

public interface LokaliseCallback {

    void onUpdateNotNeeded();

    void onUpdated(long oldBundleId, long newBundleId);

    void onUpdateFailed(LokaliseUpdateError error);
}
