/*
 * Checks VideoDao rules against the test database: which day a video is filed under, how saving a
 * batch stops at an already stored video, and which table each source uses. The dao and today's
 * date are read once per test instance. Videos are read back through storedIds by day and source.
 */
package com.obtazo.reels.model.db;

import static org.junit.Assert.assertEquals;

import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VideoDaoRulesTest extends AppTestBase {

    private final VideoDao dao = VideoDao.getInstance(RuntimeEnvironment.getApplication());
    private final int today = ReelsUis.getDate();

    /**
     * Builds a local time with seconds set to zero; the month uses Calendar's zero-based
     * constants.
     */
    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void aVideoIsStoredUnderTheDayAfterItsApproval() {
        // In all three cases the day after the approval is returned, whether the approval falls
        // before or after the given hour and minute, and the date rolls over the end of a month
        // and the end of a year.
        assertEquals(20260201, ReelsUis.dateFromApproveTime(time(2026, Calendar.JANUARY, 31, 23, 30), 8, 0));
        assertEquals(20261216, ReelsUis.dateFromApproveTime(time(2026, Calendar.DECEMBER, 15, 6, 0), 8, 0));
        assertEquals(20270101, ReelsUis.dateFromApproveTime(time(2026, Calendar.DECEMBER, 31, 12, 0), 23, 59));
    }

    @Test
    public void savingStopsWithMinusOneAtTheFirstStoredVideo() throws Exception {
        ReelsVideo a = video("a", ReelsCategory.ANIMAL, "PT1M0S", 0);
        // Saving one new video returns 1.
        assertEquals(1, (int) await(dao.saveVideos(Arrays.asList(a), today, "NONE")));
        List<ReelsVideo> again = Arrays.asList(video("b", ReelsCategory.ANIMAL, "PT1M0S", 0), a,
                video("c", ReelsCategory.ANIMAL, "PT1M0S", 0));
        // b is new and is stored, then a is found already stored, so saving stops there with -1
        // and c is never written.
        assertEquals(-1, (int) await(dao.saveVideos(again, today, "NONE")));
        assertEquals(Arrays.asList("a", "b"), storedIds(today, "NONE"));
    }

    @Test
    public void eachSourceHasItsOwnTable() throws Exception {
        // Sources A and C get their own tables, while NONE and null both fall back to the default
        // table.
        assertEquals(VideoDao.TABLE_NAME_A, dao.getTableNameBySource("A"));
        assertEquals(VideoDao.TABLE_NAME_C, dao.getTableNameBySource("C"));
        assertEquals(VideoDao.TABLE_NAME, dao.getTableNameBySource("NONE"));
        assertEquals(VideoDao.TABLE_NAME, dao.getTableNameBySource(null));

        // A video saved under source B can be read only under B, not from the default table.
        await(dao.saveVideos(Arrays.asList(video("b1", ReelsCategory.ANIMAL, "PT1M0S", 0)), today, "B"));
        assertEquals(Arrays.asList("b1"), storedIds(today, "B"));
        assertEquals(Arrays.asList(), storedIds(today, "NONE"));
    }
}
