/*
 * Checks that lines from ReelsLogger and FileLogger both go to one reels.log under a Reels folder,
 * in call order, each line a millisecond timestamp, the logger's name and the text.
 */
package com.obtazo.reels.utils;

import static org.junit.Assert.assertTrue;

import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.logger.ReelsLogger;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class FileLoggerTest extends AppTestBase {

    @Test
    public void aLoggedLineLandsInReelsLog() throws Exception {
        ReelsLogger first = ReelsLogger.getLogger("FileLoggerTest");
        ReelsLogger.getLogger("Second");
        first.log("first line");
        FileLogger.getLogger("Other").log("second line");

        File log = FileHelper.getFile("reels.log");
        assertTrue(log.getPath(), log.getPath().endsWith("Reels" + File.separator + "reels.log"));
        String text = FileUtils.readFileToString(log, "UTF-8");
        // With (?m), ^ and $ match at line breaks, so other log lines may surround the pair, but
        // the two lines must be adjacent.
        assertTrue(text, Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} FileLoggerTest first line\n"
                + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Other second line$").matcher(text).find());
    }
}
