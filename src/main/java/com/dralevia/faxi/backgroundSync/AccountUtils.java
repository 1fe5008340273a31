package com.dralevia.faxi.backgroundSync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;

/**
 * AccountUtils performs sync account management.
 */
public class AccountUtils {

    /**
     * The account type must match the type declared for the app's authenticator, and AUTHORITY
     * must match the sync adapter's content authority, or the framework will not connect them.
     */
    private static final String SYNC_ACCOUNT_TYPE = "com.dralevia.faxi.account";
    private static final String AUTHORITY = "com.dralevia.faxi";


    /**
     * Creates the app's sync account and enables periodic sync for it.
     * If the account already exists, this is only logged.
     */
    public static void CreateSyncAccount(Context context) {
        Account account = getAccount(context, SYNC_ACCOUNT_TYPE);
        // Get an instance of the Android account manager
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager != null) {
            // Returns false when the account already exists, so the sync settings below are
            // applied only on first creation.
            boolean accountCreated = accountManager.addAccountExplicitly(account, null, null);
            if (accountCreated) {
                Logger.debug("Sync account added.");
                // Marking the account syncable for AUTHORITY lets the framework schedule syncs for
                // it at all.
                ContentResolver.setIsSyncable(account, AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
                // sync interval in seconds (one hour)
                ContentResolver.addPeriodicSync(account, AUTHORITY, new Bundle(), 3600L);
            } else {
                Logger.debug("Sync account already added.");
            }
        }
    }

    public static void RemoveSyncAccount(Context context) {
        Account account = getAccount(context, SYNC_ACCOUNT_TYPE);
        // Get an instance of the Android account manager
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // removeAccountExplicitly needs API 22. Older devices use removeAccount, which is
        // asynchronous and has no callback here, so removal may still be pending when the log line
        // runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (accountManager != null) {
                accountManager.removeAccountExplicitly(account);
            }
        } else {
            if (accountManager != null) {
                accountManager.removeAccount(account, null, null);
            }
        }
        // Logged even when no AccountManager was obtained and nothing was removed.
        Logger.debug("Sync account removed.");
    }

    // Generate an account object
    private static Account getAccount(Context context, String accountType) {
        // The account name is the app_name string. If that string changes, the Account built here
        // no longer matches one created earlier.
        return new Account(AccountUtils.getAccountName(context), accountType);
    }

    private static String getAccountName(Context context) {
        return context.getString(R.string.app_name);
    }


    /**
     * Checks the actual master sync state through the Android system.
     *
     * @return GLOBAL state of the sync
     */
    public static boolean isMasterSyncEnabled() {
        // Device-wide switch. When it is off, no account syncs, whatever isBackgroundSyncEnabled
        // reports.
        return ContentResolver.getMasterSyncAutomatically();
    }


    /**
     * Checks the actual background sync state of the app's account through the Android system.
     *
     * @return sync state
     */
    public static boolean isBackgroundSyncEnabled(Context context) {
        Account mAccount = getAccount(context, AccountUtils.SYNC_ACCOUNT_TYPE);
        // Per-account flag only. Syncs actually run only if isMasterSyncEnabled is also true.
        return ContentResolver.getSyncAutomatically(mAccount, AUTHORITY);
    }


}
