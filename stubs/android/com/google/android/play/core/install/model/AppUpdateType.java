// Stand-in for Play in-app updates' AppUpdateType constants (com.google.android.play:app-update,
// not served here), with the library's values.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
