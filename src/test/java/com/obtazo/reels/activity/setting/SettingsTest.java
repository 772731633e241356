/*
 * Drives the settings screens the way a user would, starting from the main activity's settings
 * button. Each screen is built by Robolectric from the intent the previous one started. Results
 * are handed back by hand with returnResult, so a test steps through main, SettingActivity and
 * CategoryActivity and back again in that order. Preferences are changed through Pref, or by
 * firing a Preference's click listener directly with tap.
 */
package com.obtazo.reels.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.GridView;

import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.R;
import com.obtazo.reels.activity.engineering.EngineeringActivity;
import com.obtazo.reels.activity.main.MainActivity;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.scheduler.Action;
import com.obtazo.reels.scheduler.ScheduleStrategy;
import com.obtazo.reels.utils.Pref;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    /**
     * Clicks the settings button and returns the activity it started for a result; its intent is
     * used to build SettingActivity and later to return the result.
     */
    public static ShadowActivity.IntentForResult openSettings(MainActivity main) {
        main.findViewById(R.id.settingButton).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    public static void tap(SettingActivity setting, String key) {
        // Calls the click listener directly, so this throws a NullPointerException if the key is
        // unknown or the preference has no listener.
        Preference preference = setting.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Hands a finished activity's result back to the activity that started it. */
    public static void returnResult(Activity from, Activity to, Intent request) {
        // Takes the result code and data the finished activity set and delivers them to the
        // starting activity as the answer to the given request.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Whether the grid's cell at this position, as laid out, shows its category selected. */
    private static boolean shownSelected(GridView grid, int position) {
        // Running the main looper's pending work lets the grid lay out its cells first. getChildAt
        // takes an index among the cells on screen, so the first visible position is subtracted
        // from the adapter position.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getChildAt(position - grid.getFirstVisiblePosition()).isActivated();
    }

    @Test
    public void theTimePickerSetsTheNotificationTimeAndReschedulesTheFetch() throws Exception {
        MainActivity main = startApp();
        ShadowActivity.IntentForResult request = openSettings(main);
        assertEquals(SettingActivity.class.getName(), request.intent.getComponent().getClassName());
        // The hour and minute are stored before the screen is built, so its summary shows them
        // zero-padded as 09:30.
        Pref.getInstance().notifyHour.set(9);
        Pref.getInstance().notifyMinute.set(30);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, request.intent).setup().get();
        assertEquals("09:30", setting.findPreference("notif_time").getSummary());

        tap(setting, "notif_time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picking 7:05 and confirming updates the summary, the stored hour and the fetch alarm.
        // The fetch is set for 07:00, five minutes before the notification, and matches what
        // ScheduleStrategy computes from now.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:05", setting.findPreference("notif_time").getSummary());
        assertEquals(7, Pref.getInstance().notifyHour.get());
        Calendar fetch = Calendar.getInstance();
        fetch.setTimeInMillis(scheduledAlarm(Action.FETCH_VIDEOS).triggerAtTime);
        assertEquals(7, fetch.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, fetch.get(Calendar.MINUTE));
        assertEquals(ScheduleStrategy.getNextFetchTime(Calendar.getInstance()).getTimeInMillis(), fetch.getTimeInMillis());

        // Activities started earlier are cleared, so the checks below see only what the version
        // taps start.
        shadowOf(setting).clearNextStartedActivities();
        // Nine taps on the version entry start nothing; the tenth opens EngineeringActivity.
        for (int i = 0; i < 9; i++) {
            tap(setting, "version_name");
        }
        assertEquals(null, shadowOf(setting).getNextStartedActivityForResult());
        tap(setting, "version_name");
        assertEquals(EngineeringActivity.class.getName(),
                shadowOf(setting).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void chosenCategoriesFilterTheDayList() throws Exception {
        // Three videos in three categories are shown in the order served while no filter applies.
        serveToday(video("animal", ReelsCategory.ANIMAL, "PT1M0S", 0),
                video("tech", ReelsCategory.TECH, "PT1M0S", 0), video("news", ReelsCategory.NEWS, "PT1M0S", 0));
        MainActivity main = loadedApp();
        assertEquals(Arrays.asList("animal", "tech", "news"), shownIds(main));

        ShadowActivity.IntentForResult settingRequest = openSettings(main);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settingRequest.intent).setup().get();
        tap(setting, "categories");
        Intent categoryRequest = shadowOf(setting).getNextStartedActivityForResult().intent;
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, categoryRequest).setup().get();
        GridView grid = (GridView) category.findViewById(R.id.categoryListView);
        CategoryAdapter adapter = (CategoryAdapter) grid.getAdapter();
        // All twelve categories are listed and, by default, all are selected, with the first cell
        // drawn as activated.
        assertEquals(12, adapter.getCount());
        assertEquals(12, adapter.getSelectedCategories().size());
        assertTrue(shownSelected(grid, 0));

        shadowOf(category).clickMenuItem(R.id.deselectAll);
        assertEquals(0, adapter.getSelectedCategories().size());
        assertFalse(shownSelected(grid, 0));
        for (ReelsCategory chosen : new ReelsCategory[] {ReelsCategory.ANIMAL, ReelsCategory.MOVIE}) {
            // A grid position is the category's index in ReelsCategory.values(), so the grid lists
            // categories in enum order; passing no view works here.
            grid.performItemClick(null, Arrays.asList(ReelsCategory.values()).indexOf(chosen), 0);
        }
        // With only two categories chosen, confirming shows the too-few-categories warning and
        // leaves the screen open.
        category.findViewById(R.id.confirmButton).performClick();
        assertEquals(category.getString(R.string.warning_insufficient_category), ShadowToast.getTextOfLatestToast());
        assertFalse(category.isFinishing());

        // A third choice lets confirm finish the activity and store the chosen ids in Pref.
        grid.performItemClick(null, Arrays.asList(ReelsCategory.values()).indexOf(ReelsCategory.NEWS), 0);
        category.findViewById(R.id.confirmButton).performClick();
        assertTrue(category.isFinishing());
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 6, 10)), Pref.getInstance().getSelectedReelsCategories());

        // Results go back in order: the category result makes SettingActivity finish, and the
        // settings result makes the main list reload without the tech video.
        returnResult(category, setting, categoryRequest);
        assertTrue(setting.isFinishing());
        returnResult(setting, main, settingRequest.intent);
        idleUntilLoaded(main);
        assertEquals(Arrays.asList("animal", "news"), shownIds(main));
    }

    @Test
    public void selectAllMarksEveryCategory() throws Exception {
        Pref.getInstance().getSelectedReelsCategories(); // the first read applies the defaults
        // Three ids are saved after the defaults are applied, so the adapter starts with exactly
        // three selected.
        Pref.getInstance().saveSelectedReelsCategories(new HashSet<Integer>(Arrays.asList(1, 2, 3)));
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        GridView grid = (GridView) category.findViewById(R.id.categoryListView);
        CategoryAdapter adapter = (CategoryAdapter) grid.getAdapter();
        assertEquals(3, adapter.getSelectedCategories().size());
        shadowOf(category).clickMenuItem(R.id.selectAll);
        // Select all yields every category in enum order, and the fifth cell is drawn as
        // activated.
        assertEquals(Arrays.asList(ReelsCategory.values()), adapter.getSelectedCategories());
        assertTrue(shownSelected(grid, 4));
    }
}
