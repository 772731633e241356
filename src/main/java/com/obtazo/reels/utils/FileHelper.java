/*
 * Resolves a named file inside a "Reels" directory on external storage, creating the directory
 * first. A failed creation is only printed, and the File is still returned.
 */
package com.obtazo.reels.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileHelper {
    private static final String APP_DIR = "Reels";

    public static File getFile(String fileName) {
        File file = new File(Environment.getExternalStorageDirectory(), APP_DIR);
        try {
            FileUtils.forceMkdir(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File(file, fileName);
    }
}
