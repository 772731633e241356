/*
 * Posts and cancels the single new-videos notification. tryNotifiyNewVideos fetches the videos
 * filtered for ReelsUis.getDate(), downloads all their thumbnails and keeps the unwatched ones. If
 * any remain, it builds a notification with sound and vibration, plus a picture from the first
 * thumbnail that decodes from the image loader's disc cache. Each step is an IFuture chained with
 * flatMap, and errors reach a consumer that logs them. init must create the singleton once, with
 * the application context, before getInstance returns non-null.
 */
package com.obtazo.reels;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.obtazo.future.Consumer;
import com.obtazo.future.FunctionWait;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.reels.activity.main.MainActivity;
import com.obtazo.reels.logger.ReelsLogger;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.scheduler.ScheduleIntentService;
import com.obtazo.reels.utils.FuturesUtil;
import com.obtazo.reels.utils.ui.ImageDownloader;
import com.obtazo.reels.utils.ui.ReelsUis;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class NotifyManager {
  public enum NotificationType {NEW_VIDEOS,}

  private static final String TAG = NotifyManager.class.getSimpleName();

  /**
   * Null until init runs, so getInstance returns null before then.
   */
  private static NotifyManager INSTANCE;

  public static synchronized NotifyManager getInstance() {
    return INSTANCE;
  }

  /**
   * A second call throws, so the context captured here serves every later lookup of system
   * services, strings and pending intents.
   */
  public static synchronized void init(Context applicationContext) {
    if (INSTANCE != null) {
      throw new RuntimeException("init twice");
    }
    INSTANCE = new NotifyManager(applicationContext);
  }

  /**
   * The ordinals, 0 and 1, give the content and delete PendingIntents distinct request codes, so
   * Android keeps them as separate intents and FLAG_UPDATE_CURRENT refreshes each one in place.
   */
  private enum PendingIntentRequestCode {
    MAIN_ACTIVITY, DELETE_INTENT
  }

  private final Context context;

  private NotifyManager(Context context) {
    this.context = context;
  }

  /**
   * Title and picture come from the first video whose cached thumbnail decodes, while the count
   * covers every video in the list. With no such video the notification shows the count alone.
   */
  private IFuture<Void> buildNotification(final List<ReelsVideo> videos) {
    return generateTitleAndBitmap(videos).consume(new Consumer<Pair<String, Bitmap>>() {
      @Override public void run(Pair<String, Bitmap> titleAndBitmap) {
        buildNotification(titleAndBitmap, videos.size());
      }
    });
  }

  private void buildNotification(Pair<String, Bitmap> titleAndBitmap,
      final int numberOfNotWatchedVideo) {
    // The chain ends with null when no thumbnail decodes; the notification then has no picture.
    final String videoTitle = titleAndBitmap == null ? null : titleAndBitmap.first;
    Bitmap videoImage = titleAndBitmap == null ? null : titleAndBitmap.second;
    NotificationCompat.Builder builder = createNotificationBuilder(numberOfNotWatchedVideo);
    // Without a picture the builder keeps the title with the count and the generic content text
    // set in createNotificationBuilder.
    if (videoImage != null) {
      NotificationCompat.BigPictureStyle bigPicstyle =
          new NotificationCompat.BigPictureStyle(builder).setBigContentTitle(
              context.getString(R.string.notification_title, String.valueOf(numberOfNotWatchedVideo)))
              .setSummaryText(videoTitle)
              .bigPicture(videoImage);
      builder.setStyle(bigPicstyle);
      builder.setContentText(videoTitle);
    }
    Notification notification = builder.build();
    // Flags are set on the built Notification: lights join the defaults, and FLAG_AUTO_CANCEL
    // removes the notification once the user taps it.
    notification.defaults |= Notification.DEFAULT_LIGHTS;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The id is NEW_VIDEOS.ordinal(), which is 0, so a new post replaces the previous one rather
    // than adding another; cancelNotification removes it with the same id.
    notificationManager.notify(NotificationType.NEW_VIDEOS.ordinal(), notification);
    // The sound is played apart from the notification; any exception here, such as from a null
    // Ringtone, is logged and the vibration still runs.
    try {
      Uri ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      Ringtone r = RingtoneManager.getRingtone(context, ringToneUri);
      r.play();
    } catch (Exception e) {
      ReelsLogger.getLogger(TAG).log("play sound error:" + e.getLocalizedMessage());
      e.printStackTrace();
    }
    // no delay, vibrate 0.5 seconds, pause 0.3 seconds, vibrate 0.2 seconds, no repeat
    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    long[] pattern = {0, 500, 300, 200};
    v.vibrate(pattern, -1);
    ReelsLogger.getLogger(TAG).log("notifyNewVideos notify " + numberOfNotWatchedVideo + " videos.");
  }

  public void cancelNotification(NotificationType type) {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(type.ordinal());
  }

  private NotificationCompat.Builder createNotificationBuilder(int numberOfNotWatchedTodayVideos) {
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(
                context.getString(R.string.notification_title,
                    String.valueOf(numberOfNotWatchedTodayVideos)))
            .setContentText(context.getString(R.string.new_videos_notification_content))
            .setContentIntent(getPendingIntent())
            .setDeleteIntent(getDeleteIntent());
    return builder;
  }

  /**
   * Collects one thumbnail URI per filtered video, watched or not, and once downloadImages
   * completes passes the original list on, so callers receive videos rather than the download
   * result.
   */
  private IFuture<List<ReelsVideo>> downloadAllImages() {
    return ReelsManager.getInstance()
        .getFilteredVideos(ReelsUis.getDate())
        .flatMap(new FunctionWait<List<ReelsVideo>, List<ReelsVideo>>() {
          @Override public IFuture<List<ReelsVideo>> run(final List<ReelsVideo> videos) {
            List<String> imageUris = new ArrayList<String>();
            for (ReelsVideo video : videos) {
              imageUris.add(video.getThumbnailUri());
            }
            return ImageDownloader.getInstance()
                .downloadImages(imageUris)
                .map(FuturesUtil.futureValue(videos));
          }
        });
  }

  /**
   * Chains one step per video so loads run one after another, and a step loads only while the
   * result so far is null. With three videos whose first thumbnail is missing, step one yields
   * null, step two returns the second video's pair, and step three forwards it unloaded. An empty
   * list yields null.
   */
  private IFuture<Pair<String, Bitmap>> generateTitleAndBitmap(final List<ReelsVideo> videos) {
    IFuture<Pair<String, Bitmap>> future = Futures.value(null);
    for (int i = 0; i < videos.size(); i++) {
      final ReelsVideo video = videos.get(i);
      future = future.flatMap(new FunctionWait<Pair<String, Bitmap>, Pair<String, Bitmap>>() {
        @Override public IFuture<Pair<String, Bitmap>> run(Pair<String, Bitmap> preResult) {
          if (preResult == null) {
            return loadBitmapAndTitle(video);
          } else {
            return Futures.value(preResult);
          }
        }
      });
    }
    return future;
  }

  /**
   * Fires the ScheduleIntentService delete intent when the user dismisses the notification.
   */
  private PendingIntent getDeleteIntent() {
    Intent intent = ScheduleIntentService.createDeleteIntent(context);
    return PendingIntent.getService(context, PendingIntentRequestCode.DELETE_INTENT.ordinal(),
        intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private PendingIntent getPendingIntent() {
    Intent intent = MainActivity.createIntentFromNotificaiton(context);
    // CLEAR_TOP finishes any activities above an existing MainActivity in its task before the
    // intent is delivered.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(context, PendingIntentRequestCode.MAIN_ACTIVITY.ordinal(),
        intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private IFuture<Pair<String, Bitmap>> loadBitmapAndTitle(final ReelsVideo video) {
    return Futures.async(new Callable<Pair<String, Bitmap>>() {
      @Override public Pair<String, Bitmap> call() throws Exception {
        File imageFile =
            ImageLoader.getInstance()
                .getDiscCache()
                .get(video.getThumbnailUri().toString());
        // File.length() is 0 for an empty file and also when nothing is cached under this URI, so
        // a missing thumbnail yields null and the chain moves on.
        if (imageFile.length() == 0) {
          return null;
        }
        Bitmap thumbnailBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        // decodeFile returns null for data it cannot decode, which is treated like a missing file.
        if (thumbnailBitmap == null) {
          return null;
        } else {
          return new Pair<String, Bitmap>(video.getTitle(), thumbnailBitmap);
        }
      }
    });
  }

  /**
   * Thumbnails are downloaded for all filtered videos before the unwatched ones are picked. The
   * notification is built only if at least one unwatched video remains.
   */
  public IFuture<Void> tryNotifiyNewVideos() {
    return downloadAllImages().flatMap(new FunctionWait<List<ReelsVideo>, List<ReelsVideo>>() {
      @Override public IFuture<List<ReelsVideo>> run(List<ReelsVideo> allVideos) {
        return ReelsManager.getInstance().filterUnwatchedVideos(allVideos);
      }
    }).flatMap(new FunctionWait<List<ReelsVideo>, Void>() {
      @Override public IFuture<Void> run(List<ReelsVideo> videos) {
        IFuture<Void> result;
        if (videos.isEmpty()) {
          ReelsLogger.getLogger(TAG).log("notifyUser is skipped: read all videos today");
          result = Futures.value(null);
        } else {
          result = buildNotification(videos);
        }
        return result;
      }
    }).consumeError(new Consumer<Exception>() {
      @Override public void run(Exception ignore) {
        ReelsLogger.getLogger(TAG).log("notifyNewVideos exception:" + ignore.toString());
      }
    });
  }
}
