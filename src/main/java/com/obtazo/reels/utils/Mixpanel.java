/*
 * Analytics facade held as a lazily created singleton, with one public method per user or
 * lifecycle event. Each event method calls track with an event name and alternating key/value
 * arguments. Most also call sendEvent, which sends a Google Analytics event only when gaTracker is
 * set. init only sets initComplete, and only the first time it runs.
 */
package com.obtazo.reels.utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obtazo.reels.model.video.ReelsCategory;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Mixpanel {
    @SuppressWarnings("unused")
    private static final String TAG = Mixpanel.class.getSimpleName();

    private static Mixpanel INSTANCE;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static Mixpanel getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Mixpanel();
        }
        return INSTANCE;
    }

    private boolean initComplete;
    private Tracker gaTracker;

    private Mixpanel() {
    }

    private synchronized void incPeopleProperty(String key, double val) {
    }

    private synchronized void setPeopleProperty(String key, Object val) {
    }

    /**
     * Later calls find initComplete already set and do nothing.
     */
    public synchronized void init(Context context) {
        if (!initComplete) {
            initComplete = true;
        }
    }

    public synchronized void flush() {
    }

    private synchronized void track(String event, JSONObject jsonObject) {
    }

    private synchronized void track(String event) {
    }

    private synchronized void sendEvent(String category, String action, String label) {
        if (gaTracker != null) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action);
            // A null label leaves the label unset on the hit.
            if (label != null) eventBuilder.setLabel(label);
            gaTracker.send(eventBuilder.build());
        }
    }

    /**
     * Reads the list as key, value, key, value. For example, ("id", "v1", "page_index", 3) becomes
     * {"id":"v1","page_index":3}. An odd length throws a RuntimeException, which the JSONException
     * catch does not handle, so it reaches the caller.
     */
    private void track(String event, List<Object> list) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (list.size() % 2 != 0) {
                throw new RuntimeException("track [" + event + "] missing values");
            }
            for (int i=0; i<list.size(); i+=2) {
                // Keys are taken by toString. A JSONException from put is caught, and the event is
                // then not tracked.
                jsonObject.put(list.get(i).toString(), list.get(i+1));
            }
            track(event, jsonObject);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Varargs form used by the event methods; int and boolean arguments are boxed into the list.
     */
    private void track(String event, Object... args) {
        track(event, Arrays.asList(args));
    }

    public void onVideoStarted() {
        track("video_started");
        sendEvent("video", "video_started", null);
    }

    public void onVideoEnded() {
        track("video_ended");
        sendEvent("video", "video_ended", null);
    }

    public void viewedVideo(String id, int index) {
        track("view_video", "id", id, "page_index", index);

        // Passes 1 as the increment for the view_video people property.
        incPeopleProperty("view_video", 1);
        sendEvent("ui", "view_video", null);
    }

    public void playRelativeVideo(String videoId, ReelsCategory reelsCategory) {
        track("play_relative_video", "id", videoId, "reelsCategory", reelsCategory.name());

        sendEvent("ui", "play_relative_video", null);
    }

    public void collectVideo(String id) {
        track("collect_video", "id", id);

        sendEvent("ui", "collectVideo", null);
    }

    public void removeCollection(String id) {
        track("remove_collected_video", "id", id);
    }

    public void shareVideo(String videoId, String via) {
        track("share_video", "id", videoId, "via", via);

        // The via value is also used as the event label.
        sendEvent("ui", "share_video", via);
    }

    public void changeDateButton(int today, int destinationDate) {
        track("goto_other_date_button", "today", today, "destinationDate", destinationDate);

        sendEvent("ui", "goto_other_date_button", null);
    }

    public void selectDate(int today, Integer destinationDate) {
        // A null destinationDate leaves that key out, because JSONObject.put with a null value
        // removes the mapping.
        track("select_date_from_drawer", "today", today, "destinationDate", destinationDate);

        sendEvent("ui", "select_date_from_drawer", null);
    }

    public void errorVideo(String id, String name) {
        track("error_video:", "id", id, "error_reason", name);

        sendEvent("error", "error_video", null);
    }

    public void enterCollectionList() {
        track("enter_collection_list");

        sendEvent("ui", "enter_collection_list", null);
    }

    public void resumeActivity() {
        track("resume_activity");

        sendEvent("lifecycle", "resume_activity", null);
    }

    public void firstTimeEnterMain() {
        track("first_time_enter_main");

        sendEvent("funnel", "first_time_enter_main", null);
    }

    public void watchOnYoutube(String id) {
        track("watch_on_youtube", "id", id);
    }

    public void trackCategories(Set<Integer> selectedCategories, boolean isUpdated) {
        track("setting_confirm", "category_updated", isUpdated);

        // Sets one boolean people property per category, named cat_ plus the id, true when the id
        // is in selectedCategories. Unselected categories are therefore recorded as false rather
        // than skipped.
        for (ReelsCategory reelsCategory: ReelsCategory.values()) {
            setPeopleProperty("cat_" + reelsCategory.getId(), selectedCategories.contains(reelsCategory.getId()));
        }

        sendEvent("ui", "setting_confirm", null);
    }

    public void clickOnNotification() {
        track("click_notification");

        sendEvent("ui", "click_notification", null);
    }

    public void deleteNotification() {
        track("delete_notification_by_user");

        sendEvent("ui", "delete_notification_by_user", null);
    }
}
