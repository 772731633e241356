/*
 * Runs the scheduled jobs one intent at a time on the IntentService worker thread. Boot and delete
 * actions are handled at once. Any other action starts its job as a future on the handler's thread
 * while the worker waits on a latch for up to 60 seconds. A fetch loads today's videos, sets the
 * notification alarm and downloads their thumbnails, then uses the outcome to choose which fetch
 * and notification alarms to set through Scheduler.
 */
package com.obtazo.reels.scheduler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.future.Consumer;
import com.obtazo.future.Function;
import com.obtazo.future.FunctionWait;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.reels.NotifyManager;
import com.obtazo.reels.ReelsManager;
import com.obtazo.reels.logger.ReelsLogger;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.FileLogger;
import com.obtazo.reels.utils.FuturesUtil;
import com.obtazo.reels.utils.Mixpanel;
import com.obtazo.reels.utils.ui.ImageDownloader;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ScheduleIntentService extends IntentService {
	private final static String TAG = ScheduleIntentService.class.getSimpleName();

	/**
	 * Bound to the looper of the thread that creates the service, which is the main thread, so
	 * each job starts there rather than on the worker thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Targets this service directly; onHandleIntent handles DELETE_NOTIFICATION without waiting on
	 * a future.
	 */
	public static Intent createDeleteIntent(Context context){
		Intent intent = new Intent(context, ScheduleIntentService.class);
		intent.setAction(Action.DELETE_NOTIFICATION.name());
		return intent;
	}
	
	public ScheduleIntentService(){
		super(ScheduleIntentService.class.getSimpleName());
	}

	private IFuture<Void> doFetchVideos(final boolean isTesting){
		FileLogger.getLogger(TAG).log("fetchVideos:" + System.currentTimeMillis() + " from source:" + ReelsManager.getInstance().getVideoSource() + " isTesting:" + isTesting);
		Log.d(TAG, "fetchVideos:" + System.currentTimeMillis() + " from source:" + ReelsManager.getInstance().getVideoSource() + " isTesting:" + isTesting);
		return ReelsManager.getInstance().loadVideosFromDBOrServer(ReelsUis.getDate()).flatMap(new FunctionWait<List<ReelsVideo>, Void>() {
			@Override
			public IFuture<Void> run(List<ReelsVideo> videos) {
				FileLogger.getLogger(TAG).log("fetchVideos: videos:" + videos.size());
				Log.d(TAG, "fetchVideos: videos:" + videos.size());
				// Set here before the downloads, and for test runs too; a routine fetch that
				// succeeds sets it again, which replaces this alarm since both use one
				// PendingIntent.
				Scheduler.scheduleNotification(ScheduleIntentService.this);			
				List<String> uris = new ArrayList<String>();
				// Each video adds its base thumbnail and thumbnails 1 to 3, so 5 videos give 20
				// URIs.
				for (ReelsVideo video : videos){
					uris.add(video.getThumbnailUri());
					for (int i = 1 ; i <= 3 ; ++i){
						uris.add(video.getThumbnailUri(i));
					}					
				}
				return ImageDownloader.getInstance().downloadImages(uris);
			}
		});		
	}
	
	/**
	 * On failure the error becomes false after an hourly retry is scheduled, or from noon on the
	 * next routine fetch, and the notification is not set. On success the next day's fetch and the
	 * notification are scheduled. Test runs never touch these alarms.
	 */
	private IFuture<Void> fetchVideos(final boolean isTesting){
		return ReelsManager.getInstance().shouldFetchTodaysVideos().flatMap(new FunctionWait<Boolean, Boolean>(){
			@Override
			public IFuture<Boolean> run(final Boolean shouldFetch) {
				// A skipped fetch yields true, so the consumer still sets tomorrow's fetch and the
				// notification.
				if (!shouldFetch){
					FileLogger.getLogger(TAG).log("fetch skipped: has fetched today's videos, date:" + ReelsUis.getDate());
					Log.d(TAG, "fetch skipped: fetched today's videos, date:" + ReelsUis.getDate());
					return Futures.value(true);
				}
				else{
					IFuture<Void> future = doFetchVideos(isTesting);
					return future.map(FuturesUtil.futureValue(true)).mapError(new Function<Exception, Boolean>() {
						@Override
						public Boolean run(Exception ex) {
							FileLogger.getLogger(TAG).log("fetchVideos:" + System.currentTimeMillis() + " exception:" + ex.getLocalizedMessage());
							Log.d(TAG, "fetchVideos:" + System.currentTimeMillis() + " exception:" + ex.getLocalizedMessage());
							// From noon on there is no retry, so the next routine fetch is set instead.
							if (!Scheduler.scheduleFetchVideosWhenRoutineFailed(ScheduleIntentService.this)) {
								Scheduler.scheduleFetchVideosRoutine(ScheduleIntentService.this);
							}
							return false;
						}						
					});
				}
			}
		}).consume(new Consumer<Boolean>() {
			@Override
			public void run(Boolean shouldSchedule) {
				// Each call replaces any pending alarm of the same action, since each action has
				// one PendingIntent.
				if (!isTesting && shouldSchedule){
					Scheduler.scheduleFetchVideosRoutine(ScheduleIntentService.this);
					Scheduler.scheduleNotification(ScheduleIntentService.this);
				}
			}			
		});
	}
	
	private IFuture<Void> notifyUser(){
		// The current time is logged once the notification attempt completes, whether it succeeded
		// or failed.
		return NotifyManager.getInstance().tryNotifiyNewVideos().whenComplete(new Runnable() {
			@Override
			public void run() {
				String date = ReelsUis.getFormattedDateString(System.currentTimeMillis());
				ReelsLogger.getLogger(TAG).log("notifyUser:" + date);				
			}
		});
	}
	
	/**
	 * AlarmManager alarms are cleared when the device reboots, so the routine fetch is set again;
	 * the notification alarm follows from that fetch.
	 */
	private void onBootComplete(){
		Scheduler.scheduleFetchVideosRoutine(this);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null){
			return;
		}
		
		// handle boot first
		if (TextUtils.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED")){
			onBootComplete();
			return;
		}
		
		// handle special case
		if (Action.valueOf(intent.getAction()) == Action.DELETE_NOTIFICATION){
			Mixpanel.getInstance().deleteNotification();
			return;
		}
		
		// Counted down in the future's whenComplete, so the worker blocks until the asynchronous
		// job is done.
		final CountDownLatch countDownLatch = new CountDownLatch(1);

		handler.post(new Runnable(){
			@Override
			public void run() {
				IFuture<?> future;
				// Test actions reuse the real jobs: a test fetch only skips the success alarms,
				// and a test notify is the same as a routine one.
				switch (Action.valueOf(intent.getAction())){
					case FETCH_VIDEOS:
						future = fetchVideos(false);
						break;
						
					case NOTIFY_USER:
						future = notifyUser();
						break;
						
					case TEST_FETCH_VIDEOS:
						future = fetchVideos(true);
						break;
						
					case TEST_NOTIFY_USER:
						future = notifyUser();						
						break;
						
					default:
						future = Futures.value(null);
						break;
				}			
				
				// Errors are only logged; whenComplete releases the latch on success and on
				// failure alike, so the wait does not depend on the outcome.
				future.consumeError(new Consumer<Exception>() {
					@Override
					public void run(Exception ignore) {
						FileLogger.getLogger(TAG).log("schedule intent service error action:" + Action.valueOf(intent.getAction()) + ", msg:" + ignore.getMessage());
						android.util.Log.e(TAG, "schedule intent service error action:" + Action.valueOf(intent.getAction()), ignore);
					}					
				}).whenComplete(new Runnable(){
					@Override
					public void run() {
						countDownLatch.countDown();
					}				
				});				
			}				
		});
		
		try{
			// Blocking keeps onHandleIntent from returning, so the service neither takes the next
			// intent nor stops while the job runs; after 60 seconds the wait ends with a log and
			// the job is left running.
			boolean success = countDownLatch.await(60, TimeUnit.SECONDS);
			if (!success){
				FileLogger.getLogger(TAG).log("schedule intent service timeout action:" + Action.valueOf(intent.getAction()));
				android.util.Log.w(TAG, "schedule intent service error action:" + Action.valueOf(intent.getAction()));
			}
		}
		catch (InterruptedException e){
			FileLogger.getLogger(TAG).log("schedule intent service interrupted action:" + Action.valueOf(intent.getAction()));
			android.util.Log.w(TAG, "schedule intent service interrupted action:" + Action.valueOf(intent.getAction()));			
		}
		
	}
}
