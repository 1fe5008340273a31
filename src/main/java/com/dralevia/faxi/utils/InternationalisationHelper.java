/*
 * Formats money, dates and times for display in the device's default locale. Currency methods
 * resolve a code from an organisation held by UserHelper, falling back to the selected
 * organisation and then to GBP, and feed it to a locale currency formatter. All date methods share
 * parseDate, so each accepts either stored pattern. On unparseable input they return the text
 * untouched, or false for the day checks. Day comparisons use the default time zone's calendar.
 * The two time methods convert between stored "HH:mm" and the locale's style, one in each
 * direction.
 */
package com.dralevia.faxi.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Organisation;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Locale aware formatting of amounts, dates and times. Dates come in as local
 * "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd", times as "HH:mm". Text that does not parse is returned
 * as it is.
 */
public class InternationalisationHelper {

    private static final String TAG = "InternationalisationHelper";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String TIME_PATTERN = "HH:mm";

    /**
     * The organisation table's default currency.
     */
    private static final String DEFAULT_CURRENCY = "GBP";

    // currency

    /**
     * In the currency of the selected organisation.
     */
    public static String formatCurrency(double amount) {
        // Goes through getCurrentGroupCurrencyCode, so with no selected organisation, or one
        // without a currency, the amount is shown in GBP.
        return formatCurrency(amount, getCurrentGroupCurrencyCode());
    }

