package com.obtazo.reels.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileLogger {
    private static final Map<String, FileLogger> instances = new HashMap<>();

    /**
     * One logger per tag, kept for the life of the process. The map is not synchronized.
     */
    public static FileLogger getLogger(String tag) {
        if (!instances.containsKey(tag)) {
            instances.put(tag, new FileLogger(tag));
        }
        return instances.get(tag);
    }

    private final String tag;
    private final File file;

    public void log(String string) {
    }

    private FileLogger(String tag) {
        this.tag = tag;
        // Every tag points at the same reels.log file.
        this.file = FileHelper.getFile("reels.log");
    }
}
