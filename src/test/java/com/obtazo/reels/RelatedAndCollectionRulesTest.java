/*
 * Checks two data rules through the app's own singletons. Related videos are drawn from unwatched
 * videos of the same category. CollectDao refuses a second insert or removal of the same id, and
 * lists entries with the larger last insert argument first.
 */
package com.obtazo.reels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtazo.reels.model.db.CollectDao;
import com.obtazo.reels.model.db.VideoDao;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsCollectVideo;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RelatedAndCollectionRulesTest extends AppTestBase {

    @Test
    public void relatedVideosAreFiveUnwatchedOfTheSameCategory() throws Exception {
        List<ReelsVideo> videos = new ArrayList<ReelsVideo>();
        for (int i = 0; i < 7; i++) {
            // Seven ANIMAL videos, two of them marked watched, leave exactly five unwatched
            // (animal2 to animal6); the TECH video must never appear.
            videos.add(video("animal" + i, ReelsCategory.ANIMAL, "PT1M0S", 0));
        }
        videos.add(video("tech", ReelsCategory.TECH, "PT1M0S", 0));
        // Saved under today's date with source "NONE".
        await(VideoDao.getInstance(RuntimeEnvironment.getApplication()).saveVideos(videos, ReelsUis.getDate(), "NONE"));
        ReelsManager manager = ReelsManager.getInstance();
        await(manager.addWatchedId("animal0"));
        await(manager.addWatchedId("animal1"));

        List<ReelsVideo> related = await(manager.listRelativeVideos(videos.get(0)));
        assertEquals(5, related.size());
        for (ReelsVideo video : related) {
            assertEquals(ReelsCategory.ANIMAL, video.getReelsCategory());
            assertFalse(video.getId().equals("animal0") || video.getId().equals("animal1"));
        }
    }

    @Test
    public void collectingTwiceOrRemovingTwiceReportsFalse() throws Exception {
        CollectDao dao = CollectDao.getInstance(RuntimeEnvironment.getApplication());
        ReelsVideo first = video("first", ReelsCategory.ANIMAL, "PT1M0S", 0);
        assertTrue(await(dao.insert(first, 20261201, 1000)));
        // Refused; the stored entry keeps its first date and its 1000, which the listing checks
        // below.
        assertFalse(await(dao.insert(first, 20261202, 3000)));
        assertTrue(await(dao.insert(video("second", ReelsCategory.TECH, "PT1M0S", 0), 20261202, 2000)));

        List<ReelsCollectVideo> collected = await(dao.listAll());
        // second was inserted with 2000 and first kept 1000, so second comes first.
        assertEquals("second", collected.get(0).getReelsVideo().getId());
        assertEquals(20261201, collected.get(1).getDate());

        assertTrue(await(dao.removeVideoWithId("first")));
        // The entry is already gone, so nothing is removed and false comes back.
        assertFalse(await(dao.removeVideoWithId("first")));
    }
}
