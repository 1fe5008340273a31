// Stand-in for Play in-app updates' AppUpdateManager (com.google.android.play:app-update, not
// served here): only the two calls the app makes. The instance from AppUpdateManagerFactory always
// reports UPDATE_NOT_AVAILABLE and never starts an update flow.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;

public interface AppUpdateManager {

    Task<AppUpdateInfo> getAppUpdateInfo();

    boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
                                     int requestCode) throws IntentSender.SendIntentException;
}
