/*
 * Pins the pure scheduling and preference rules with fixed times: when the next daily fetch falls,
 * when a failed fetch is retried, how log times are formatted, and how the selected categories
 * survive a save. The helper at builds local times within one fixed month with milliseconds
 * zeroed, so assertAt compares exact instants.
 */
package com.obtazo.reels.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ScheduleAndPrefRulesTest extends AppTestBase {

    private static Calendar at(int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, day, hour, minute, second);
        // Calendar.getInstance carries the current milliseconds and set leaves them in place, so
        // they are zeroed here.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static void assertAt(Calendar expected, Calendar actual) {
        assertEquals(expected.getTimeInMillis(), actual.getTimeInMillis());
    }

    @Test
    public void theNextFetchIsTodayBeforeTheFetchMinuteElseTomorrow() {
        Calendar fetch = at(1, 8, 55, 0);
        // The fetch calendar's own day is ignored. One second before 8:55 the fetch is still due
        // that day; half a minute after 8:55, or later, it moves to the next day.
        assertAt(at(16, 8, 55, 0), ScheduleStrategy.getNextFetchTime(at(16, 8, 54, 59), fetch));
        assertAt(at(17, 8, 55, 0), ScheduleStrategy.getNextFetchTime(at(16, 8, 55, 30), fetch));
        assertAt(at(17, 8, 55, 0), ScheduleStrategy.getNextFetchTime(at(16, 9, 0, 0), fetch));

        // notified at 00:02, the fetch is five minutes earlier: 23:57
        Pref.getInstance().notifyHour.set(0);
        Pref.getInstance().notifyMinute.set(2);
        // At 23:00 the 23:57 fetch is still ahead that day; at 23:58 it has passed, so it moves to
        // the next day.
        assertAt(at(16, 23, 57, 0), ScheduleStrategy.getNextFetchTime(at(16, 23, 0, 0)));
        assertAt(at(17, 23, 57, 0), ScheduleStrategy.getNextFetchTime(at(16, 23, 58, 0)));
    }

    @Test
    public void aFailedFetchIsRetriedHourlyUntilNoon() {
        // A failure at 11:30 is retried an hour later, at 12:30, even though that is past noon; a
        // failure at 12:00 gets no retry.
        assertAt(at(16, 12, 30, 0), ScheduleStrategy.getNextFetchTimeWhenFailed(at(16, 11, 30, 0)));
        assertNull(ScheduleStrategy.getNextFetchTimeWhenFailed(at(16, 12, 0, 0)));
    }

    @Test
    public void logTimesUseTheTwentyFourHourClock() {
        // 15:30 is written as 15:30 rather than 03:30, preceded by the year, month and day.
        assertEquals("2026-12-16 15:30", ReelsUis.getFormattedDateString(at(16, 15, 30, 0).getTimeInMillis()));
    }

    @Test
    public void theBlockedCategoriesAreStoredAndReadBack() {
        Pref pref = Pref.getInstance();
        Set<Integer> all = ReelsCategory.getAllCategoryIds();
        assertEquals(all, pref.getSelectedReelsCategories()); // the first read applies the defaults

        Set<Integer> some = new HashSet<Integer>(Arrays.asList(1, 6, 10));
        pref.saveSelectedReelsCategories(some);
        assertEquals(some, pref.getSelectedReelsCategories());

        pref.saveSelectedReelsCategories(all); // stored as "", which selects all
        assertEquals(all, pref.getSelectedReelsCategories());

        // Removing the stored list by hand after the defaults were applied makes the read return
        // every id except 4, 5, 7 and 8.
        RuntimeEnvironment.getApplication().getSharedPreferences("TOP_TEN_PREF", Context.MODE_PRIVATE).edit()
                .remove("BLOCKED_REELS_CATEGORY_LIST").commit();
        all.removeAll(Arrays.asList(4, 5, 7, 8));
        assertEquals(all, pref.getSelectedReelsCategories());
    }
}
