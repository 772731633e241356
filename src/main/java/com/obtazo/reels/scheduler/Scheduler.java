/*
 * Sets and cancels the wall-clock alarms that drive the scheduled jobs. As the receiver those
 * alarms target, it passes each fired action on to ScheduleIntentService. Each Action owns one
 * broadcast PendingIntent, so setting an alarm again for the same action replaces the earlier one,
 * and cancelNotification can match the notification alarm. Fire times come from ScheduleStrategy,
 * except for the test alarms, which fire seconds from now.
 */
package com.obtazo.reels.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.reels.utils.FileLogger;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.util.Calendar;

public class Scheduler extends BroadcastReceiver{
	private final static String TAG = Scheduler.class.getSimpleName();
	
	/**
	 * Rebuilds the NOTIFY_USER PendingIntent, which matches the one scheduleNotification set, so
	 * that alarm is removed.
	 */
	public static void cancelNotification(Context context) {
		PendingIntent pIntent = getPendingIntent(context, Action.NOTIFY_USER);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pIntent);		
	}
	
	private static PendingIntent getPendingIntent(Context context, Action action){
		Intent intent = new Intent(context.getApplicationContext(), Scheduler.class);
		intent.setAction(action.name());
		// The request code is the ordinal plus one, e.g. FETCH_VIDEOS at ordinal 2 gets 3, so
		// reordering Action changes the codes and alarms already set would no longer match.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, action.ordinal() + 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pIntent;		
	}
	
	private static void scheduleFetchVideos(Context context, Calendar cal){
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long fireTime = cal.getTimeInMillis();
		// A fire time at or before now sets no alarm and is only logged.
		if (fireTime <= System.currentTimeMillis()){
			FileLogger.getLogger(TAG).log("scheduleFetchVideos: fireTime " + fireTime + " is less than current time: " + ReelsUis.getFormattedDateString(System.currentTimeMillis()));
		}
		else{
			// RTC_WAKEUP fires at the wall-clock time and wakes the device if it is asleep.
			alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, getPendingIntent(context, Action.FETCH_VIDEOS));
			FileLogger.getLogger(TAG).log("scheduleFetchVideos:" + ReelsUis.getFormattedDateString(fireTime) + " " + (fireTime - System.currentTimeMillis()) + " later");
			android.util.Log.d(TAG, "scheduleFetchVideos:" + ReelsUis.getFormattedDateString(fireTime) + " " + (fireTime - System.currentTimeMillis()) + " later");
		}

	}
	
	public static void scheduleFetchVideosRoutine(Context context){
		Calendar cal = ScheduleStrategy.getNextFetchTime(Calendar.getInstance());
		scheduleFetchVideos(context, cal);		
	}
	
	public static boolean scheduleFetchVideosWhenRoutineFailed(Context context){
		Calendar cal = ScheduleStrategy.getNextFetchTimeWhenFailed(Calendar.getInstance());
		// From noon on there is no retry time, so no alarm is set and false tells the caller to
		// fall back.
		if (cal == null){
			return false;
		}

		scheduleFetchVideos(context, cal);		
		return true;
	}
	
	public static void scheduleNotification(Context context) {
		PendingIntent pIntent = getPendingIntent(context, Action.NOTIFY_USER);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar cal = ScheduleStrategy.getNextScheduleNotificationTime(Calendar.getInstance());
		long fireTime = cal.getTimeInMillis();
		if (fireTime <= System.currentTimeMillis()){
			FileLogger.getLogger(TAG).log("scheduleNotification: fireTime " + ReelsUis.getFormattedDateString(fireTime) + " is less than current time: " + ReelsUis.getFormattedDateString(System.currentTimeMillis()));
		}
		else{
			alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pIntent);
			FileLogger.getLogger(TAG).log("scheduleNotification:" + ReelsUis.getFormattedDateString(fireTime) + " " + (fireTime - System.currentTimeMillis()) + " later");
			android.util.Log.d(TAG, "scheduleNotification:" + ReelsUis.getFormattedDateString(fireTime) + " " + (fireTime - System.currentTimeMillis()) + " later");
		}

	}
	
	public static void testScheduleFetchVideos(Context context){
		PendingIntent pIntent = getPendingIntent(context, Action.TEST_FETCH_VIDEOS);
		Calendar cal = Calendar.getInstance();
		// Fires on the TEST_FETCH_VIDEOS request code, so it leaves the routine fetch alarm in
		// place.
		cal.add(Calendar.SECOND, 15);// 15 seconds later
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long fireTime = cal.getTimeInMillis();
		alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pIntent);
	}
	
	public static void testScheduleNotification(Context context) {
		PendingIntent pIntent = getPendingIntent(context, Action.TEST_NOTIFY_USER);
		Calendar cal = Calendar.getInstance();
		// Its own request code keeps it separate from the routine notification alarm.
		cal.add(Calendar.SECOND, 30);// 30 second later
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long fireTime = cal.getTimeInMillis();
		alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pIntent);
	}	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		FileLogger.getLogger(TAG).log("onReceive:" + intent.getAction());
		android.util.Log.d(TAG, "onReceive:" + intent.getAction());
		// The fired action is copied unchanged so ScheduleIntentService can map it back to an
		// Action with valueOf.
		Intent serviceIntent = new Intent(context, ScheduleIntentService.class);
		serviceIntent.setAction(intent.getAction());
		context.startService(serviceIntent);
	}


}
