/*
 * Shows the settings screen built from a preference XML and wires three entries to actions. The
 * notification-time entry opens a 24-hour time picker whose listener stores hour and minute in
 * Pref, refreshes the summary and reschedules the video-fetch routine through Scheduler. The
 * categories entry starts CategoryActivity, and every tenth-or-later tap on the version entry
 * starts EngineeringActivity, both for a result. When either child returns RESULT_OK, this screen
 * passes a matching result extra to its own caller and finishes.
 */
package com.obtazo.reels.activity.setting;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.TimePicker;

import com.obtazo.reels.R;
import com.obtazo.reels.activity.engineering.EngineeringActivity;
import com.obtazo.reels.scheduler.Scheduler;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.ui.NonUpdateTitileTimePickerDialog;
import com.obtazo.reels.utils.ui.ReelsUis;

public class SettingActivity  extends PreferenceActivity{
	private static final String TAG = SettingActivity.class.getSimpleName();

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context,SettingActivity.class);
		return intent;
	}

	public static Intent createResultIntent() {
		Intent intent = new Intent();
		intent.putExtra("SELECTED_CATEGORIES_CHANGED", true);
		return intent;
	}

	public static Intent createResultIntentWhenChangeSource() {
		Intent intent = new Intent();
		intent.putExtra("SOURCE_CHANGED", true);
		return intent;
	}

	/**
	 * Ordinals serve as request codes: SELECT_CATEGORY is 0 and ENGINEER_MODE is 1.
	 */
	private enum RequestCode {
		SELECT_CATEGORY,
		ENGINEER_MODE
	}

	private Preference notifPref;
	/**
	 * Counts version-entry taps for the life of this activity; nothing shown resets it.
	 */
	private int titleClicks;

	private void updateNotifPrefSummary() {
		// Zero-padded to two digits, so hour 7 and minute 5 show as 07:05.
		notifPref.setSummary(String.format("%02d:%02d", Pref.getInstance().notifyHour.get(),Pref.getInstance().notifyMinute.get()));
	}

	private final android.app.TimePickerDialog.OnTimeSetListener onTimeSetListener = new android.app.TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {	
			Pref.getInstance().notifyHour.set(hourOfDay);
			Pref.getInstance().notifyMinute.set(minute);

			Log.d(TAG, "update notif time to: " + String.format("%02d:%02d", Pref.getInstance().notifyHour.get(),Pref.getInstance().notifyMinute.get()));
			updateNotifPrefSummary();
			// The fetch routine is rescheduled so the new time takes effect without restarting the
			// app.
			Scheduler.scheduleFetchVideosRoutine(SettingActivity.this);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results are ignored and the screen stays open; CategoryActivity returns OK only
		// when categories changed.
		if ( resultCode == RESULT_OK) {
			if ( RequestCode.SELECT_CATEGORY.ordinal() == requestCode ) {
				setResult(RESULT_OK, createResultIntent());
			} else if ( RequestCode.ENGINEER_MODE.ordinal() == requestCode ) {
				setResult(RESULT_OK, createResultIntentWhenChangeSource());
			}
			// Finishes for any OK result, including request codes not matched above, in which case
			// no result of its own is set.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		notifPref = findPreference("notif_time");
		notifPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				NonUpdateTitileTimePickerDialog timePickerDialog = new NonUpdateTitileTimePickerDialog(SettingActivity.this, onTimeSetListener,Pref.getInstance().notifyHour.get(), Pref.getInstance().notifyMinute.get(), true);
				timePickerDialog.setTitle(R.string.setting_set_notification_time);
				timePickerDialog.show();
				return false;
			}
		});
		findPreference("categories").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = CategoryActivity.createIntent(SettingActivity.this) ;
				startActivityForResult(intent, RequestCode.SELECT_CATEGORY.ordinal());
				return false;
			}
		});

		// Called after the listeners are wired so the summary shows the stored time on open.
		updateNotifPrefSummary();

		Preference versionPref = findPreference("version_name");
		versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				titleClicks++;
				// The check is >= rather than ==, so the tenth tap and every later one each start
				// EngineeringActivity again.
				if ( titleClicks >= 10 ) {
					Intent intent = EngineeringActivity.createIntent(SettingActivity.this);
					startActivityForResult(intent, RequestCode.ENGINEER_MODE.ordinal());
				}
				return false;
			}
		});
		versionPref.setSummary(ReelsUis.currentVersion(this));
	}
}
