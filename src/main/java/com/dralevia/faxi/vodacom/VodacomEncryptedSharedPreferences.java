/*
 * Keeps one encrypted SharedPreferences file, built with Armadillo, behind a process-wide
 * singleton with typed get and put helpers. init(Context) must run before getInstance, which
 * returns null until then. Each setter writes a single key through apply, and each getter returns
 * the given default when the key is absent.
 */
package com.dralevia.faxi.vodacom;

import android.content.Context;
import android.content.SharedPreferences;

import at.favre.lib.armadillo.Armadillo;

public class VodacomEncryptedSharedPreferences {
    private static VodacomEncryptedSharedPreferences instance;
    /**
     * Static and built only on the first init, so later init calls create new wrapper objects that
     * all share this one preferences file.
     */
    private static SharedPreferences preferences;
    private VodacomEncryptedSharedPreferences(Context context) {
        if (preferences == null) {
            // encryptionFingerprint(context) ties the file's encryption to a fingerprint taken
            // from the context given to the first init.
            preferences = Armadillo.create(context, "VodacomEncryptedSharedPreferences")
                    .encryptionFingerprint(context)
                    .build();
        }
    }

    public static VodacomEncryptedSharedPreferences getInstance() {
        return instance;
    }

    public synchronized static void init(Context context) {
        // Replaces the singleton on each call; getInstance returns whichever instance was created
        // last.
        instance = new VodacomEncryptedSharedPreferences(context);
    }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }

    public void clearEncryptedPrefs() {
        // Removes every key in the file, not only the Vodacom entries.
        preferences.edit().clear().apply();
    }

    public void putString(String k, String v) {
        preferences.edit().putString(k, v).apply();
    }

    public String getString(String k, String defaultValue) {
        return preferences.getString(k, defaultValue);
    }

    public void putInt(String k, int v) {
        preferences.edit().putInt(k, v).apply();
    }

    public int getInt(String k, int defaultValue) {
        return preferences.getInt(k, defaultValue);
    }

    public void putFloat(String k, float v) {
        preferences.edit().putFloat(k, v).apply();
    }

    public float getFloat(String k, float defaultValue) {
        return preferences.getFloat(k, defaultValue);
    }

    public void putLong(String k, long v) {
        preferences.edit().putLong(k, v).apply();
    }

    public long getLong(String k, long defaultValue) {
        return preferences.getLong(k, defaultValue);
    }

    public void putBoolean(String k, boolean v) {
        preferences.edit().putBoolean(k, v).apply();
    }

    public boolean getBoolean(String k, boolean defaultValue) {
        return preferences.getBoolean(k, defaultValue);
    }
}
