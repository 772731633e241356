/*
 * Computes the wall-clock times for the fetch alarms and the notification alarm from the preferred
 * notify hour and minute stored in Pref.
 */
package com.obtazo.reels.scheduler;

import com.obtazo.reels.utils.Pref;

import java.util.Calendar;

public class ScheduleStrategy {
	public final static int FETCH_FAILED_RETRY_INTERVAL = 1;// in hour
	public final static int FETCH_FAILED_STOP_HOUR = 12;// in 24 hour

	/**
	 * Today at the preferred time minus 5 minutes, e.g. 08:00 gives 07:55; callers read only its
	 * hour and minute.
	 */
	private static Calendar getFetchTime(){
		int hour = Pref.getInstance().notifyHour.get();
		int minute = Pref.getInstance().notifyMinute.get();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MINUTE, -5);
		return cal;
	}
	
	public static Calendar getNextFetchTime(Calendar current){
		Calendar fetchTime = getFetchTime();
		return getNextFetchTime(current, fetchTime);
	}

	public static Calendar getNextFetchTime(Calendar current, Calendar fetchTime) {
		Calendar next = Calendar.getInstance();
		next.setTime(current.getTime());
		
		int fetchHour = fetchTime.get(Calendar.HOUR_OF_DAY);
		int fetchMinute = fetchTime.get(Calendar.MINUTE);
		// A time already reached today moves to tomorrow: with a 07:55 fetch time, 09:00 or
		// exactly 07:55 gives tomorrow 07:55, while 07:54 gives today 07:55.
		if (current.get(Calendar.HOUR_OF_DAY) > fetchHour || (current.get(Calendar.HOUR_OF_DAY) == fetchHour && current.get(Calendar.MINUTE) >= fetchMinute)){
			next.add(Calendar.DAY_OF_MONTH, 1);// tomorrow
		}
		next.set(Calendar.HOUR_OF_DAY, fetchHour);
		next.set(Calendar.MINUTE, fetchMinute);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		return next;
	}
	
	public static Calendar getNextFetchTimeWhenFailed(Calendar current){
		Calendar next = Calendar.getInstance();
		next.setTime(current.getTime());
		// Retries run hourly only before noon: 11:30 gives 12:30, while 12:00 or later gives null
		// and no retry.
		if (current.get(Calendar.HOUR_OF_DAY) >= FETCH_FAILED_STOP_HOUR){
			next = null;
		}
		else{
			next.add(Calendar.HOUR_OF_DAY, FETCH_FAILED_RETRY_INTERVAL);
		}
		return next;
	}

	public static Calendar getNextScheduleNotificationTime(Calendar current) {
		Calendar next = Calendar.getInstance();
		next.setTime(current.getTime());
		// A fetch at 07:55 that finishes within moments thus notifies around 08:00.
		next.add(Calendar.MINUTE, 5);
		return next;
	}

}
