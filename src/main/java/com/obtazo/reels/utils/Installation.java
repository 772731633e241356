/*
 * Gives a per-install id. The first call in a process reads it from a file in the app's files dir,
 * writing a random UUID there first if the file is missing, and caches it in a static field for
 * every later call.
 */
package com.obtazo.reels.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * An id made on first use and kept in the app's files dir, so it lasts as long as the install. It
 * is read once per process.
 */
public class Installation {
    private static final String FILE_NAME = "INSTALLATION";

    private static String id;

    /**
     * synchronized, so two threads on first use cannot both write a new id. An I/O failure becomes
     * an unchecked RuntimeException and leaves id null, so the next call tries again.
     */
    public static synchronized String id(Context context) {
        if (id == null) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!file.exists()) {
                    FileUtils.writeStringToFile(file, UUID.randomUUID().toString(), "UTF-8");
                }
                // The id is read back from the file rather than taken from the generated UUID, so
                // the value returned is always the value stored.
                id = FileUtils.readFileToString(file, "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}
