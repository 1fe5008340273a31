/*
 * Chooses imperial or metric units from a locale's country code and formats metre distances as
 * miles or kilometres. The two static instances act as identity tokens that callers compare with
 * ==. It also extracts the ordinal suffix, such as "st", from ICU's ordinal formatting of a
 * number.
 */
package com.dralevia.faxi.utils;

import android.content.Context;
import android.os.Build;

import com.dralevia.faxi.R;

import java.util.Locale;

public class UnitLocale {

    /**
     * These fields are compared by reference, and they are public and not final. Reassigning
     * either one would make the == checks here fail.
     */
    public static UnitLocale Imperial = new UnitLocale();
    public static UnitLocale Metric = new UnitLocale();

    public static UnitLocale getDefault() {
        return getFrom(Locale.getDefault());
    }

    /**
     * Country codes are matched ignoring case, and US, LR, MM, UK and GB select Imperial. Every
     * other code, including an empty one, selects Metric.
     */
    public static UnitLocale getFrom(Locale locale) {
        String country = locale.getCountry();
        if ("US".equalsIgnoreCase(country)) {
            return Imperial;
        } else
        if ("LR".equalsIgnoreCase(country)) {
            return Imperial;
        } else
        if ("MM".equalsIgnoreCase(country)) {
            return Imperial;
        } else
        if ("UK".equalsIgnoreCase(country) || "GB".equalsIgnoreCase(country)) {
            return Imperial;
        }

        return Metric;
    }

    public static String getFormattedUnit(Context context, double distance) {
        String formattedDistance;
        // The distance is in metres. It is divided by 1000 before conversion to miles or before
        // being shown as kilometres.
        if (getDefault() == Imperial) {
            double distanceMiles = convertToImperial(distance);
            // The plural form is chosen from the truncated value. For example, 1609 m converts to
            // about 0.9998 miles: the quantity used is 0, while the text shows "1.0".
            String unitAb = context.getResources().getQuantityString(R.plurals.miles, (int) distanceMiles);
            formattedDistance = String.format(Locale.getDefault(), "%.1f ",  distanceMiles) + unitAb;
        } else {
            String unitAb = context.getString(R.string.km);
            // In the metric branch, 2500 m gives "2.5 km". The decimal separator follows the
            // default locale, so some locales show "2,5 km".
            formattedDistance = String.format(Locale.getDefault(), "%.1f ",  distance / 1000) + unitAb;
        }
        return formattedDistance;
    }

    public static Double convertToImperial(double distance) {
        return (distance / 1000) * 0.621371192;
    }

    public static String getOrdinalSuffix(final Number value) {
        // .replaceAll removes leading digits, example: "21st" -> "st"
        if (value == null)
            return ".";
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The regex also removes digit groups joined by a separator, so "1,000th" becomes
            // "th".
            return android.icu.text.MessageFormat.format("{0,ordinal}", value).replaceAll("^([0-9]+(?:[^0-9][0-9]+)*)", "");
        } else {
            return com.ibm.icu.text.MessageFormat.format("{0,ordinal}", value).replaceAll("^([0-9]+(?:[^0-9][0-9]+)*)", "");
        }
    }
}
