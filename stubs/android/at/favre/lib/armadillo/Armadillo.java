// Stand-in for Armadillo (at.favre.lib:armadillo, not served here): encrypted SharedPreferences.
// build() returns a SharedPreferences whose keys are stored as keyed SHA-256 hashes and whose values
// are stored AES-GCM encrypted (Base64 text) in the platform SharedPreferences file named prefName.
// The key is derived from the fingerprint: SHA-256 of the package name, ANDROID_ID and prefName.
// This is not Armadillo's storage format; only the builder calls the app makes are provided.
package at.favre.lib.armadillo;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Armadillo {

    private Armadillo() {
    }

    public static Builder create(Context context, String prefName) {
        return new Builder(context, prefName);
    }

    public static final class Builder {
        private final Context context;
        private final String prefName;
        private String fingerprint;

        private Builder(Context context, String prefName) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.prefName = prefName;
        }

        /** Binds the encryption key to this app on this device (package name + ANDROID_ID). */
        public Builder encryptionFingerprint(Context context) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            fingerprint = context.getPackageName() + "|" + (androidId == null ? "" : androidId);
            return this;
        }

        public SharedPreferences build() {
            String base = (fingerprint != null ? fingerprint : context.getPackageName()) + "|" + prefName;
            return new EncryptedSharedPreferences(context.getSharedPreferences(prefName, Context.MODE_PRIVATE),
                    sha256(base.getBytes(StandardCharsets.UTF_8)));
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
