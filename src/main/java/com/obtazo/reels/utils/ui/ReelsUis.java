/*
 * Static UI helpers. They read the screen size, convert between dp and pixels, and work with dates
 * stored as integers of the form year*10000 + month*100 + day, including stepping a day and
 * formatting them. They also show toasts and read a few device settings. dateFromApproveTime uses
 * the notify hour and minute stored in Pref.
 */
package com.obtazo.reels.utils.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import com.obtazo.reels.R;
import com.obtazo.reels.utils.Pref;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReelsUis {

    public static String currentVersion(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty string stands for an unknown version.
            return "";
        }
        return packageInfo.versionName;
    }
    
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

	/**
	 * Converts pixel to dp and returns the result value as an integer.
	 */
	public static int getDp(Context context, int pixel) {
		float density = context.getResources().getDisplayMetrics().density;
		// At density 2, 100 px becomes 50 dp, rounded to the nearest integer.
		return Math.round(pixel / density);
	}
	
	/**
	 * Converts dp to pixel and returns the result value as an integer.
	 */
	public static int toPixel(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// At density 3, 24 dp becomes 72 px.
		return Math.round(dp * density);
	}
	
	public static int getScreenWidthInDp(Context context) {
	    return getDp(context, context.getResources().getDisplayMetrics().widthPixels);
	}
	
	public static int getScreenHeightInDp(Context context) {
	    return getDp(context, context.getResources().getDisplayMetrics().heightPixels);
	}
	
    public static int getThumbnailHeight(Context context) {
        // 16:9 thumbnail
        return (int) (ReelsUis.getScreenWidth(context) * 0.5625f);
    }
    
    public static int getActionBarHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height);
    }

    public static int getPixelSize(int resourceId, Context context) {
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    private static Calendar calendarFromDate(int date) {
        // The time of day is left at the current time; only the year, month and day are replaced.
        Calendar calForDate = Calendar.getInstance();
        calForDate.set(Calendar.YEAR, date / 10000);
        // The middle two digits are the 1-based month, and 1 is subtracted because Calendar months
        // start at 0.
        calForDate.set(Calendar.MONTH, ((date % 10000) / 100) - 1);
        calForDate.set(Calendar.DAY_OF_MONTH, date % 100);
        return calForDate;
    }

    public static int getDate() {
        return getDate(Calendar.getInstance());
    }

    public static int getDate(Calendar calendar) {
        // Adding 1 back to the 0-based month makes the result round-trip with calendarFromDate.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH)+1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getPreDate(int date) {
        Calendar calForDate = calendarFromDate(date);
        // Calendar.add carries over month and year boundaries, so the day before the first of a
        // month is the last day of the previous month.
        calForDate.add(Calendar.DAY_OF_MONTH, -1);
        return getDate(calForDate);
    }

    public static int getNextDate(int date) {
        Calendar calForDate = calendarFromDate(date);
        calForDate.add(Calendar.DAY_OF_MONTH, 1);
        return getDate(calForDate);
    }

    public static String formatDate(Context context, int date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd", Locale.getDefault());
        Calendar calForDate = calendarFromDate(date);
        String dateString = dateFormatter.format(calForDate.getTime());

        // The comparison is against the device's current local date.
        if (getDate() == date) {
            return context.getString(R.string.today) + " " + dateString;
        } else {
            SimpleDateFormat weekdayFormatter = new SimpleDateFormat("EEE", Locale.getDefault());
            String weekdayString = weekdayFormatter.format(calForDate.getTime());
            return weekdayString + " " + dateString;
        }
    }

    public static void showToast(Context context, int resourceId) {
        // A null context, as from a detached fragment, is silently ignored.
        if (context != null) {
            Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
        }
    }
    
    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToastLong(Context context, int resourceId) {
        if (context != null) {
            Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show();
        }
    }

    public static int dateFromApproveTime(long approveTime) {
        return dateFromApproveTime(approveTime, Pref.getInstance().notifyHour.get(), Pref.getInstance().notifyMinute.get());
    }

    public static int dateFromApproveTime(long approveTime, int notifyHour, int notifyMinute) {
        Calendar theDayAfterApprovalAtNotifyHourMinute = Calendar.getInstance();
        theDayAfterApprovalAtNotifyHourMinute.setTimeInMillis(approveTime);
        theDayAfterApprovalAtNotifyHourMinute.set(Calendar.HOUR_OF_DAY, notifyHour);
        theDayAfterApprovalAtNotifyHourMinute.set(Calendar.MINUTE, notifyMinute);
        // Setting an hour from 0 to 23 and a minute from 0 to 59 does not change the day. The
        // result is therefore the calendar day after the approval's local date, in the default
        // time zone.
        theDayAfterApprovalAtNotifyHourMinute.add(Calendar.DAY_OF_MONTH, 1);

        return getDate(theDayAfterApprovalAtNotifyHourMinute);
    }

    public static boolean isSystemAutoRotate(Context context) {
        // A missing setting reads as 0, meaning auto-rotate is off. Only 1 counts as on.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static String getFormattedDateString(long timeillis) {
        // "HH" is the 24-hour clock. The locale is fixed to Taiwan regardless of the device setting.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
        // The time is rendered in the device's default time zone.
        return dateFormat.format(new Date(timeillis));
    }
}
