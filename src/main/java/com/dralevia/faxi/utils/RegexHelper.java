package com.dralevia.faxi.utils;

import android.content.Context;
import android.content.res.Resources;

import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RegexHelper {

    private final static String TAG = "RegexHelper:";

    /**
     * Returns the value from the property file for the provided regex key
     *
     * @param context used to get the resource
     * @param regexKey key to lookup in the property file.
     * @return key value from the file, or a built-in default if the file can't be read (null for unknown keys).
     */
    public static String getRegexValue(Context context, String regexKey) {
        Resources resources = context.getResources();
        try (InputStream rawResource = resources.openRawResource(R.raw.regex)) {
            // The raw resource is opened and parsed on every call; nothing is cached.
            Properties properties = new Properties();
            properties.load(rawResource);
            // Once the file loads, a key it lacks returns null here; the defaults below are never
            // consulted.
            return properties.getProperty(regexKey);
        } catch (Resources.NotFoundException e) {
            Logger.error(TAG + " Unable to find the config file: " + e.getMessage());
        } catch (IOException e) {
            Logger.error(TAG + " Failed to open config file.");
        }
        // Reached only when the regex resource is missing or unreadable. Switching on a null key
        // throws NullPointerException.
        switch (regexKey) {
            case "user_phone":
                return "^((\\+)|([0-9])).[0-9*)(#\\-_]{6,}$"; // Should contain only numbers, '+' sign, '-' sign, at least six symbols
            case "user_email":
                return "[a-zA-Z0-9+._%\\-+']{1,256}" // Any symbols which can be used for email
                        + "[@]{1}"
                        + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                        + "([.]{1}[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
            case "user_password":
                // Minimum six symbols with at least one lowercase letter, one uppercase letter and one number
                return "^.*(?=.{6,})(?=.*[\\p{Ll}\\p{M}*])(?=.*[\\p{Lu}\\p{M}*])(?=.*[0-9]).[\\p{L}\\p{M}*0-9!@#$%?<>*-+.’,/\\'\":()@#$%^&].+$";
            case "user_name":
                return "^[\\p{L} '-]+$"; // Name should contain only alphabets and some special characters(-)
            case "user_badge_id":
                return "^([a-zA-Z]){2,3}\\d{1,8}$"; // Badge ID should start with 2-3 alphabets and max 8 digits
            case "user_company":
                return "[(A-Z0-9a-z).,\\s\\-'&()]*"; // Company name contains only letters, numbers, spaces and the special characters "," ".", "&", "-", "'", "(" and ")"
            case "user_screen_name":
                // Any run, including an empty one, of letters, marks, digits, '*', space and the
                // listed punctuation.
                return "^[\\p{L}\\p{M}*0-9 +'’&.,()-]*$";
            case "user_registration":
                return "^.{1,40}$"; // 1 to 40 symbols
        }
        // Unknown keys give null, so callers must handle a missing pattern.
        return null;
    }
}
