/*
 * Runs on each sync of the app's account. It first resends unsent reports if a user is stored,
 * then stops the running journey once its estimated arrival has passed.
 * AbstractThreadedSyncAdapter calls onPerformSync on a background thread, so both steps run off
 * the main thread.
 */
package com.dralevia.faxi.backgroundSync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.pocs.CommuteUtils;

class SyncAdapter extends AbstractThreadedSyncAdapter {


    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Logger.debug("onPerformSync: SYNC TRIGGERED!");


        // Only the resend needs a user; the journey check below runs either way.
        if (UserHelper.getUser() != null) {
            // try to send all collected unsent reports
            CommuteUtils.checkUnsentTrax(getContext());
        }


        // stop a running journey whose estimated arrival has already passed
        ActiveJourney jn = UserHelper.getRunningJourney();

        // Arrival is compared with System.currentTimeMillis, so it is epoch milliseconds. Example:
        // an arrival at 10:00 and a sync at 10:30 stops the journey. A sync at 09:59 leaves the
        // journey running until a later sync.
        if ((jn != null) && (jn.getEstimatedArrival() < System.currentTimeMillis())) {
            // time to stop current active trip
            CommuteUtils.stopJourney(getContext(), "BACKGROUND-REFRESH-TIMEOUT-STOP");
        }
    }
}
