/*
 * Base for Robolectric tests that run the real app. It picks a port once per JVM, points both the
 * app's local node property and the HTTP proxy at it, and serves feed files written into a
 * temporary folder through FeedServer. Its helpers build test videos, start the launcher and
 * MainActivity, and drive the main looper until a condition holds or a future yields. Others read
 * back what the list shows or the DAO stores. After each test it stops the server and clears the
 * Pref, NotifyManager and ReelsManager singletons, so the next test's application builds fresh
 * ones.
 */
package com.obtazo.reels;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.obtazo.future.Consumer;
import com.obtazo.future.IFuture;
import com.obtazo.reels.activity.main.MainActivity;
import com.obtazo.reels.model.db.VideoDao;
import com.obtazo.reels.model.video.EmotionCategory;
import com.obtazo.reels.scheduler.Action;
import com.obtazo.reels.scheduler.Scheduler;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.model.video.ReelsVideoList;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.SimpleJsonMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import feedserver.FeedServer;

/**
 * Runs the app as it is installed: Robolectric creates ReelsApplication from the manifest and the
 * tests start the launcher activity. The feed server stand-in serves feed files a test writes, and
 * thumbnails through the HTTP proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** ServerType reads reels.local.node once per process, so the port is fixed per JVM. */
    protected static final int FEED_PORT = feedPort();

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private HttpServer feedServer;

    /**
     * Reuses reels.local.node when it is already set, so every test class in the JVM agrees on one
     * port.
     */
    private static int feedPort() {
        String node = System.getProperty("reels.local.node");
        if (node == null) {
            // Port 0 asks the system for a free port; the socket closes when the try ends, so
            // FeedServer can bind that port later.
            try (ServerSocket socket = new ServerSocket(0)) {
                node = "127.0.0.1:" + socket.getLocalPort();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            System.setProperty("reels.local.node", node);
        }
        String port = node.substring(node.indexOf(':') + 1);
        // A proxy that is already configured is left as it is, along with its port.
        if (System.getProperty("http.proxyHost") == null) { // the thumbnail host is the stand-in too
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
        }
        return Integer.parseInt(port);
    }

    /**
     * The app sets Pref, NotifyManager and ReelsManager up once per process; the next test's
     * application sets them up again.
     */
    @After
    public void forgetApp() throws Exception {
        // Stopped first so the port is free for the next test; HttpServer.stop(0) does not wait
        // for open exchanges.
        stopFeedServer();
        for (Class<?> singleton : new Class<?>[] {Pref.class, NotifyManager.class, ReelsManager.class}) {
            // Each class needs a static field named INSTANCE, or getDeclaredField throws;
            // setAccessible lets a private field be written.
            Field instance = singleton.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected void startFeedServer() throws IOException {
        feedServer = FeedServer.start(feedDir().toPath(), FEED_PORT);
    }

    protected void stopFeedServer() {
        if (feedServer != null) {
            feedServer.stop(0);
            feedServer = null;
        }
    }

    protected File feedDir() throws IOException {
        File dir = new File(temporaryFolder.getRoot(), "feed");
        // forceMkdir creates the folder when absent and does nothing when it exists, so every call
        // returns the same directory.
        FileUtils.forceMkdir(dir);
        return dir;
    }

    /** Writes /feed/NAME as the server sends it: {"items": [...]}. */
    protected void writeFeed(String name, ReelsVideo... videos) throws IOException {
        ReelsVideoList list = new ReelsVideoList();
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size.
        list.setItems(new ArrayList<ReelsVideo>(Arrays.asList(videos)));
        FileUtils.writeStringToFile(new File(feedDir(), name), SimpleJsonMapper.getInstance().encode(list), "UTF-8");
    }

    protected static void selectAllBut(ReelsCategory unselected) {
        Pref.getInstance().getSelectedReelsCategories(); // the first read applies the defaults
        Set<Integer> ids = ReelsCategory.getAllCategoryIds();
        ids.remove(unselected.getId());
        Pref.getInstance().saveSelectedReelsCategories(ids);
    }

    /** Serves a feed whose first part holds these videos and whose other two parts are empty. */
    protected void serveToday(ReelsVideo... videos) throws IOException {
        // TW_1 and TW_2 get no videos, so each holds an empty items array.
        writeFeed("TW_0.json", videos);
        writeFeed("TW_1.json");
        writeFeed("TW_2.json");
        startFeedServer();
    }

    /** A video approved the day before the given number of days ago, so it is listed on that day. */
    public static ReelsVideo video(String id, ReelsCategory category, String duration, int daysAgo) {
        ReelsVideo video = new ReelsVideo();
        video.setId(id);
        video.setTitle("Title " + id);
        video.setDescription("About " + id);
        video.setDuration(duration);
        video.setReelsCategory(category);
        video.setCategoryId(String.valueOf(category.getId()));
        video.setEmotionCategory(EmotionCategory.FUNNY);
        // Goes back daysAgo + 1 whole days, so daysAgo 0 means 24 hours ago. 24L keeps the product
        // in long: daysAgo 30 gives 31 times 86400000, which is above the int range.
        video.setApprovedTime(System.currentTimeMillis() - (daysAgo + 1) * 24L * 3600 * 1000);
        return video;
    }

    /** The pending alarm that sends this action to the Scheduler receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm scheduledAlarm(Action action) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches both the action name and the Scheduler component, so the same action aimed
            // elsewhere is ignored; the first match wins.
            if (action.name().equals(intent.getAction())
                    && Scheduler.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Starts the manifest's launcher activity and the activity it opens. */
    protected static MainActivity startApp() throws Exception {
        return startAppController().get();
    }

    protected static ActivityController<MainActivity> startAppController() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class comes from the manifest's launch intent, so the test follows whatever
        // activity the manifest declares.
        Activity cover = (Activity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(cover).getNextStartedActivity();
        // setup takes MainActivity through the usual lifecycle up to visible.
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Runs the main looper, while the app's background threads work, until done or 30 s. */
    public static void idleUntil(String what, Callable<Boolean> done) throws Exception {
        // The deadline is 30000 ms from now.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs every task posted to the main looper, including the results background threads
            // have posted so far. The condition is checked after each idle, so one that already
            // holds returns after a single pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // A short pause gives background threads time to post more work before the next idle.
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the future has its value; a failure reaches the app's handler. */
    public static <T> T await(IFuture<T> future) throws Exception {
        final List<T> result = new ArrayList<T>();
        // consume runs only on success, so a failed future never fills result and await times out
        // after 30 s.
        future.consume(new Consumer<T>() {
            @Override
            public void run(T value) {
                result.add(value);
            }
        });
        idleUntil("a future", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !result.isEmpty();
            }
        });
        // Only the first delivered value is returned.
        return result.get(0);
    }

    /** Waits until the shown list has finished loading (its progress bar is gone). */
    public static void idleUntilLoaded(final Activity activity) throws Exception {
        idleUntil("the list to load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View progress = activity.findViewById(R.id.progressBar);
                // A missing progress bar counts as not loaded, so a layout without one waits until
                // the timeout.
                return progress != null && progress.getVisibility() == View.GONE;
            }
        });
    }

    protected static MainActivity loadedApp() throws Exception {
        MainActivity main = startApp();
        idleUntilLoaded(main);
        return main;
    }

    public static List<String> ids(List<ReelsVideo> videos) {
        List<String> ids = new ArrayList<String>();
        for (ReelsVideo video : videos) {
            ids.add(video.getId());
        }
        return ids;
    }

    /** The ids of the videos the shown list holds, in order. */
    public static List<String> shownIds(Activity activity) {
        return ids(shownVideos(activity));
    }

    /** The ids of the videos stored for this date and source, as the app lists them. */
    public static List<String> storedIds(int date, String source) throws Exception {
        return ids(await(VideoDao.getInstance(RuntimeEnvironment.getApplication()).listVideos(date, source)));
    }

    /** The videos the shown list holds, in order. */
    public static List<ReelsVideo> shownVideos(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.videoListView);
        List<ReelsVideo> videos = new ArrayList<ReelsVideo>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not ReelsVideo are skipped, so the result can be shorter than the
            // adapter's count.
            if (item instanceof ReelsVideo) {
                videos.add((ReelsVideo) item);
            }
        }
        return videos;
    }
}
