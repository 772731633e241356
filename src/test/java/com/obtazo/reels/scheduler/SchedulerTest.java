package com.obtazo.reels.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.model.db.VideoDao;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SchedulerTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the broadcast to the Scheduler and runs the service it starts, as Android does. */
    static void broadcast(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        idleUntil("the scheduler", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(app).getAllStartedServices().isEmpty();
            }
        });
        final ScheduleIntentService service = Robolectric
                .buildService(ScheduleIntentService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1).get();
        idleUntil("the service", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    static Intent alarm(Action action) {
        return new Intent(RuntimeEnvironment.getApplication(), Scheduler.class).setAction(action.name());
    }

    @Test
    public void theDailyFetchStoresTodaysVideosAndSetsTheNotificationAndTheNextFetch() throws Exception {
        ReelsVideo a = video("a", ReelsCategory.ANIMAL, "PT1M0S", 0), b = video("b", ReelsCategory.TECH, "PT1M0S", 0);
        serveToday(a, b);

        long now = System.currentTimeMillis();
        broadcast(alarm(Action.FETCH_VIDEOS));
        assertEquals(Arrays.asList("a", "b"), storedIds(ReelsUis.getDate(), "NONE"));
        for (ReelsVideo video : Arrays.asList(a, b)) {
            for (String uri : Arrays.asList(video.getThumbnailUri(), video.getThumbnailUri(1),
                    video.getThumbnailUri(2), video.getThumbnailUri(3))) {
                assertTrue(uri, ImageLoader.getInstance().getDiscCache().get(uri).length() > 0);
            }
        }
        assertEquals(5 * 60 * 1000, scheduledAlarm(Action.NOTIFY_USER).triggerAtTime - now, 2000);
        assertEquals(ScheduleStrategy.getNextFetchTime(Calendar.getInstance()).getTimeInMillis(),
                scheduledAlarm(Action.FETCH_VIDEOS).triggerAtTime);
    }

    @Test
    public void whenTodaysVideosAreStoredNothingIsFetchedAndTheRoutineGoesOn() throws Exception {
        await(VideoDao.getInstance(app).saveVideos(Arrays.asList(video("a", ReelsCategory.ANIMAL, "PT1M0S", 0)),
                ReelsUis.getDate(), "NONE"));
        broadcast(alarm(Action.FETCH_VIDEOS)); // no feed server: a fetch would fail
        assertEquals(ScheduleStrategy.getNextFetchTime(Calendar.getInstance()).getTimeInMillis(),
                scheduledAlarm(Action.FETCH_VIDEOS).triggerAtTime);
    }

    @Test
    public void aFailedFetchSetsTheRetryUntilNoon() throws Exception {
        broadcast(alarm(Action.FETCH_VIDEOS));
        Calendar retry = ScheduleStrategy.getNextFetchTimeWhenFailed(Calendar.getInstance());
        if (retry == null) {
            assertNull(scheduledAlarm(Action.FETCH_VIDEOS));
        } else {
            assertEquals(retry.getTimeInMillis(), scheduledAlarm(Action.FETCH_VIDEOS).triggerAtTime, 2000);
        }
        assertNull(scheduledAlarm(Action.NOTIFY_USER));
    }

    @Test
    public void bootSetsTheDailyFetchAgain() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(scheduledAlarm(Action.FETCH_VIDEOS));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
