/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key made from the UTF-8 bytes of a
 * key string. The encrypted form is a fresh random 16-byte IV, then the ciphertext, all
 * Base64-encoded. The String overloads do the encoding and framing and hand the cipher work to the
 * byte-array overloads, so decrypt(key, encrypt(key, s)) gives back s. encrypt(String, String)
 * refills the static ivBytes buffer through generateIV before it is read, while decrypt takes the
 * IV from the message itself.
 */
package com.dralevia.faxi.vodacom;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESCrypt {

    /**
     * PKCS7 padding rounds the ciphertext up to the next 16-byte block, and adds a whole block
     * when the input is already a multiple of 16.
     */
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String CHARSET = "UTF-8";
    public static boolean DEBUG_LOG_ENABLED = false;
    private static final int IV_SIZE = 16;
    private static final String TAG = "AESCrypt";
    /**
     * Written by generateIV and read by encrypt(String, String) just afterwards; its contents
     * carry no meaning outside that pair of steps.
     */
    private static final byte[] ivBytes = new byte[IV_SIZE];

    public static void generateIV() {
        SecureRandom random = new SecureRandom();
        random.nextBytes(ivBytes);
    }

    public static String encrypt(String key, String value) throws GeneralSecurityException {

        try {

            // The key string's UTF-8 bytes become the AES key, so it must encode to 16, 24 or 32
            // bytes, or cipher init throws InvalidKeyException.
            final SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(CHARSET), "AES");
            AESCrypt.generateIV();

            byte[] encrypted = encrypt(
                    skeySpec,
                    ivBytes,
                    value.getBytes(CHARSET)
            );

            // Output is the IV followed by the ciphertext, Base64 encoded
            byte[] ivCiphertext = new byte[ivBytes.length + encrypted.length];
            // Example: a 5-byte value pads to 16 bytes of ciphertext, giving 16 + 16 = 32 bytes,
            // which Base64 turns into 44 characters.
            System.arraycopy(ivBytes, 0, ivCiphertext, 0, ivBytes.length);
            System.arraycopy(encrypted, 0, ivCiphertext, ivBytes.length, encrypted.length);

            return Base64.encodeToString(ivCiphertext, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            if (DEBUG_LOG_ENABLED) Log.e(TAG, "UnsupportedEncodingException ", e);
            // Wrapping keeps GeneralSecurityException as the method's only checked exception; Java
            // always supports UTF-8, so this path is not expected to run.
            throw new GeneralSecurityException(e);
        }
    }

    public static byte[] encrypt(
            SecretKeySpec skeySpec,
            byte[] iv,
            byte[] clear
    ) throws GeneralSecurityException {

        final Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

        return cipher.doFinal(clear);
    }

    public static String decrypt(String key, String encrypted) throws GeneralSecurityException {
        try {
            final SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(CHARSET), "AES");
            byte[] encryptedBytes = Base64.decode(encrypted, Base64.NO_WRAP);
            // The first IV_SIZE bytes hold the IV, the rest is the ciphertext
            byte[] initializationVector = new byte[IV_SIZE];
            // Input that decodes to fewer than 16 bytes makes this copy throw an
            // IndexOutOfBoundsException rather than a GeneralSecurityException.
            System.arraycopy(encryptedBytes, 0, initializationVector, 0, IV_SIZE);

            byte[] encryptedSubArray = new byte[encryptedBytes.length - IV_SIZE];
            System.arraycopy(encryptedBytes, IV_SIZE, encryptedSubArray, 0, encryptedBytes.length - IV_SIZE);

            byte[] decryptedBytes = decrypt(skeySpec, initializationVector, encryptedSubArray);
            return new String(decryptedBytes, CHARSET);
        } catch (UnsupportedEncodingException e) {
            if (DEBUG_LOG_ENABLED) Log.e(TAG, "UnsupportedEncodingException ", e);
            throw new GeneralSecurityException(e);
        }
    }

    public static byte[] decrypt(
            SecretKeySpec skeySpec,
            byte[] iv,
            byte[] encrypted
    ) throws GeneralSecurityException {

        final Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));

        // A wrong key or altered ciphertext usually fails here with a BadPaddingException; an IV
        // that is not 16 bytes long fails earlier at init.
        return cipher.doFinal(encrypted);
    }

    private AESCrypt() {
    }
}
