/*
 * Checks the new-videos notification that a NOTIFY_USER alarm posts. Each test broadcasts the
 * alarm through SchedulerTest.broadcast and reads the result from the shadow NotificationManager.
 * Every test starts from the same day: three videos stored for today, the sport category
 * deselected, video b already watched and the feed server up to serve thumbnails. From that setup
 * exactly one video, a, counts as new.
 */
package com.obtazo.reels.scheduler;

import static com.obtazo.reels.scheduler.SchedulerTest.alarm;
import static com.obtazo.reels.scheduler.SchedulerTest.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.NotifyManager;
import com.obtazo.reels.R;
import com.obtazo.reels.ReelsManager;
import com.obtazo.reels.activity.main.MainActivity;
import com.obtazo.reels.model.db.VideoDao;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

public class NotificationTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The notification id is the ordinal of NEW_VIDEOS, so tests look the notification up by it.
     */
    private static final int NEW_VIDEOS = NotifyManager.NotificationType.NEW_VIDEOS.ordinal();

    @Before
    public void todaysVideos() throws Exception {
        ReelsVideo a = video("a", ReelsCategory.ANIMAL, "PT1M0S", 0), b = video("b", ReelsCategory.ANIMAL, "PT1M0S", 0);
        await(VideoDao.getInstance(app).saveVideos(Arrays.asList(a, b, video("sport", ReelsCategory.SPORT, "PT1M0S", 0)),
                ReelsUis.getDate(), "NONE"));
        // With sport deselected and b watched, a is the only video that is both selected and
        // unwatched.
        selectAllBut(ReelsCategory.SPORT);
        await(ReelsManager.getInstance().addWatchedId("b"));
        startFeedServer(); // the thumbnail host
    }

    @Test
    public void theNotificationCountsTodaysUnwatchedSelectedVideos() throws Exception {
        broadcast(alarm(Action.NOTIFY_USER));
        Notification notification = shadowOf(notifications).getNotification(NEW_VIDEOS);
        // The title carries the count as text, here 1. The text is the title of the one counted
        // video, and its thumbnail becomes the big picture.
        assertEquals(app.getString(R.string.notification_title, "1"), shadowOf(notification).getContentTitle());
        assertEquals("Title a", shadowOf(notification).getContentText());
        assertNotNull(shadowOf(notification).getBigPicture());
        // Dismissing the notification sends DELETE_NOTIFICATION to ScheduleIntentService.
        Intent delete = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(ScheduleIntentService.class.getName(), delete.getComponent().getClassName());
        assertEquals(Action.DELETE_NOTIFICATION.name(), delete.getAction());

        // Once a is watched as well, nothing counts, so no notification is posted at all.
        notifications.cancelAll();
        await(ReelsManager.getInstance().addWatchedId("a"));
        broadcast(alarm(Action.NOTIFY_USER));
        assertNull(shadowOf(notifications).getNotification(NEW_VIDEOS));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real
    public void withNoThumbnailThatDecodesTheNotificationHasNoPicture() throws Exception {
        // Overwrites a's cached thumbnail file with text. With native graphics the decode really
        // fails, and the notification still counts one video but carries no picture.
        File thumbnail = ImageLoader.getInstance().getDiscCache().get(video("a", ReelsCategory.ANIMAL, "PT1M0S", 0).getThumbnailUri());
        FileUtils.writeStringToFile(thumbnail, "not an image", "UTF-8");
        broadcast(alarm(Action.NOTIFY_USER));
        Notification notification = shadowOf(notifications).getNotification(NEW_VIDEOS);
        assertEquals(app.getString(R.string.notification_title, "1"), shadowOf(notification).getContentTitle());
        assertNull(shadowOf(notification).getBigPicture());
    }

    @Test
    public void openingTheNotificationCancelsItAndReturnsToToday() throws Exception {
        // The controller is kept so that the notification's intent can later be delivered to the
        // running activity.
        ActivityController<MainActivity> controller = startAppController();
        MainActivity main = controller.get();
        idleUntilLoaded(main);
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        // Selects the drawer entry at position 2, so the reset to position 0 can be seen.
        drawer.performItemClick(null, 2, 0);
        idleUntilLoaded(main);
        broadcast(alarm(Action.NOTIFY_USER));
        Notification notification = shadowOf(notifications).getNotification(NEW_VIDEOS);

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Delivering the content intent through pause, newIntent and resume cancels the
        // notification, selects the first drawer entry and reloads today's list.
        controller.pause().newIntent(open).resume();
        assertNull(shadowOf(notifications).getNotification(NEW_VIDEOS));
        assertEquals(0, drawer.getCheckedItemPosition());
        idleUntilLoaded(main);
        // The list shows a and b, watched or not, but never the sport video, unlike the count in
        // the notification.
        assertEquals(Arrays.asList("a", "b"), shownIds(main));
    }
}
