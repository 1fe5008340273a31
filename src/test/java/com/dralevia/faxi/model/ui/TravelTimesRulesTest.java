/*
 * Checks time handling for the travel-times screen. It covers conversion between local HH:mm
 * strings and the UTC strings used with the server, and locale-dependent display. It also checks
 * how TravelTimesView2 decides that a day was edited, and which batched update request it builds.
 * The tests change the JVM default time zone and locale. The fields capture the originals when the
 * test instance is created, and the @After method restores them so later tests are not affected.
 */
package com.dralevia.faxi.model.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralevia.faxi.model.entities.TravelTimes;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TravelTimesRulesTest {

    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /** Local times go to the server in UTC and come back local, across midnight, and show in the locale's style. */
    @Test
    public void timesConvertAndFormat() {
        // Kolkata is UTC+5:30 with no daylight saving, so the results are fixed. For example,
        // 08:15 local is 02:45 UTC, and 03:00 local is 21:30 UTC on the previous day, which shows
        // the wrap across midnight.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        assertEquals("02:45:00", Utils.convertLocalHHmmToUTCHHmmss("08:15"));
        assertEquals("21:30:00", Utils.convertLocalHHmmToUTCHHmmss("03:00"));
        assertEquals("03:00", Utils.convertUTCToLocalTimeHHmm("21:30"));
        assertEquals("21:30", Utils.convertLocalTimeToUTCHHmm("03:00"));

        Locale.setDefault(Locale.US);
        // Under the US locale, 19:05 is shown in 12-hour style and the 12-hour text parses back to
        // 24-hour. Under the German locale it stays 24-hour, and text that is not a time parses to
        // an empty string.
        assertEquals("7:05 PM", InternationalisationHelper.formatTimeHHMM("19:05", 3));
        assertEquals("19:05", InternationalisationHelper.returnDefaultformatTimeHHMM("7:05 PM", 3));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("19:05", InternationalisationHelper.formatTimeHHMM("19:05", 3));
        assertEquals("", InternationalisationHelper.returnDefaultformatTimeHHMM("soon", 3));
    }

    /**
     * Loaded times are the baseline: saving the same pair is no change, a new pair is a time edit
     * (not a switch change), and the batched request carries only the edited day, in UTC.
     */
    @Test
    public void onlyARealChangeIsSentForItsDay() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        TravelTimesView2 view = new TravelTimesView2(RuntimeEnvironment.getApplication());
        view.setTimePickerBottomSheet(new TimePickerBottomSheet(RuntimeEnvironment.getApplication()));
        // Collects the edited flag from each onTimeOrSwitchValueChanged call, so the test can tell
        // whether a change was reported and whether it counted as a time edit.
        List<Boolean> reported = new ArrayList<>();
        view.setTravelTimesInterface(new TravelTimesView2.TravelTimesView2Interface() {
            @Override
            public void onTimeOrSwitchValueChanged(boolean edited) {
                reported.add(edited);
            }

            @Override
            public void onTimePickerExpanded() {
            }

            @Override
            public void onTimePickerCollapsed(boolean valueWastEdited) {
            }
        });
        TravelTimes loaded = new TravelTimes();
        for (String day : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}) {
            // The setter names are built from the day abbreviation; for example, "Wed" gives
            // setWed_leave, setWed_return and setWed_on. Every day leaves at 08:00 and returns at
            // 17:30, and only the two days starting with S are switched off.
            TravelTimes.class.getMethod("set" + day + "_leave", String.class).invoke(loaded, "08:00");
            TravelTimes.class.getMethod("set" + day + "_return", String.class).invoke(loaded, "17:30");
            TravelTimes.class.getMethod("set" + day + "_on", String.class).invoke(loaded, day.startsWith("S") ? "N" : "Y");
        }
        view.fillUserWorkingHours(loaded);
        // Immediately after loading, the loaded times are the baseline, so nothing counts as
        // edited.
        assertFalse(view.checkIfEdited());

        // Setting Wednesday to the same 08:00 to 17:30 pair it already has reports nothing.
        view.setValues(TravelTimesView2.TravelTimesDay.WEDNESDAY, 8, 0, 17, 30);
        assertTrue(reported.isEmpty());
        view.setValuesForTimePicker(RuntimeEnvironment.getApplication(), TravelTimesView2.TravelTimesDay.WEDNESDAY, "08:00", "17:30");
        // After the picker is primed with Wednesday's current times, moving the leave time to
        // 07:45 reports exactly one change, flagged true as a time edit.
        view.setValues(TravelTimesView2.TravelTimesDay.WEDNESDAY, 7, 45, 17, 30);
        assertEquals(List.of(true), reported);
        assertTrue(view.checkIfTimeEdited());

        // The generated JSON holds a reqs array, and its first entry is the PUT for user 42.
        JSONObject request = new JSONObject(view.generateTravelTimesToUpdateForDay("42"))
                .getJSONArray("reqs").getJSONObject(0);
        assertEquals("/api/user/42/traveltimes/?_method=PUT", request.getString("uri"));
        // Only Wednesday is sent, and its times are converted to UTC with seconds: 07:45 local
        // becomes 02:15:00 and 17:30 becomes 12:00:00.
        assertEquals("oid=0&wed_leave=02:15:00&wed_return=12:00:00&wed_on=Y&app=A", request.getString("qs"));
    }
}
