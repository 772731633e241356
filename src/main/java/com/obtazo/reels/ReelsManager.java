/*
 * Loads a short-video feed and tracks which videos the user has watched or collected. Feed parts
 * are downloaded over HTTP as JSON, decoded, and saved through the DAOs under a date and the
 * current video source; later reads come from those DAOs. Watched and collected ids are cached in
 * two copy-on-write lists that initUserData fills from the database, and every query that reads
 * them is chained after initUserData so the cache is loaded first. Writes change the cache only
 * after the database future completes. Every asynchronous operation returns an IFuture, and init
 * must run before getInstance returns a non-null instance.
 */
package com.obtazo.reels;

import android.content.Context;
import android.util.Log;

import com.obtazo.future.Consumer;
import com.obtazo.future.Function;
import com.obtazo.future.FunctionWait;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.reels.logger.ReelsLogger;
import com.obtazo.reels.model.db.CollectDao;
import com.obtazo.reels.model.db.VideoDao;
import com.obtazo.reels.model.db.VideoSourceDao;
import com.obtazo.reels.model.db.WatchRecordDao;
import com.obtazo.reels.model.video.ReelsCollectVideo;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.model.video.ReelsVideoList;
import com.obtazo.reels.utils.FileHelper;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.SimpleJsonMapper;
import com.obtazo.reels.utils.ui.ReelsUis;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ReelsManager {
    private static final String TAG = ReelsManager.class.getSimpleName();

    /**
     * Limit passed to listDatesWithSource by loadDates, so at most this many dates come back.
     */
    public static final int DATE_VISIBLE_COUNT = 10;

    private static final int HTTP_TIMEOUT_CONNECT = 10 * 1000; // 10s
    private static final int HTTP_TIMEOUT_READ = 10 * 1000; // 10s

    /**
     * Cap on the list returned by listRelativeVideos; the paging recursion also stops once the
     * accumulator reaches this size.
     */
    private static final int MAX_RELATED_VIDEO_SIZE = 5;

    private static ReelsManager INSTANCE;

    /**
     * Returns null until init has run once.
     */
    public static synchronized ReelsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call creates the instance, so a Context passed in later calls is ignored.
     */
    public static synchronized void init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ReelsManager(context);
        }
    }

    private final Context context;

    /**
     * Becomes true only as the last step of initUserData's chain; while it is false, each call to
     * initUserData reloads both id lists from the database.
     */
    private final AtomicBoolean initComplete = new AtomicBoolean(false);
    /**
     * In-memory copy of the ids in WatchRecordDao, read by isWatched, filterUnwatchedVideos,
     * unwatchedCount and the related-video query.
     */
    private final CopyOnWriteArrayList<String> watchedIds = new CopyOnWriteArrayList<String>();
    /**
     * In-memory copy of the video ids in CollectDao, read by isCollaged.
     */
    private final CopyOnWriteArrayList<String> collageIds = new CopyOnWriteArrayList<String>();

    public final Bus bus = new Bus();
    /**
     * Chosen at construction from Pref and passed to each VideoDao query; it also picks the feed
     * file name in fetchVideosFromServer.
     */
    private String videoSource;

    private ReelsManager(Context context) {
        this.context = context;
        this.videoSource = Pref.getInstance().videoSource.get();
    }

    /**
     * Calls isWatched first, which also loads the cache, so an id already present is neither
     * inserted again nor appended twice; otherwise the id joins the list only after the DAO insert
     * completes.
     */
    public IFuture<Void> addWatchedId(final String id) {
        return isWatched(id).flatMap(new FunctionWait<Boolean, Void>() {
            @Override
            public IFuture<Void> run(Boolean watched) {
                return watched ? Futures.<Void>value(null) : WatchRecordDao.getInstance(context).add(id).run
                        (new Runnable() {
                            @Override
                            public void run() {
                                watchedIds.add(id);
                            }
                        });
            }
        });
    }

    /**
     * Looks up the date under which the video was saved for the current source, then inserts a
     * collect row with that date and the current time; the cache gains the id only when the insert
     * reports true.
     */
    public IFuture<Boolean> collecVideo(final ReelsVideo reelsVideo) {
        return VideoDao.getInstance(context).findDateFromVideoId(reelsVideo.getId(), videoSource).flatMap(new
                                                                                                                  FunctionWait<Integer, Boolean>() {
            @Override
            public IFuture<Boolean> run(Integer date) {
                final IFuture<Boolean> future = CollectDao.getInstance(context).insert(reelsVideo, date,
                        System.currentTimeMillis());

                return future.map(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean run(Boolean input) {
                        if (input) {
                            collageIds.add(reelsVideo.getId());
                        }
                        return input;
                    }
                });
            }
        });
    }

    public IFuture<Integer> deleteAllByDate(int date) {
        return VideoDao.getInstance(context).deleteAllByDate(date);
    }

    /**
     * Deletes every video row, logs the count, and only then removes the cached categories file on
     * a background task.
     */
    public IFuture<Void> deleteVideos() {
        return VideoDao.getInstance(context).deleteAll()
                       .consume(new Consumer<Integer>() {
                           @Override
                           public void run(Integer rowDeleted) {
                               Log.d(TAG, "rowsDeleted:" + rowDeleted);
                           }
                       })
                       .flatMap(new FunctionWait<Void, Void>() {
                           @Override
                           public IFuture<Void> run(Void input) {
                               return Futures.async(new Callable<Void>() {
                                   @Override
                                   public Void call() throws Exception {
                                       // deleteQuietly does not throw when the file is missing, so
                                       // the chain still finishes if the file was never written.
                                       FileUtils.deleteQuietly(FileHelper.getFile("TW_categories.json"));
                                       return null;
                                   }
                               });

                           }
                       });
    }

    /**
     * The flag stays true after this, which is consistent because the database and the list are
     * both emptied, so no reload is needed.
     */
    public IFuture<Void> deleteWatchedIds() {
        return WatchRecordDao.getInstance(context).deleteAll().run(new Runnable() {
            @Override
            public void run() {
                watchedIds.clear();
            }
        });
    }

    /**
     * Wraps the single id in a list to reuse the DAO's batch method for the current source.
     */
    public IFuture<Integer> disableVideo(String videoId) {
        return VideoDao.getInstance(context).disableVideos(Arrays.asList(videoId), videoSource);
    }

    /**
     * Downloads one feed part and decodes its JSON into a ReelsVideoList on an async task; nothing
     * is stored here.
     */
    private IFuture<ReelsVideoList> fetchVideosFromServer(final int part) {
        return Futures.async(new Callable<ReelsVideoList>() {
            @Override
            public ReelsVideoList call() throws Exception {
                String baseUrl = Constants.SERVER_TYPE.openUrl("/feed/");

                final StringWriter stringWriter = new StringWriter();

                // With the default source part 1 becomes "TW_1.json"; with source "x" it becomes
                // "TW_1_x.json", both under the "/feed/" path of the configured server.
                String httpUrl = baseUrl + "TW_" + part + ".json";
                if (!videoSource.equals(VideoSourceDao.Source.DEFAULT.getSource())) {
                    httpUrl = baseUrl + "TW_" + part + "_" + videoSource + ".json";
                }

                final InputStream inputStream = getStream(httpUrl);

                // The finally block closes the stream even when the copy fails partway.
                try {
                    IOUtils.copy(inputStream, stringWriter);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
                String jsonStr = stringWriter.toString();

                final ReelsVideoList reelsVideoList = SimpleJsonMapper.getInstance().decode(jsonStr, ReelsVideoList
                        .class);
                return reelsVideoList;
            }
        });
    }

    /**
     * Fetches one part, saves its items under the given date and current source, and turns the
     * saved row count into a continue flag that loadVideosFromServer uses to decide whether to
     * request the next part.
     */
    private IFuture<Boolean> fetchVideosFromServer(final int date, final int part) {
        return fetchVideosFromServer(part).flatMap(new FunctionWait<ReelsVideoList, Integer>() {
            @Override
            public IFuture<Integer> run(ReelsVideoList response) {
                ReelsLogger.getLogger(
                        TAG
                ).log("fetchVideosFromServer: " + " decode:" + response.getItems().size() + " part:" + part);

                return VideoDao.getInstance(context).saveVideos(response.getItems(), date, videoSource);
            }
        }).map(new Function<Integer, Boolean>() {
            @Override
            public Boolean run(Integer rows) {
                if (rows < 0) {
                    // a negative row count stops fetching further parts
                    Log.d(TAG, "stop fetch from server, fetchContinue = false");
                    return false;
                } else {
                    ReelsLogger.getLogger(
                            TAG
                    ).log("loadVideos: saveVideos:" + rows);
                    return true;
                }
            }
        });
    }

    /**
     * Waits for the cache, then returns a new list with input order kept and watched videos
     * dropped; the argument list is not modified.
     */
    public IFuture<List<ReelsVideo>> filterUnwatchedVideos(final List<ReelsVideo> videos) {
        return initUserData().map(new Function<Void, List<ReelsVideo>>() {
            @Override
            public List<ReelsVideo> run(Void input) {
                final List<ReelsVideo> result = new ArrayList<ReelsVideo>();

                for (ReelsVideo reelsVideo : videos) {
                    if (!watchedIds.contains(reelsVideo.getId())) {
                        result.add(reelsVideo);
                    }
                }

                return result;
            }
        });
    }

    /**
     * Runs synchronously: keeps only videos whose category id is in the categories selected in
     * Pref, so an empty selection yields an empty list.
     */
    public List<ReelsVideo> filterVideos(List<ReelsVideo> videosFromDb) {
        final Set<Integer> selectedCategories = Pref.getInstance().getSelectedReelsCategories();

        List<ReelsVideo> resultVideos = new ArrayList<ReelsVideo>();

        for (ReelsVideo reelsVideo : videosFromDb) {
            if (selectedCategories.contains(reelsVideo.getReelsCategory().getId())) {
                resultVideos.add(reelsVideo);
            } else {
                Log.d(TAG, reelsVideo.getId() + " skipped in mapping, because category " + reelsVideo.getCategoryId()
                        + " is not selected");
            }
        }

        return resultVideos;
    }

    /**
     * Reads only the database for the date; unlike loadVideosFromDBOrServer it never falls back to
     * the server.
     */
    public IFuture<List<ReelsVideo>> getFilteredVideos(int date) {
        return listVideos(date).map(new Function<List<ReelsVideo>, List<ReelsVideo>>() {
            @Override
            public List<ReelsVideo> run(List<ReelsVideo> videosFromDb) {
                List<ReelsVideo> resultVideos = filterVideos(videosFromDb);

                return resultVideos;
            }
        });
    }

    /**
     * Opens the connection with 10-second connect and read timeouts and hands back the raw stream;
     * fetchVideosFromServer closes it.
     */
    private InputStream getStream(String httpUrl) throws IOException {
        final URL url = new URL(httpUrl);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_CONNECT);
        connection.setReadTimeout(HTTP_TIMEOUT_READ);
        // The request is sent here, and HttpURLConnection throws IOException on connection failure
        // or an error status.
        final InputStream inputStream = connection.getInputStream();
        return inputStream;
    }

    public String getVideoSource() {
        return videoSource;
    }

    /**
     * Returns an already-completed future once the flag is set. Otherwise it loads watched ids,
     * replaces the list, then loads collected ids, replaces that list, and finally sets the flag,
     * all in sequence.
     */
    public IFuture<Void> initUserData() {
        return initComplete.get() ? Futures.<Void>value(null) : WatchRecordDao.getInstance(context).listAll()
                                                                              .consume(new Consumer<Set<String>>() {
                                                                                  @Override
                                                                                  public void run(Set<String> ids) {
                                                                                      // clear and addAll run together inside the lock, so
                                                                                      // other blocks synchronized on this list cannot run
                                                                                      // between them.
                                                                                      synchronized (watchedIds) {
                                                                                          watchedIds.clear();
                                                                                          watchedIds.addAll(ids);
                                                                                      }
                                                                                  }
                                                                              })
                                                                              .flatMap(new FunctionWait<Void, Set<String
                                                                                      >>() {
                                                                                  @Override
                                                                                  public IFuture<Set<String>> run
                                                                                          (Void input) {
                                                                                      return CollectDao
                                                                                              .getInstance
                                                                                                      (context)
                                                                                              .listAllVideoIds();
                                                                                  }
                                                                              })
                                                                              .consume(new
                                                                                               Consumer<Set<String>>() {
                                                                                           @Override
                                                                                           public void run(Set<String
                                                                                                   > ids) {
                                                                                               synchronized (collageIds) {
                                                                                                   collageIds.clear();
                                                                                                   collageIds.addAll
                                                                                                           (ids);
                                                                                               }
                                                                                           }
                                                                                       })
                                                                              .run(new Runnable() {
                                                                                  @Override
                                                                                  public void run() {
                                                                                      // Setting the flag last means it is true only after
                                                                                      // both lists have been loaded.
                                                                                      initComplete.set(true);
                                                                                  }
                                                                              });
    }

    /**
     * Answers from the collected-id cache after ensuring it is loaded.
     */
    public IFuture<Boolean> isCollaged(final String id) {
        return initUserData().map(new Function<Void, Boolean>() {
            @Override
            public Boolean run(Void input) {
                return collageIds.contains(id);
            }
        });
    }

    /**
     * Answers from the watched-id cache after ensuring it is loaded; addWatchedId relies on this
     * to skip duplicates.
     */
    public IFuture<Boolean> isWatched(final String id) {
        return initUserData().map(new Function<Void, Boolean>() {
            @Override
            public Boolean run(Void input) {
                return watchedIds.contains(id);
            }
        });
    }

    public IFuture<List<ReelsCollectVideo>> listCollectVideos() {

        return CollectDao.getInstance(context).listAll();
    }

    /**
     * Waits for initUserData so watchedIds is loaded before the unwatched videos are listed.
     */
    public IFuture<List<ReelsVideo>> listRelativeVideos(final ReelsVideo watchedReelsVideo) {
        return initUserData().flatMap(new FunctionWait<Void, List<ReelsVideo>>() {
            @Override
            public IFuture<List<ReelsVideo>> run(Void ignore) {
                // Starts the recursion with an empty accumulator and offset 0.
                return listRelativeVideos(watchedReelsVideo, new ArrayList<ReelsVideo>(), 0);
            }
        });
    }

    /**
     * Pages through unwatched videos of the current source from the given offset, collecting those
     * in the same category as the given video. It recurses until a page is empty, the cap is
     * reached, or the offset reaches 100. If the DAO returned pages of 20 with no matches, the
     * pages at offsets 0, 20, 40, 60 and 80 would be read, newOffset would reach 100, and an empty
     * list would be returned.
     */
    private IFuture<List<ReelsVideo>> listRelativeVideos(final ReelsVideo watchedReelsVideo,
                                                         final List<ReelsVideo> relativeVideos,
                                                         final int offset) {
        return VideoDao.getInstance(context).listUnWatchedVideos(watchedIds, videoSource, offset).flatMap(new
                                                                                                                  FunctionWait<List<ReelsVideo>, List<ReelsVideo>>() {
            @Override
            public IFuture<List<ReelsVideo>> run(List<ReelsVideo> input) {
                for (ReelsVideo reelsVideo : input) {
                    if (watchedReelsVideo.getReelsCategory().getId() == reelsVideo.getReelsCategory().getId()) {
                        relativeVideos.add(reelsVideo);
                    }
                }


                // The offset advances by the rows actually returned, not by the matches, so a
                // short page still moves paging forward correctly.
                final int newOffset = offset + input.size();
                IFuture<List<ReelsVideo>> future;
                if (input.isEmpty() || relativeVideos.size() >= MAX_RELATED_VIDEO_SIZE || newOffset >= 100) {
                    // A single page can push the accumulator past the cap, so the result is
                    // trimmed: 4 matches followed by a page with 3 more gives 7, and the first 5
                    // are returned as a subList view of the accumulator.
                    final List<ReelsVideo> result = relativeVideos.subList(0, Math.min(relativeVideos.size(),
                            MAX_RELATED_VIDEO_SIZE));
                    future = Futures.value(result);
                } else {
                    future = listRelativeVideos(watchedReelsVideo, relativeVideos, newOffset);
                }

                return future;
            }
        });
    }

    private IFuture<List<ReelsVideo>> listVideos(int date) {
        return VideoDao.getInstance(context).listVideos(date, videoSource);
    }

    /**
     * shouldFetchTodaysVideos treats the first element of this list as the most recent date.
     */
    public IFuture<List<Integer>> loadDates() {
        return VideoDao.getInstance(context).listDatesWithSource(videoSource, DATE_VISIBLE_COUNT);
    }

    /**
     * Serves the stored videos when the database has any for this date and source; only an empty
     * result triggers a server download.
     */
    public IFuture<List<ReelsVideo>> loadVideosFromDBOrServer(final int date) {
        return VideoDao.getInstance(context).listVideos(date, videoSource).flatMap(new FunctionWait<List<ReelsVideo>, List<ReelsVideo>>() {
            @Override
            public IFuture<List<ReelsVideo>> run(List<ReelsVideo> videosFromDb) {
                return !videosFromDb.isEmpty() ? Futures.value(videosFromDb) : loadVideosFromServer(date);
            }
        });
    }

    /**
     * Builds a sequential chain over parts 0, 1 and 2, where each step fetches only if the
     * previous one returned true. Once a step returns false, the later steps yield false without
     * any network call. After the chain, the database is queried again whatever the flag is, so
     * the result is whatever was stored, possibly only some parts.
     */
    private IFuture<List<ReelsVideo>> loadVideosFromServer(final int date) {
        IFuture<Boolean> fetchContinue = Futures.value(true);
        for (int i = 0; i < 3; i++) {
            // Each anonymous class needs its own final copy of the loop index; otherwise it could
            // not capture the part it should fetch.
            final int part = i;
            fetchContinue = fetchContinue.flatMap(new FunctionWait<Boolean, Boolean>() {
                @Override
                public IFuture<Boolean> run(Boolean hasData) {
                    return !hasData ? Futures.value(false) : fetchVideosFromServer(date, part);
                }
            });
        }

        return fetchContinue.flatMap(new FunctionWait<Boolean, List<ReelsVideo>>() {
            @Override
            public IFuture<List<ReelsVideo>> run(Boolean ignore) {
                return VideoDao.getInstance(context).listVideos(date, videoSource).map(new
                                                                                              Function<List<ReelsVideo>,
                                                                                                      List<ReelsVideo>>
                                                                                              () {
                    @Override
                    public List<ReelsVideo> run(List<ReelsVideo> resultVideos) {

                        ReelsLogger.getLogger(
                                TAG).log("loadVideosFromDb: source:" + videoSource + " db:" + resultVideos
                                .size());
                        return resultVideos;
                    }
                });
            }
        });
    }

    /**
     * Removes the collect row and drops the id from the cache only when the DAO reports success.
     */
    public IFuture<Boolean> removeCollaged(final String videoId) {

        return CollectDao.getInstance(context).removeVideoWithId(videoId).map(new Function<Boolean, Boolean>() {
            @Override
            public Boolean run(Boolean input) {
                if (input) {
                    collageIds.remove(videoId);
                }
                return input;
            }
        });
    }

    /**
     * Changes the source in memory only, without writing it back to Pref; later queries and
     * downloads use the new value, and the watched and collected caches are not reloaded.
     */
    public void setVideoSource(String videoSource) {
        this.videoSource = videoSource;
    }

    /**
     * Returns true when no dates are stored or the first listed date is an int smaller than
     * ReelsUis.getDate(); it goes through getInstance, which is this object once init has run.
     */
    public IFuture<Boolean> shouldFetchTodaysVideos() {
        return ReelsManager.getInstance().loadDates().map(new Function<List<Integer>, Boolean>() {

            @Override
            public Boolean run(List<Integer> loadDates) {
                // 今天的影片未下載
                return loadDates.isEmpty() || loadDates.get(0) < ReelsUis.getDate();
            }
        });
    }

    /**
     * Counts the videos whose id is not in the watched cache; a video listed twice is counted
     * twice.
     */
    public IFuture<Integer> unwatchedCount(final List<ReelsVideo> videos) {
        return initUserData().map(new Function<Void, Integer>() {
            @Override
            public Integer run(Void ignore) {
                int unwatchedCount = 0;
                for (ReelsVideo reelsVideo : videos) {
                    unwatchedCount += watchedIds.contains(reelsVideo.getId()) ? 0 : 1;
                }

                return unwatchedCount;
            }
        });
    }
}