    public static String formatCurrency(double amount, String currencyCode) {
        // The formatter starts with the locale's own currency and symbol placement; setCurrency
        // swaps only the currency.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        try {
            numberFormat.setCurrency(Currency.getInstance(currencyCode));
        } catch (IllegalArgumentException | NullPointerException e) {
            Logger.error(TAG, "Unknown currency: " + currencyCode);
        }
        return numberFormat.format(amount);
    }

    /**
     * In the currency of the given organisation, or of the selected one if it is not stored.
     */
    public static String formatCurrencyForOrganisation(double amount, int oid) {
        Organisation organisation = UserHelper.getOrganisation(oid);
        // Falls back when the organisation is not stored or has no currency; the selected
        // organisation's currency or GBP then applies.
        if (organisation != null && organisation.getCurrency() != null) {
            return formatCurrency(amount, organisation.getCurrency());
        }
        return formatCurrency(amount);
    }

    /**
     * The symbol of the selected organisation's currency, for example "£".
     */
    public static String getCurrentGroupCurrency() {
        String currencyCode = getCurrentGroupCurrencyCode();
        try {
            // The symbol depends on the locale and can be the code itself where the locale has no
            // symbol for it.
            return Currency.getInstance(currencyCode).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught, because the code cannot be null here:
            // getCurrentGroupCurrencyCode falls back to GBP. On failure the raw code is returned
            // as the text.
            Logger.error(TAG, "Unknown currency: " + currencyCode);
            return currencyCode;
        }
    }

    private static String getCurrentGroupCurrencyCode() {
        Organisation organisation = UserHelper.getSelectedOrganisation();
        if (organisation != null && organisation.getCurrency() != null) {
            return organisation.getCurrency();
        }
        return DEFAULT_CURRENCY;
    }

    // dates

    private static Date parseDate(String date) {
        // null gives null, which every caller treats as unparseable.
        if (date == null) {
            return null;
        }
        try {
            // The full pattern must be tried first. parse(String) ignores trailing text, so the
            // date-only pattern would accept a full string and silently drop its time. A fresh
            // formatter per call avoids sharing SimpleDateFormat, which is not thread safe. Both
            // formats parse in the default time zone and are lenient, so an out-of-range field
            // rolls over instead of failing.
            return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).parse(date);
        } catch (ParseException e) {
            // date only
        }
        try {
            // A date-only text lands at midnight local time.
            return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).parse(date);
        } catch (ParseException e) {
            Logger.error(TAG, "Cannot parse date: " + date);
        }
        return null;
    }

    /**
     * dateStyle and timeStyle are java.text.DateFormat styles (FULL 0 to SHORT 3).
     */
    public static String formatDate(String date, int dateStyle, int timeStyle) {
        Date parsed = parseDate(date);
        if (parsed == null) {
            // Hands back the original text, including null.
            return date;
        }
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault()).format(parsed);
    }

    public static String formatDateNoYear(Context context, String date, boolean abbreviateMonth, boolean showWeekday) {
        // FORMAT_NO_YEAR hides the year even for dates outside the current year.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        if (abbreviateMonth) {
            flags |= DateUtils.FORMAT_ABBREV_MONTH;
        }
        if (showWeekday) {
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
        }
        return formatWithFlags(context, date, flags);
    }

    public static String formatDateWithYear(Context context, String date, boolean abbreviateMonth, boolean showWeekday, boolean abbreviateWeekday) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        if (abbreviateMonth) {
            flags |= DateUtils.FORMAT_ABBREV_MONTH;
        }
        if (showWeekday) {
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
        }
        if (abbreviateWeekday) {
            flags |= DateUtils.FORMAT_ABBREV_WEEKDAY;
        }
        return formatWithFlags(context, date, flags);
    }

    public static String formatDateTimeNoYear(Context context, String date) {
        // The month is abbreviated and the time is always shown, so a date-only input shows as
        // midnight.
        return formatWithFlags(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatDateTimeWithYear(Context context, String date) {
        return formatWithFlags(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * DateUtils follows the device's 12/24 hour setting for the time part.
     */
    private static String formatWithFlags(Context context, String date, int flags) {
        Date parsed = parseDate(date);
        if (parsed == null) {
            return date;
        }
        return DateUtils.formatDateTime(context, parsed.getTime(), flags);
    }

    public static boolean isSameDate(String firstDate, String secondDate) {
        Date first = parseDate(firstDate);
        Date second = parseDate(secondDate);
        // An unparseable side yields false rather than an exception, so two bad strings never
        // count as the same date.
        if (first == null || second == null) {
            return false;
        }
        Calendar secondCalendar = Calendar.getInstance();
        secondCalendar.setTime(second);
        // Only the year and day of year are compared, so different times on one day match.
        return isSameDay(first, secondCalendar);
    }

    public static boolean isToday(String date) {
        return isDayFromToday(date, 0);
    }

    public static boolean isTomorrow(String date) {
        return isDayFromToday(date, 1);
    }

    public static boolean wasYesterday(String date) {
        return isDayFromToday(date, -1);
    }

    private static boolean isDayFromToday(String date, int days) {
        Date parsed = parseDate(date);
        if (parsed == null) {
            return false;
        }
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so tomorrow from the last day of a year
        // lands in the next year. day keeps the current time of day, which isSameDay ignores.
        day.add(Calendar.DAY_OF_YEAR, days);
        return isSameDay(parsed, day);
    }

    private static boolean isSameDay(Date date, Calendar day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Both calendars use the default time zone, so the day a stored value falls on follows the
        // device's zone.
        return calendar.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    // times

    /**
     * "HH:mm" to the locale's time in the given java.text.DateFormat style, e.g. "2:05 PM".
     */
    public static String formatTimeHHMM(String time, int style) {
        if (time == null || time.isEmpty()) {
            // null or empty input gives "" rather than the input itself.
            return "";
        }
        try {
            Date parsed = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault()).parse(time);
            return DateFormat.getTimeInstance(style, Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            Logger.error(TAG, "Cannot parse time: " + time);
            // On failure the raw text is logged and shown unchanged.
            return time;
        }
    }

    /**
     * The inverse of formatTimeHHMM: back to "HH:mm", or "" when the text is no time.
     */
    public static String returnDefaultformatTimeHHMM(String time, int style) {
        if (time == null || time.isEmpty()) {
            return "";
        }
        Date parsed;
        try {
            // style must match the one used for display. The locale form is tried first and plain
            // "HH:mm" input is the fallback, so "14:05" passes straight through.
            parsed = DateFormat.getTimeInstance(style, Locale.getDefault()).parse(time);
        } catch (ParseException e) {
            try {
                parsed = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault()).parse(time);
            } catch (ParseException e1) {
                Logger.error(TAG, "Cannot parse time: " + time);
                return "";
            }
        }
        // Locale.ROOT keeps the stored text in ASCII digits and 24-hour form whatever the device
        // locale, so "2:05 PM" becomes "14:05".
        return new SimpleDateFormat(TIME_PATTERN, Locale.ROOT).format(parsed);
    }
}
