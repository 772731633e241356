/*
 * Keeps the app's settings in one private SharedPreferences file, reached through a single Pref
 * that init must create before getInstance returns anything but null. Each setting is a field
 * holding a small typed wrapper (long, string, int, boolean or one-shot flag) bound to one key;
 * the wrappers are inner classes, so they read and write through the Pref's context and reopen the
 * file on every call. The reels-category methods store the complement of the user's choice, a
 * comma-separated list of blocked ids, and rebuild the selected set from the full category list on
 * read.
 */
package com.obtazo.reels.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.obtazo.reels.model.db.VideoSourceDao;
import com.obtazo.reels.model.video.ReelsCategory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Pref {
    private static final String PREFERENCE_FILE_NAME = "TOP_TEN_PREF";
    @Deprecated
    private static final String SELECTED_CATEGORY_LIST = "BLOCKED_CATEGORY_LIST";
    /**
     * Holds the blocked ids, not the selected ones, so a category missing from this list counts as
     * selected.
     */
    private static final String BLOCKED_REELS_CATEGORY_LIST = "BLOCKED_REELS_CATEGORY_LIST";

    /**
     * Set once by init; a second init throws rather than replacing it.
     */
    private static Pref INSTANCE;
    private final Context context;
    
    /**
     * The field initializers only capture this Pref; the context is read when get or set runs,
     * after the constructor has assigned it.
     */
    public final LongPref lastResumeTime = new LongPref("LAST_RESUME_TIME");
    public final StringPref createTime = new StringPref("CREATE_TIME");
    /**
     * Defaults to false, so the first getAndSet returns false and getSelectedReelsCategories
     * applies the default categories exactly once.
     */
    public final SingleShotFlag applyNewCategories = new SingleShotFlag("APPLY_NEW_CATEGORIES");
    public final StringPref videoSource = new StringPref("VIDEO_SOURCE", VideoSourceDao.Source.DEFAULT.getSource());
    /**
     * Assigned in the constructor because its default depends on the A/B test group.
     */
    public final IntPref notifyHour;
    public final IntPref notifyMinute;
    
    public SingleShotFlag firstTimeEnterMain = new SingleShotFlag("FIRST_TIME_ENTER_MAIN", true);
    public SingleShotFlag firstSeeCollection = new SingleShotFlag("FIRST_TIME_SEE_COLLECTION", true);
    public SingleShotFlag showWatchTutorial = new SingleShotFlag("SHOW_WATCH_TUTORIAL", true);
    
    public static synchronized Pref getInstance() {
        return INSTANCE;
    }
    
    public static synchronized void init(Context context) {
        if (INSTANCE != null) throw new RuntimeException("init twice");
        INSTANCE = new Pref(context);
    }
    
    /**
     * The hour worked out here is only the default: a value already stored under NOTIFY_HOUR wins
     * on read. The NOTIFICATION group gets 12, otherwise the NOTIFICATION_NIGHT group gets 19, and
     * everyone else gets 8.
     */
    private Pref(Context context) {
        this.context = context;
        int hour = 8;
        if (AbTestKey.NOTIFICATION.isInTestGroup(context)) {
            hour = 12;
        } else if (AbTestKey.NOTIFICATION_NIGHT.isInTestGroup(context)) {
            hour = 19;
        }
        notifyHour = new IntPref("NOTIFY_HOUR", hour);
        notifyMinute = new IntPref("NOTIFY_MINUTS", 0);
    }

    public class LongPref {
        private final String key;

        public LongPref(String key) {
            this.key = key;
        }
        
        /**
         * Returns 0 while the key has never been written.
         */
        public long get() {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            return preferences.getLong(key, 0);
        }
        
        public void set(long value) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            Editor editor = preferences.edit();
            editor.putLong(key, value);
            // commit writes synchronously, so a following get from any wrapper sees the new value.
            editor.commit();
        }
    }
    
    public class StringPref {
        private final String key;
        private final String defaultValue;

        public StringPref(String key) {
            this(key, "");
        }
        
        public StringPref(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String get() {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            return preferences.getString(key, defaultValue);
        }
        
        /**
         * Also false when an empty string was stored, not only when the key is absent.
         */
        public boolean isDefined() {
            return !TextUtils.isEmpty(get());
        }
        
        public void set(String value) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }
    
    public class BooleanPref {
        private final String key;
        private final boolean defaultValue;

        public BooleanPref(String key) {
            this(key, false);
        }
        
        public BooleanPref(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public boolean get() {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            return preferences.getBoolean(key, defaultValue);
        }
        
        public void set(boolean value) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }
    
    public class IntPref {
        private final String key;
        private final int defaultValue;

        public IntPref(String key) {
            this(key, 0);
        }
        
        public IntPref(String key, int defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public int get() {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            return preferences.getInt(key, defaultValue);
        }
        
        public void set(int value) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }
    
    /**
     * A boolean that starts at its default and is flipped once to the opposite value;
     * setToDefaultValue re-arms it.
     */
    public class SingleShotFlag extends BooleanPref {
        /**
         * Kept alongside BooleanPref's own copy because that one is private and getAndSet needs
         * it.
         */
        private final boolean defaultValue;

        public SingleShotFlag(String key) {
            super(key, false);
            this.defaultValue = false;
        }
        
        public SingleShotFlag(String key, boolean init) {
            super(key, init);
            this.defaultValue = init;
        }
        
        // Returns the stored value and flips it away from the default.
        public boolean getAndSet() {
            boolean value = get();
            set(!defaultValue);
            return value;
        }
        
        public void setToDefaultValue() {
            set(defaultValue);
        }
    }
    
    @Deprecated
    public Set<String> getSelectedCategories() {
        // Reads a comma-separated list of string ids, skipping empty tokens. Returns an empty set
        // only when nothing was ever stored.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String ids = preferences.getString(SELECTED_CATEGORY_LIST, null);
        if (ids == null) return Collections.emptySet();
        
        String[] idArray = ids.split(",");
        Set<String> categoryIds = new HashSet<String>();
        for(String id : idArray) {
            if(TextUtils.isEmpty(id)) continue;
            categoryIds.add(id);
        }
        
        return categoryIds;
    }
    
    @Deprecated
    public boolean hasSelectedCategories() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String ids = preferences.getString(SELECTED_CATEGORY_LIST, null);
        // True even when an empty set was saved, because that stores an empty string rather than
        // nothing.
        return ids != null;
    }
    
    @Deprecated
    public void saveSelectedCategories(Set<String> selectedCategoryIds) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        // Each id is followed by a comma, e.g. {a, b} becomes "a,b,"; the reader's split and
        // empty-token check absorb the trailing comma.
        StringBuilder sb = new StringBuilder();
        for (String id : selectedCategoryIds) {
            sb.append(id + ",");
        }
        
        Editor editor = preferences.edit();
        editor.putString(SELECTED_CATEGORY_LIST, sb.toString());
        editor.commit();
    }
    
    /**
     * Result is the full category list minus the stored blocked ids: with all ids {1,2,3,4} and
     * "2,4" stored, it returns {1,3}.
     */
    public Set<Integer> getSelectedReelsCategories() {
        // On the first call the default categories are applied and stored.
        if (!applyNewCategories.getAndSet()) {
            Set<Integer> selectedCategories = ReelsCategory.getDefaultCategoryIds();
            saveSelectedReelsCategories(selectedCategories);
            return selectedCategories;
        }
        
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Falls back to the default blocked list when nothing has been stored yet.
        String ids = preferences.getString(BLOCKED_REELS_CATEGORY_LIST, ReelsCategory.getDefaultBlockedIds());
        String[] blockedIdArray = ids.split(",");
        Set<Integer> blockedCategoryIds = new HashSet<Integer>();
        for(String id : blockedIdArray) {
            // When every category is selected the stored string is "", which splits into one empty
            // token and is skipped, leaving nothing blocked.
            if(TextUtils.isEmpty(id)) continue;
            // A token that is not an integer throws NumberFormatException here.
            blockedCategoryIds.add(Integer.valueOf(id));
        }
        
        Set<Integer> selectedCategoryIds = ReelsCategory.getAllCategoryIds();
        selectedCategoryIds.removeAll(blockedCategoryIds);
        return selectedCategoryIds;
    }
    
    /**
     * Saves the complement of allSelected: with all ids {1,2,3,4} and {1,3} selected, it stores
     * "2,4". Ids in allSelected that are not in the full list are dropped.
     */
    public void saveSelectedReelsCategories(Set<Integer> allSelected) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        
        Set<Integer> allBlocked = ReelsCategory.getAllCategoryIds();
        allBlocked.removeAll(allSelected);
        
        String ids = TextUtils.join(",", allBlocked);
        
        Editor editor = preferences.edit();
        editor.putString(BLOCKED_REELS_CATEGORY_LIST, ids.toString());
        editor.commit();
    }
    
    
}
