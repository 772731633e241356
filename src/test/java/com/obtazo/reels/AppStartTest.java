/*
 * Checks a cold start of the installed app. The application class and its singletons must exist,
 * and the cover activity must finish and open MainActivity. The drawer must list ten dates
 * counting back from today, with today checked, and a FETCH_VIDEOS alarm must be set for the next
 * fetch time.
 */
package com.obtazo.reels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.obtazo.reels.activity.main.CoverActivity;
import com.obtazo.reels.activity.main.MainActivity;
import com.obtazo.reels.scheduler.Action;
import com.obtazo.reels.scheduler.ScheduleStrategy;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppStartTest extends AppTestBase {

    @Test
    public void coverOpensMainWithTenDatesAndTheDailyFetchAlarm() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ReelsApplication);
        assertNotNull(Pref.getInstance());
        assertNotNull(ReelsManager.getInstance());
        assertNotNull(NotifyManager.getInstance());

        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        // The cover finishes during setup after starting the next activity, which the shadow
        // records.
        assertTrue(cover.isFinishing());
        Intent next = shadowOf(cover).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the cover's intent, so MainActivity gets the same extras as on a real start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        assertEquals(10, drawer.getCount());
        int date = ReelsUis.getDate();
        // Each row must be the date ReelsUis.getPreDate gives for the row above, starting from
        // ReelsUis.getDate.
        for (int i = 0; i < 10; i++) {
            assertEquals(date, drawer.getItemAtPosition(i));
            date = ReelsUis.getPreDate(date);
        }
        assertEquals(0, drawer.getCheckedItemPosition());

        ShadowAlarmManager.ScheduledAlarm fetch = scheduledAlarm(Action.FETCH_VIDEOS);
        assertNotNull(fetch);
        // Compared with the alarm's exact trigger time, computed again here from the current
        // clock.
        assertEquals(ScheduleStrategy.getNextFetchTime(Calendar.getInstance()).getTimeInMillis(), fetch.triggerAtTime);
    }
}
