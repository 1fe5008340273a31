/*
 * Keeps one SyncAdapter for the whole process: onCreate builds it under a static lock only when
 * none exists yet, and onBind hands out its binder, so onCreate must have run first.
 */
package com.dralevia.faxi.backgroundSync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the framework the SyncAdapter, which SyncManager then runs on its own thread.
 */
public class SyncService extends Service {

    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
