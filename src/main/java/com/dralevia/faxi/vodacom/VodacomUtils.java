/*
 * Stores and reads Vodacom account settings (password, username, merchant ID, encryption key and a
 * linked flag) through VodacomEncryptedSharedPreferences, and builds random character strings for
 * keys. Every storage method first calls init with the Context and only then takes the shared
 * instance from getInstance, so that order must be kept. String readers return an empty string,
 * and the linked reader returns false, when nothing is stored. The AES password is generated on
 * the first call, saved under its own alias, and returned unchanged on later calls.
 */
package com.dralevia.faxi.vodacom;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Random;

public class VodacomUtils {
    public static final String VODACOM_ENCRYPTION_KEY_KEY = "vodacom_encryption_key";
    public static final String VODACOM_PASSWORD_KEY = "vodacom_password";
    public static final String VODACOM_USERNAME_KEY = "vodacom_username";
    /**
     * The stored key text says supplier while the constant says merchant; changing the string
     * would lose access to values already saved under it.
     */
    public static final String VODACOM_MERCHANT_ID_KEY = "vodacom_supplier_id";
    public static final String VODACOM_ACCOUNT_LINKED_KEY = "vodacom_account_linked";

    public static final String allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvxyz";


    /**
     * Returns the persisted AES password, creating and saving a new one when the alias is absent,
     * so repeated calls give the same value.
     */
    public static String getAES256EncryptionKey(final Context inContext) {
        VodacomEncryptedSharedPreferences.init(inContext);
        String reference = null;

        final String KEY_ALIAS = "aesPassword";
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();
        if (preferences.hasKey(KEY_ALIAS)) {
            // hasKey has already been checked, so the stored value is expected here rather than
            // the default.
            reference = preferences.getString(KEY_ALIAS, allowedChars);
        } else {
            // Shadows the class field inside this branch, so freshly generated passwords contain
            // digits only.
            final String allowedChars = "1234567890";
            // Gives a 32-character string of digits, each picked by SecureRandom.
            reference = VodacomUtils.generateRandomChars(allowedChars, 32);
            preferences.putString(KEY_ALIAS, reference);
        }

        return reference;
    }

    /**
     * Left-pads the password with zeros to 16 characters. For "abc" the pattern becomes "%013d%s",
     * giving thirteen zeros followed by "abc". The password must be shorter than 16 characters so
     * that the computed width is positive.
     */
    public static String generateAES128Key(String password) {
        final int KEY_LENGTH = 16; //left-pad with zeros to 16 characters
        final String PASSWORD_FORMAT = "%0" + (KEY_LENGTH - password.length()) + "d%s";
        return String.format(PASSWORD_FORMAT, 0, password);
    }


    public static String generateRandomChars(String candidateChars, int length) {
        StringBuilder sb = new StringBuilder();
        // Draws each index from SecureRandom, so every character of candidateChars is equally
        // likely at each position.
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            // An empty candidateChars makes nextInt(0) throw IllegalArgumentException, while a
            // length of zero returns an empty string.
            sb.append(candidateChars.charAt(random.nextInt(candidateChars.length())));
        }

        return sb.toString();
    }

    public static String getVodacomPasswordFromSecureStorage(final Context inContext) {
        VodacomEncryptedSharedPreferences.init(inContext);
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();
        return preferences.getString(VODACOM_PASSWORD_KEY, "");
    }

    public static void saveVodacomPasswordToSecureStorage(final Context inContext, final String password) {
        VodacomEncryptedSharedPreferences.init(inContext);
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();

        preferences.putString(VODACOM_PASSWORD_KEY, password);
    }

    public static String getVodacomEncryptionKeyFromSecureStorage(final Context inContext) {
        VodacomEncryptedSharedPreferences.init(inContext);
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();

        return preferences.getString(VODACOM_ENCRYPTION_KEY_KEY, "");
    }

    public static void saveEncryptionKeyToSecureStorage(final Context inContext, final String encryptionKey) {
        VodacomEncryptedSharedPreferences.init(inContext);
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();

        preferences.putString(VODACOM_ENCRYPTION_KEY_KEY, encryptionKey);
    }

    public static String getVodacomUsernameFromSecureStorage(final Context inContext) {
        VodacomEncryptedSharedPreferences.init(inContext);
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();

        return preferences.getString(VODACOM_USERNAME_KEY, "");

    }

    public static void saveVodacomUsernameToSecureStorage(final Context inContext, final String username) {
        VodacomEncryptedSharedPreferences.init(inContext);
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();

        preferences.putString(VODACOM_USERNAME_KEY, username);
    }

    public static String getVodacomMerchantIDFromSecureStorage(final Context inContext) {
        VodacomEncryptedSharedPreferences.init(inContext);
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();

        return preferences.getString(VODACOM_MERCHANT_ID_KEY, "");
    }

    public static void saveVodacomMerchantIDToSecureStorage(final Context inContext, final String vodacomMerchantId) {
        VodacomEncryptedSharedPreferences.init(inContext);
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();

        preferences.putString(VODACOM_MERCHANT_ID_KEY, vodacomMerchantId);
    }

    /**
     * Returns false both when the flag was never saved and when it was saved as false.
     */
    public static boolean getVodacomAccountLinkedFromSecureStorage(final Context inContext) {
        VodacomEncryptedSharedPreferences.init(inContext);
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();

        return preferences.getBoolean(VODACOM_ACCOUNT_LINKED_KEY, false);
    }

    public static void saveVodacomAccountLinkedToSecureStorage(final Context inContext, final boolean linked) {
        VodacomEncryptedSharedPreferences.init(inContext);
        VodacomEncryptedSharedPreferences preferences = VodacomEncryptedSharedPreferences.getInstance();

        preferences.putBoolean(VODACOM_ACCOUNT_LINKED_KEY, linked);
    }
}
