/*
 * Represents one share destination: an icon resource, a tracking key, and, through the inherited
 * target, the activity that receives the share. setTarget must run before getShareIntent.
 * getShareIntent takes that activity's explicit send intent and passes it to decorateIntent, which
 * subclasses override to shape the text.
 */
package com.obtazo.reels.targetedintent;

import android.content.Intent;

import com.obtazo.reels.model.video.ReelsVideo;

public class ShareVideoAction extends TargetedAction {

    private static final long serialVersionUID = 476080108300051071L;

    /**
     * Mutates and returns the intent passed in. It sets a plain-text type, a subject made of the
     * title plus a fixed suffix, and the share link built with the given tracking value.
     */
    public static Intent createIntent(Intent intent, ReelsVideo video, String tracking) {
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT,  video.getTitle() + " via @ReelsApp");
        intent.putExtra(Intent.EXTRA_TEXT, video.getShareLink(tracking));
        return intent;
    }

    private final String trackingKey;
    private final int iconRes;

    public ShareVideoAction(int iconRes, String trackingKey) {
        this.iconRes = iconRes;
        this.trackingKey = trackingKey;
    }

    protected Intent decorateIntent(Intent intent, ReelsVideo video) {
        return createIntent(intent, video, this.trackingKey);
    }

    public int getIconRes() {
        return iconRes;
    }

    public Intent getShareIntent(ReelsVideo video) {
        Intent intent = launchableActivity.getTargetedSendIntent();
        return decorateIntent(intent, video);
    }

    public String getTrackingKey() {
        return trackingKey;
    }
}
