// Stand-in for the Lokalise Android SDK's LokaliseUpdateError (com.lokalise.android:sdk, not served
// here): the reason of a failed update. No update ever fails here, so it has no constants.
package com.lokalise.sdk;

public enum LokaliseUpdateError {
    ;
}
