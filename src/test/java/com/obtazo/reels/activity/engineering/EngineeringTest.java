/*
 * Drives EngineeringActivity's list rows by position and checks what each one does: clearing
 * today's videos, the watch records or the whole database; starting the notify service and
 * scheduling test alarms; restoring tips and categories; copying the database file; showing the
 * version line; and picking a video source. Each test taps a row through tapRow on a fresh or
 * reused screen. It then idles the looper until the effect appears, because several rows finish
 * the activity only after background work. The source test reaches the screen from settings, as a
 * user would, and passes results back down to MainActivity so the list reloads from the chosen
 * feed.
 */
package com.obtazo.reels.activity.engineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.R;
import com.obtazo.reels.ReelsManager;
import com.obtazo.reels.activity.main.MainActivity;
import com.obtazo.reels.activity.setting.SettingActivity;
import com.obtazo.reels.activity.setting.SettingsTest;
import com.obtazo.reels.model.db.DatabaseHelper;
import com.obtazo.reels.model.db.VideoDao;
import com.obtazo.reels.model.db.WatchRecordDao;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.scheduler.Action;
import com.obtazo.reels.scheduler.ScheduleIntentService;
import com.obtazo.reels.utils.FileHelper;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class EngineeringTest extends AppTestBase {

    /**
     * These are row positions in the engineering list. If rows are added or reordered in the
     * activity, these numbers must move with them, or taps will hit the wrong action.
     */
    private static final int CLEAR_DATABASE = 0, CLEAR_TODAY = 1, CLEAR_WATCHED = 2, NOTIFICATION = 3,
            TEST_SCHEDULE = 4, SHOW_ALL_TIPS = 5, RESET_CATEGORY = 6, COPY_DB = 7, VERSION = 8, SOURCE = 9;

    private final VideoDao dao = VideoDao.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Taken once when the test object is built, so every write and read in a test uses the same
     * date key.
     */
    private final int today = ReelsUis.getDate();

    private static EngineeringActivity tapRow(EngineeringActivity screen, int row) {
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, row, 0);
        return screen;
    }

    private static EngineeringActivity screen() {
        // setup() drives the activity through create, start, resume and visible, so the list
        // exists before any tap.
        return Robolectric.buildActivity(EngineeringActivity.class).setup().get();
    }

    private static void waitForFinish(final EngineeringActivity screen) throws Exception {
        idleUntil("the screen to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled by idleUntil while the looper runs, so background work that ends in
                // finish() has time to post back.
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void rowsThatClearData() throws Exception {
        int yesterday = ReelsUis.getPreDate(today);
        List<ReelsVideo> videos = Arrays.asList(video("today", ReelsCategory.ANIMAL, "PT1M0S", 0),
                video("yesterday", ReelsCategory.ANIMAL, "PT1M0S", 1));
        // Both videos go through a single save call with today's date and source "NONE". The
        // checks below expect one video stored under today and one under yesterday.
        await(dao.saveVideos(videos, today, "NONE"));
        await(ReelsManager.getInstance().addWatchedId("today"));

        EngineeringActivity screen = tapRow(screen(), CLEAR_TODAY);
        waitForFinish(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Clearing today removes only today's rows: today drops to zero while yesterday's single
        // video remains.
        assertEquals(0, storedIds(today, "NONE").size());
        assertEquals(1, storedIds(yesterday, "NONE").size());

        tapRow(screen(), CLEAR_WATCHED);
        assertEquals(Collections.emptySet(), await(WatchRecordDao.getInstance(RuntimeEnvironment.getApplication()).listAll()));
        assertFalse(await(ReelsManager.getInstance().isWatched("today")));

        screen = tapRow(screen(), CLEAR_DATABASE);
        // Clearing the database asks first. After idling, the activity is still open and a dialog
        // waits for its positive button.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFinish(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Once confirmed, yesterday's video is gone too, so this row clears every date, not only
        // today.
        assertEquals(0, storedIds(yesterday, "NONE").size());
    }

    @Test
    public void rowsThatNotifyScheduleAndReset() throws Exception {
        EngineeringActivity screen = tapRow(screen(), NOTIFICATION);
        // The shadow application records started services in order. The notification row must have
        // started ScheduleIntentService with the NOTIFY_USER action.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScheduleIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals(Action.NOTIFY_USER.name(), service.getAction());

        // now is read before the tap, so the alarm offsets are measured from it. The 2000 ms delta
        // absorbs idling time: a fetch alarm passes if its offset lies between 13000 and 17000 ms.
        long now = System.currentTimeMillis();
        tapRow(screen, TEST_SCHEDULE);
        idleUntil("the test alarms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the notify alarm is waited for. The fetch alarm is read right after without
                // a wait of its own.
                return scheduledAlarm(Action.TEST_NOTIFY_USER) != null;
            }
        });
        assertEquals(15000, scheduledAlarm(Action.TEST_FETCH_VIDEOS).triggerAtTime - now, 2000);
        assertEquals(30000, scheduledAlarm(Action.TEST_NOTIFY_USER).triggerAtTime - now, 2000);

        Pref pref = Pref.getInstance();
        // getAndSet is called on each flag first, so the all-true result checked after the tap
        // must come from the tips row rather than from untouched values.
        pref.firstTimeEnterMain.getAndSet();
        pref.firstSeeCollection.getAndSet();
        pref.showWatchTutorial.getAndSet();
        tapRow(screen, SHOW_ALL_TIPS);
        assertTrue(pref.firstTimeEnterMain.get() && pref.firstSeeCollection.get() && pref.showWatchTutorial.get());

        pref.getSelectedReelsCategories();
        // A narrower set {1, 2, 3} is saved so that the reset to all category ids can be seen.
        pref.saveSelectedReelsCategories(new HashSet<Integer>(Arrays.asList(1, 2, 3)));
        tapRow(screen, RESET_CATEGORY);
        assertEquals(ReelsCategory.getAllCategoryIds(), pref.getSelectedReelsCategories());

        tapRow(screen, COPY_DB);
        File copy = FileHelper.getFile(DatabaseHelper.DATABASE_NAME);
        // The copy must be non-empty and exactly as long as the live database file, so an empty or
        // partial copy fails.
        assertTrue(copy.length() > 0);
        assertEquals(new File(DatabaseHelper.getInstance(screen).getPath()).length(), copy.length());
        // Only the prefix of the version row is compared, so anything after ServerType:LOCAL is
        // ignored.
        assertTrue(((ListView) screen.findViewById(R.id.listView)).getItemAtPosition(VERSION).toString()
                .startsWith("versionName:1.0 versionCode:1 DEBUG:false ServerType:LOCAL"));
    }

    @Test
    public void aChosenSourceReloadsTheListFromItsFeed() throws Exception {
        // Two feed sets are written, TW_0..TW_2 and their _A counterparts. Only the _0 parts carry
        // a video, so the list shows one id, either "plain" or "fromA", depending on the chosen
        // source.
        writeFeed("TW_0.json", video("plain", ReelsCategory.ANIMAL, "PT1M0S", 0));
        writeFeed("TW_0_A.json", video("fromA", ReelsCategory.ANIMAL, "PT1M0S", 0));
        for (String part : new String[] {"TW_1.json", "TW_2.json", "TW_1_A.json", "TW_2_A.json"}) {
            writeFeed(part);
        }
        startFeedServer();
        MainActivity main = loadedApp();
        assertEquals(Collections.singletonList("plain"), shownIds(main));

        ShadowActivity.IntentForResult settingRequest = SettingsTest.openSettings(main);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settingRequest.intent).setup().get();
        // Ten taps on the version_name setting start the engineering screen for a result. The
        // started intent is reused so the screen is built exactly as settings requested.
        for (int i = 0; i < 10; i++) {
            SettingsTest.tap(setting, "version_name");
        }
        Intent request = shadowOf(setting).getNextStartedActivityForResult().intent;
        EngineeringActivity screen = Robolectric.buildActivity(EngineeringActivity.class, request).setup().get();
        tapRow(screen, SOURCE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the choice at index 1, which the assertions below expect to mean source "A".
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFinish(screen);
        assertEquals("A", ReelsManager.getInstance().getVideoSource());
        assertEquals("A", Pref.getInstance().videoSource.get());

        // Results travel back one screen at a time: engineering to settings, then settings to
        // main. idleUntilLoaded then waits for main's reload.
        SettingsTest.returnResult(screen, setting, request);
        SettingsTest.returnResult(setting, main, settingRequest.intent);
        idleUntilLoaded(main);
        assertEquals(Collections.singletonList("fromA"), shownIds(main));
    }

    @Test
    public void yesWithNoSourceCheckedKeepsTheSavedSource() throws Exception {
        // A saved source is seeded so its survival can be checked after the dialog.
        Pref.getInstance().videoSource.set("old");
        EngineeringActivity screen = tapRow(screen(), SOURCE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals("old", Pref.getInstance().videoSource.get());
    }
}
