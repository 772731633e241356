/*
 * Checks the main screen's day list. It covers which of today's videos show, first from the served
 * feed and then from the database; the error view on network failure and recovery by reload; the
 * empty-selection state that opens the drawer; moving between days with the previous-day button
 * and the drawer; and dropping disabled videos. Two helpers are also used by other tests.
 * listFragment finds the list fragment, and isDrawerOpen steps the drawer's animation so its final
 * state can be read.
 */
package com.obtazo.reels.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.R;
import com.obtazo.reels.ReelsManager;
import com.obtazo.reels.model.event.VideoAvaliableEvent;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DayListTest extends AppTestBase {

    static VideoListViewFragment listFragment(MainActivity main) {
        // Searches the fragments added to the support manager. Throwing AssertionError makes a
        // missing fragment fail the test instead of returning null.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoListViewFragment) {
                return (VideoListViewFragment) fragment;
            }
        }
        throw new AssertionError("no list fragment");
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as frames would. */
    static boolean isDrawerOpen(MainActivity main) {
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        // 60 frames of 16 ms give about one second of animation time. computeScroll after each
        // frame advances the drawer's scroller, which nothing else drives here.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
        return drawerLayout.isDrawerOpen(main.findViewById(R.id.drawer));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void todaysListComesFromTheFeedThenFromTheDatabase() throws Exception {
        writeFeed("TW_0.json", video("a", ReelsCategory.ANIMAL, "PT3M20S", 0),
                video("long", ReelsCategory.ANIMAL, "PT10M0S", 0));
        writeFeed("TW_1.json", video("sport", ReelsCategory.SPORT, "PT2M0S", 0));
        writeFeed("TW_2.json", video("d", ReelsCategory.TECH, "PT4M5S", 0));
        startFeedServer();
        // The feed holds a at 3:20, a ten-minute animal video, a sport video and d at 4:05. Sport
        // is deselected, and only a and d are expected to show.
        selectAllBut(ReelsCategory.SPORT);

        MainActivity main = startApp();
        idleUntilLoaded(main);
        assertEquals(Arrays.asList("a", "d"), shownIds(main));
        ListView list = (ListView) main.findViewById(R.id.videoListView);
        // Position 0 is the header and position 1 is a, so position 2 is d. Its duration PT4M5S is
        // displayed as 04:05.
        View row = list.getAdapter().getView(2, null, list); // after the header
        assertEquals("Title d", text(row, R.id.titleTextView));
        assertEquals("04:05", text(row, R.id.durationTextView));
        assertEquals("Tech", text(row, R.id.videoCategoryTextView));
        assertEquals("Funny", text(row, R.id.emotionTextView));

        // With the server stopped, a reload that still shows a and d can only come from what the
        // first load stored.
        stopFeedServer();
        listFragment(main).loadFilteredVideos(ReelsUis.getDate(), false);
        idleUntilLoaded(main);
        assertEquals(Arrays.asList("a", "d"), shownIds(main));
    }

    @Test
    public void networkFailureShowsTheErrorViewAndReloadRecovers() throws Exception {
        // Nothing is served before start, so the first load fails. The network message then
        // appears both as a toast and in the error view, and the other-day button stays hidden.
        MainActivity main = startApp();
        idleUntilLoaded(main);
        String message = main.getString(R.string.error_network_message);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.errorMessageView).getVisibility());
        assertEquals(message, text(main.findViewById(R.id.errorMessageView), R.id.errorMessageTextView));
        assertEquals(View.GONE, main.findViewById(R.id.otherDayButton).getVisibility());

        // Today's feed is served only now, so the reload click loads a and hides the error view.
        serveToday(video("a", ReelsCategory.ANIMAL, "PT3M0S", 0));
        main.findViewById(R.id.reloadButton).performClick();
        idleUntilLoaded(main);
        assertEquals(View.GONE, main.findViewById(R.id.errorMessageView).getVisibility());
        assertEquals(Collections.singletonList("a"), shownIds(main));
    }

    @Test
    public void aDayWithoutSelectedVideosOffersMoreCategoriesAndOtherDays() throws Exception {
        // The only served video is in the deselected sport category, so today has no content. The
        // insufficient-content message shows with the select-more and other-day buttons but no
        // reload button, and the drawer opens.
        serveToday(video("sport", ReelsCategory.SPORT, "PT3M0S", 0));
        selectAllBut(ReelsCategory.SPORT);

        MainActivity main = startApp();
        idleUntilLoaded(main);
        assertEquals(main.getString(R.string.error_insufficient_content_message),
                text(main.findViewById(R.id.errorMessageView), R.id.errorMessageTextView));
        assertEquals(View.VISIBLE, main.findViewById(R.id.selectMoreCategoryButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.otherDayButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.reloadButton).getVisibility());
        assertTrue(isDrawerOpen(main));
    }

    @Test
    public void previousDayButtonAndDrawerChangeTheDay() throws Exception {
        serveToday(video("today", ReelsCategory.ANIMAL, "PT3M0S", 0),
                video("yesterday", ReelsCategory.ANIMAL, "PT3M0S", 1));
        MainActivity main = startApp();
        idleUntilLoaded(main);
        assertEquals(Collections.singletonList("today"), shownIds(main));
        // On today, the next-day control is hidden and the previous-day label shows yesterday's
        // formatted date.
        assertEquals(View.GONE, main.findViewById(R.id.nextLayout).getVisibility());
        int yesterday = ReelsUis.getPreDate(ReelsUis.getDate());
        assertEquals(ReelsUis.formatDate(main, yesterday), text(main.findViewById(R.id.preLayout), R.id.prevBtn));

        main.findViewById(R.id.preLayout).performClick();
        idleUntilLoaded(main);
        // After moving to yesterday, the action bar shows that date, drawer position 1 is checked
        // and the next-day control appears. Tapping drawer position 0 then returns to today.
        assertEquals(Collections.singletonList("yesterday"), shownIds(main));
        assertEquals(ReelsUis.formatDate(main, yesterday),
                ((TextView) main.getSupportActionBar().getCustomView()).getText().toString());
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        assertEquals(1, drawer.getCheckedItemPosition());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nextLayout).getVisibility());

        drawer.performItemClick(null, 0, 0);
        idleUntilLoaded(main);
        assertEquals(Collections.singletonList("today"), shownIds(main));
        assertEquals(0, drawer.getCheckedItemPosition());
    }

    @Test
    public void disabledVideosLeaveTheList() throws Exception {
        serveToday(video("a", ReelsCategory.ANIMAL, "PT3M0S", 0),
                video("b", ReelsCategory.ANIMAL, "PT3M0S", 0), video("c", ReelsCategory.ANIMAL, "PT3M0S", 0));
        MainActivity main = startApp();
        idleUntilLoaded(main);

        // Posting to the bus needs no idling: b, the id in the event's set, leaves the shown list
        // at once.
        ReelsManager.getInstance().bus.post(new VideoAvaliableEvent(new HashSet<String>(Arrays.asList("b"))));
        assertEquals(Arrays.asList("a", "c"), shownIds(main));

        // disableVideo on c must yield 1. After a reload c is gone but b is back, so the event's
        // removal lasted only for the list it acted on.
        assertEquals(1, (int) await(ReelsManager.getInstance().disableVideo("c")));
        listFragment(main).loadFilteredVideos(ReelsUis.getDate(), false);
        idleUntilLoaded(main);
        assertEquals(Arrays.asList("a", "b"), shownIds(main));
    }
}
