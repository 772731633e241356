/*
 * Prefetches images into the default ImageLoader's disc cache, using the library's default stream
 * downloader. downloadImages runs the list on a background future and fetches each URI in turn. A
 * URI whose cache file already has content is skipped. init(context) sets the downloader, and it
 * must be called before any download, because the field stays null until then.
 */
package com.obtazo.reels.utils.ui;

import android.content.Context;
import android.util.Log;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

public class ImageDownloader {

    private static final String TAG = ImageDownloader.class.getSimpleName();

    /**
     * 32 KB write buffer for the cache file stream.
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    private static volatile ImageDownloader instance;

    private com.nostra13.universalimageloader.core.download.ImageDownloader downloader;

    public static ImageDownloader getInstance() {
        if (instance == null) {
            synchronized (ImageDownloader.class) {
                if (instance == null) {
                    instance = new ImageDownloader();
                }
            }
        }
        return instance;
    }

    private void downloadImage(String imageUri) throws IOException {
        File imageFile = ImageLoader.getInstance().getDiscCache().get(imageUri);
        // A missing file reports length 0, just like an empty one, so both cases lead to a
        // download.
        if (imageFile.length() > 0) {
            // if cache exists, skip download
            Log.d(TAG, "downloadImage:" + imageUri + " exists");
            return;
        }

        File cacheDir = imageFile.getParentFile();
        if (cacheDir != null && !cacheDir.exists()) {
            // The parent directory is created first, because FileOutputStream fails when the
            // directory is absent.
            cacheDir.mkdirs();
        }

        Log.d(TAG, "downloadImage:download " + imageUri);

        // The second argument is the downloader's extra object, and none is passed.
        InputStream is = downloader.getStream(imageUri, null);
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(imageFile), BUFFER_SIZE);
            try {
                IoUtils.copyStream(is, os);
            } catch (IOException e) {
                // A partly written file would later count as cached, so it is removed.
                IoUtils.closeSilently(os);
                imageFile.delete();
                throw e;
            } finally {
                // On error, os is closed both in the catch and here; closing it a second time is
                // harmless.
                IoUtils.closeSilently(os);
            }
        } finally {
            IoUtils.closeSilently(is);
        }
    }

    public IFuture<Void> downloadImages(final List<String> imageUris) {
        return Futures.async(new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                // URIs are fetched one after another. The first IOException leaves call(), so the
                // remaining URIs are not fetched.
                for (String imageUri: imageUris) {
                    downloadImage(imageUri);
                }
                return null;
            }
        });
    }

    public void init(Context context) {
        downloader = DefaultConfigurationFactory.createImageDownloader(context);
    }
}
