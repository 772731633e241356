/*
 * Exercises the video detail page opened from the main list. It covers opening and playing a video
 * and marking it watched, full-screen orientation changes, related videos, adding to and removing
 * from the collection, player errors that disable a video, and the watch link. Each test starts
 * from four served videos, and open taps a list row, then waits until the player container shows
 * "Playing <id>". page finds the page by its fragment tag. waitForPlayer and waitForToast poll
 * under idleUntil so that asynchronous player and storage work can finish.
 */
package com.obtazo.reels.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.R;
import com.obtazo.reels.ReelsManager;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DetailPageTest extends AppTestBase {

    @Before
    public void feed() throws Exception {
        // Runs before each test. All four videos are one minute long: a, b and d are animal videos
        // and c is tech.
        serveToday(video("a", ReelsCategory.ANIMAL, "PT1M0S", 0), video("b", ReelsCategory.ANIMAL, "PT1M0S", 0),
                video("c", ReelsCategory.TECH, "PT1M0S", 0), video("d", ReelsCategory.ANIMAL, "PT1M0S", 0));
    }

    /** Taps the list's row for this position (0 is the first video) and waits for the player. */
    static VideoDetailPageFragment open(final MainActivity main, int position) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.videoListView);
        // Header rows come first, so the list index is the video position plus the header count.
        // With one header, position 1 is list index 2.
        final ReelsVideo video = (ReelsVideo) list.getItemAtPosition(position + list.getHeaderViewsCount());
        list.performItemClick(null, position + list.getHeaderViewsCount(), 0);
        waitForPlayer(main, "Playing " + video.getId());
        return page(main);
    }

    static VideoDetailPageFragment page(MainActivity main) {
        // Returns null when no fragment carries this tag, which is how the back-press check sees
        // the page gone.
        return (VideoDetailPageFragment) main.getSupportFragmentManager().findFragmentByTag("VIDEO_PAGE_FRAGMENT_TAG");
    }

    static void waitForPlayer(final MainActivity main, final String shows) throws Exception {
        idleUntil("the player to show " + shows, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewGroup container = (ViewGroup) main.findViewById(R.id.playerFragmentContainer);
                // Both conditions must hold: the container is visible, and its first child's text
                // equals the wanted state, such as "Playing d" or "Paused d".
                return container.getVisibility() == View.VISIBLE
                        && shows.equals(((TextView) container.getChildAt(0)).getText().toString());
            }
        });
    }

    static void waitForToast(final int text) throws Exception {
        idleUntil("a toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the latest toast with the resource text, so an older toast with other
                // text keeps the wait going.
                return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void tappingAVideoOpensItsPagePlaysItAndMarksItWatched() throws Exception {
        final MainActivity main = loadedApp();
        assertFalse(await(ReelsManager.getInstance().isWatched("b")));

        final VideoDetailPageFragment page = open(main, 1);
        assertEquals("b", page.getVideo().getId());
        assertEquals("Title b", ((TextView) page.getView().findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.collectItem).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fullScreenItem).getVisibility());
        // b was unwatched before the tap. Opening its page shows the collect and full-screen items
        // and records b as watched.
        assertTrue(await(ReelsManager.getInstance().isWatched("b")));
        idleUntil("the blurred background", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) page.getView().findViewById(R.id.backgroundImageView)).getDrawable() != null;
            }
        });

        main.onBackPressed(); // closes the collection tip of the first page
        assertTrue(page(main).isAdded());
        // The second back press removes the page: the tag lookup returns null, the player
        // container is gone and the list is shown again.
        main.onBackPressed();
        idleUntilLoaded(main);
        assertNull(page(main));
        assertEquals(View.GONE, main.findViewById(R.id.playerFragmentContainer).getVisibility());
        assertTrue(main.findViewById(R.id.videoListView).isShown());
    }

    @Test
    public void fullScreenTurnsToLandscapeAndHidesTheActionBar() throws Exception {
        // The controller is kept so configurationChange can be sent to the running activity.
        ActivityController<MainActivity> controller = startAppController();
        MainActivity main = controller.get();
        idleUntilLoaded(main);
        open(main, 0);

        main.findViewById(R.id.fullScreenItem).performClick();
        // The click only requests sensor landscape. The landscape configuration is then applied
        // explicitly, which must hide the action bar and make the player fill the height.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertFalse(main.getSupportActionBar().isShowing());
        View player = main.findViewById(R.id.playerFragmentContainer);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);

        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        // The action bar and the wrap-content height are checked only after a second of idling in
        // portrait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, player.getLayoutParams().height);
    }

    @Test
    public void relatedVideosAreListedAndOnePlays() throws Exception {
        final MainActivity main = loadedApp();
        VideoDetailPageFragment page = open(main, 0);
        final ListView related = (ListView) page.getView().findViewById(R.id.relativeVideoListView);
        idleUntil("related videos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Besides a, the animal videos are b and d, and exactly those two are expected; c,
                // the tech video, is not listed.
                return related.getAdapter().getCount() == 2;
            }
        });
        assertEquals(Arrays.asList("b", "d"), Arrays.asList(((ReelsVideo) related.getItemAtPosition(0)).getId(),
                ((ReelsVideo) related.getItemAtPosition(1)).getId()));

        // Tapping related index 1 plays d on a new page whose pager starts at item 0. Pausing the
        // player must move the pager to item 1.
        related.performItemClick(null, 1, 0);
        waitForPlayer(main, "Playing d");
        VideoDetailPageFragment next = page(main);
        assertEquals("d", next.getVideo().getId());
        ViewPager pager = (ViewPager) next.getView().findViewById(R.id.detailFragmentContainer);
        assertEquals(0, pager.getCurrentItem());

        main.player.pause();
        waitForPlayer(main, "Paused d");
        idleUntilLoaded(main);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theCollectItemAddsAndRemovesTheOpenVideo() throws Exception {
        MainActivity main = loadedApp();
        open(main, 2);
        // Collecting c shows the success toast and stores it. The collection button then lists
        // only c, under the collection title.
        main.findViewById(R.id.collectItem).performClick();
        waitForToast(R.string.collect_success);
        assertTrue(await(ReelsManager.getInstance().isCollaged("c")));
        main.onBackPressed();

        main.findViewById(R.id.collageButton).performClick();
        idleUntilLoaded(main);
        assertEquals(main.getString(R.string.collect_button_title),
                ((TextView) main.getSupportActionBar().getCustomView()).getText().toString());
        assertEquals(Collections.singletonList("c"), shownIds(main));

        // In the collection list, c is at position 0. Collecting it again removes it, and after
        // going back the list is empty and the no-collection message shows.
        open(main, 0);
        main.findViewById(R.id.collectItem).performClick();
        waitForToast(R.string.remove_collection_success);
        assertFalse(await(ReelsManager.getInstance().isCollaged("c")));
        main.onBackPressed();
        assertEquals(Collections.emptyList(), shownVideos(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.noCollectMessageView).getVisibility());
    }

    @Test
    public void aPlayerErrorDisablesTheVideo() throws Exception {
        MainActivity main = loadedApp();
        open(main, 0);
        // The player's stateListener field is private, so it is read by reflection to deliver an
        // EMBEDDING_DISABLED error.
        Field listener = main.player.getClass().getDeclaredField("stateListener");
        listener.setAccessible(true);
        ((YouTubePlayer.PlayerStateChangeListener) listener.get(main.player)).onError(ErrorReason.EMBEDDING_DISABLED);
        assertEquals(main.getString(R.string.error_player_internal_error), ShadowToast.getTextOfLatestToast());

        main.onBackPressed(); // the collection tip
        main.onBackPressed();
        DayListTest.listFragment(main).loadFilteredVideos(ReelsUis.getDate(), false);
        idleUntilLoaded(main);
        // After a reload a is gone and b, c and d remain, so the error disabled a for later loads.
        assertEquals(Arrays.asList("b", "c", "d"), shownIds(main));
    }

    @Test
    public void watchOnYoutubeOpensTheVideosAddress() throws Exception {
        MainActivity main = loadedApp();
        VideoDetailPageFragment page = open(main, 0);
        page.getView().findViewById(R.id.watchOnYoutubeTextView).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The view intent's address ends with the opened video's id, a.
        assertEquals("https://www.youtube.com/watch?v=a", intent.getDataString());
    }
}
