/*
 * Sets up process-wide services when the process starts: the futures library on a five-thread
 * Android event loop with a logging and crashing exception handler, then the database, Volley
 * queue, image loading, preferences and the two managers.
 */
package com.obtazo.reels;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.obtazo.future.ExceptionHandler;
import com.obtazo.future.Futures;
import com.obtazo.future.android.AndroidEventLoop;
import com.obtazo.reels.model.db.DatabaseHelper;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.VolleyQueue;
import com.obtazo.reels.utils.ui.BlurImageLoader;
import com.obtazo.reels.utils.ui.ImageDownloader;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ReelsApplication extends Application {

  @Override public void onCreate() {
    super.onCreate();
    Futures.init(AndroidEventLoop.pool(5), new ExceptionHandler() {
      @Override public void handleMasked(Exception oldEx, Exception newEx) {
        Log.e("future", "exception mask by new one: " + newEx, oldEx);
      }

      // Only Volley errors are tolerated: they are logged and shown as a toast, while any other
      // uncaught exception becomes an AssertionError that crashes the app.
      @Override public void handleUncaught(Exception ex) {
        // fail fast here: exception should be handled in the handler before
        if (ex instanceof VolleyError) {
          Log.e("volley", ex.getLocalizedMessage(), ex);
          Toast.makeText(ReelsApplication.this, "Volley Network Error", Toast.LENGTH_LONG).show();
        } else {
          throw new AssertionError(ex);
        }
      }
    });
    DatabaseHelper.init(this);
    VolleyQueue.init(this);

    DisplayImageOptions displayOptions =
        new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisc(true)
            .resetViewBeforeLoading(true)
            .build();
    // The disc cache names files by an MD5 hash of the image key and keeps at most 500 files;
    // NotifyManager reads thumbnails from it by URI string.
    ImageLoaderConfiguration config =
        new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(displayOptions)
            .discCacheFileNameGenerator(new Md5FileNameGenerator())
            .writeDebugLogs()
            .discCacheFileCount(500)
            .build();
    ImageLoader.getInstance().init(config);
    ImageDownloader.getInstance().init(this);
    BlurImageLoader.init(this);

    Pref.init(getApplicationContext());
    ReelsManager.init(getApplicationContext());
    // Each manager's init throws if called twice, which does not happen here because
    // Application.onCreate runs once per process.
    NotifyManager.init(getApplicationContext());
  }
}
