/*
 * Appends timestamped, tagged lines to the shared reels.log file from FileHelper. One logger is
 * kept per tag in a static map: getLogger creates one on the first use of a tag and reuses it
 * afterwards. Every logger writes to the same file.
 */
package com.obtazo.reels.utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class FileLogger {
    private static final Map<String, FileLogger> instances = new HashMap<>();

    public static FileLogger getLogger(String tag) {
        if (!instances.containsKey(tag)) {
            instances.put(tag, new FileLogger(tag));
        }
        return instances.get(tag);
    }

    private final String tag;
    private final File file;

    /**
     * Appends one line (time, tag, message); a failed write is only printed.
     */
    public void log(String string) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + tag
                + " " + string + "\n";
        // All tags share one file, so the class-wide lock serializes appends across every logger.
        // The line is formatted before the lock is taken.
        synchronized (FileLogger.class) {
            try {
                FileUtils.writeStringToFile(file, line, "UTF-8", true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private FileLogger(String tag) {
        this.tag = tag;
        this.file = FileHelper.getFile("reels.log");
    }
}
