// Stand-in for Play in-app updates' AppUpdateInfo (com.google.android.play:app-update, not served
// here): the answer of AppUpdateManager.getAppUpdateInfo(); here always "no update available",
// with no update type allowed.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
    static final AppUpdateInfo NO_UPDATE = new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE);

    private final int updateAvailability;

    private AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
