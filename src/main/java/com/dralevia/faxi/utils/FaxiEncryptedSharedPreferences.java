/*
 * Wraps an Armadillo-encrypted SharedPreferences behind one app-wide instance. init must run first
 * with a Context, after which getInstance hands out the object whose methods read and write
 * through the shared static preferences. Writes use apply, so they reach memory at once and the
 * disk asynchronously.
 */
package com.dralevia.faxi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import at.favre.lib.armadillo.Armadillo;

/**
 * Encrypted store for the session id and the login credentials.
 */
public class FaxiEncryptedSharedPreferences {
    private static FaxiEncryptedSharedPreferences instance;
    private static SharedPreferences preferences;

    private FaxiEncryptedSharedPreferences(Context context) {
        preferences = Armadillo.create(context, "FaxiEncryptedSharedPreferences")
                .encryptionFingerprint(context)
                .build();
    }

    public static FaxiEncryptedSharedPreferences getInstance() {
        // Returns null until init has run.
        return instance;
    }

    public synchronized static void init(Context context) {
        // Each call builds a new instance and also replaces the static preferences that every
        // instance reads.
        instance = new FaxiEncryptedSharedPreferences(context);
    }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }

    public void clearEncryptedPrefs() {
        preferences.edit().clear().apply();
    }

    public void putString(String k, String v) {
        preferences.edit().putString(k, v).apply();
    }

    public String getString(String k, String defaultValue) {
        return preferences.getString(k, defaultValue);
    }
}
