/*
 * Runs the Scheduler receiver and the ScheduleIntentService it starts end to end, then checks what
 * was stored, cached and set on the AlarmManager. broadcast is the shared driver, also used by
 * NotificationTest. It sends the intent, waits until a service start is recorded, builds that
 * service from the recorded intent and waits until the service stops itself, so each test's checks
 * run after the whole job has finished. Tests without a feed server rely on the fetch failing, and
 * one test swaps the default time zone to land on a chosen local hour.
 */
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
import com.obtazo.future.Consumer;
import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.model.db.VideoDao;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.ui.ImageDownloader;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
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
        // A service start must be recorded before it can be taken and run.
        idleUntil("the scheduler", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(app).getAllStartedServices().isEmpty();
            }
        });
        // getNextStartedService takes the recorded intent, and startCommand passes flags 0 and
        // start id 1.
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
        // Alarm intents name the Scheduler class explicitly and carry the action's name as their
        // action.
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
            // Each video's main thumbnail and its three numbered ones must be in the disc cache
            // and not empty.
            for (String uri : Arrays.asList(video.getThumbnailUri(), video.getThumbnailUri(1),
                    video.getThumbnailUri(2), video.getThumbnailUri(3))) {
                assertTrue(uri, ImageLoader.getInstance().getDiscCache().get(uri).length() > 0);
            }
        }
        // The notification alarm falls five minutes, 300000 ms, after the fetch ran, with two
        // seconds of slack for the time the job took.
        assertEquals(5 * 60 * 1000, scheduledAlarm(Action.NOTIFY_USER).triggerAtTime - now, 2000);
        assertEquals(ScheduleStrategy.getNextFetchTime(Calendar.getInstance()).getTimeInMillis(),
                scheduledAlarm(Action.FETCH_VIDEOS).triggerAtTime);
    }

    @Test
    public void whenTodaysVideosAreStoredNothingIsFetchedAndTheRoutineGoesOn() throws Exception {
        await(VideoDao.getInstance(app).saveVideos(Arrays.asList(video("a", ReelsCategory.ANIMAL, "PT1M0S", 0)),
                ReelsUis.getDate(), "NONE"));
        broadcast(alarm(Action.FETCH_VIDEOS)); // no feed server: a fetch would fail
        // Because today's videos are already stored, the job still sets the regular daily fetch
        // rather than a retry.
        assertEquals(ScheduleStrategy.getNextFetchTime(Calendar.getInstance()).getTimeInMillis(),
                scheduledAlarm(Action.FETCH_VIDEOS).triggerAtTime);
    }

    /** Sets the default time zone to one where it is now this hour. */
    private static void atLocalHour(int hour) {
        // Finds the whole-hour offset from UTC that makes the local hour equal the wanted one. For
        // example, wanting 10 when UTC is at 20 gives (10 - 20 + 24) % 24 = 14, so GMT+14:00. An
        // offset above 14, such as 20, becomes 20 - 24 = -4, so GMT-04:00. Minutes stay as in UTC.
        int offset = (hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        // %+03d prints a sign and two digits, as in +07 or -04.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
    }

    @Test
    public void aFailedFetchSetsTheRetryBeforeNoonAndTheRoutineFromNoon() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            atLocalHour(10);
            // Before noon, a failed fetch sets a retry alarm matching getNextFetchTimeWhenFailed,
            // within two seconds of slack because now has moved on.
            broadcast(alarm(Action.FETCH_VIDEOS)); // no feed server: the fetch fails
            assertEquals(ScheduleStrategy.getNextFetchTimeWhenFailed(Calendar.getInstance()).getTimeInMillis(),
                    scheduledAlarm(Action.FETCH_VIDEOS).triggerAtTime, 2000);
            atLocalHour(15);
            // At 15:00 a failure gets no retry, so the regular daily fetch is set instead.
            broadcast(alarm(Action.FETCH_VIDEOS));
            assertEquals(ScheduleStrategy.getNextFetchTime(Calendar.getInstance()).getTimeInMillis(),
                    scheduledAlarm(Action.FETCH_VIDEOS).triggerAtTime);
        } finally {
            // The default zone is restored in finally, so later tests run in the usual zone even
            // if an assert fails.
            TimeZone.setDefault(zone);
        }
        // No notification alarm is left after failed fetches.
        assertNull(scheduledAlarm(Action.NOTIFY_USER));
    }

    @Test
    public void aThumbnailDownloadCutOffLeavesNothingCached() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URI below.
        final ServerSocket server = new ServerSocket(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                    // Reads header lines up to the blank line that ends the request.
                    while (!request.readLine().isEmpty()) {
                        // the request's header lines
                    }
                    OutputStream out = socket.getOutputStream();
                    // Announces a chunked body whose first chunk is 0x400 (1024) bytes but sends
                    // only 100 of them. The try block then closes the socket, cutting the download
                    // off mid-chunk.
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes("US-ASCII"));
                    out.write(new byte[100]); // of 0x400 bytes
                    out.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        String uri = "http://127.0.0.1:" + server.getLocalPort() + "/vi/x/hqdefault.jpg";
        final List<Exception> failure = new ArrayList<Exception>();
        // The failure is seen only through consumeError, and the wait below ends once it arrives.
        ImageDownloader.getInstance().downloadImages(Arrays.asList(uri)).consumeError(new Consumer<Exception>() {
            @Override
            public void run(Exception e) {
                failure.add(e);
            }
        });
        idleUntil("the download to fail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !failure.isEmpty();
            }
        });
        server.close();
        // File.length() is 0 when the file does not exist, so this holds whether a partial file
        // was removed or never written.
        assertEquals(0, ImageLoader.getInstance().getDiscCache().get(uri).length());
    }

    @Test
    public void bootSetsTheDailyFetchAgain() throws Exception {
        // Boot is delivered the same way as an alarm, through the Scheduler and its service.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(scheduledAlarm(Action.FETCH_VIDEOS));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // After boot, exactly one alarm is set: the fetch.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
