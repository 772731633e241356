/*
 * Shapes the text for a length-limited post: the title, cut to fit, then the tracking share link
 * and a hashtag. All of it goes into EXTRA_TEXT and no subject is set. The character budget is
 * derived from the link's actual length.
 */
package com.obtazo.reels.targetedintent;

import android.content.Intent;
import android.text.TextUtils;

import com.obtazo.reels.model.video.ReelsVideo;

public class TwitterShareVideoAction extends ShareVideoAction {

    private static final long serialVersionUID = 5328427928446405619L;

    public TwitterShareVideoAction(int iconRes, String trackingKey) {
        super(iconRes, trackingKey);
    }

    @Override
    protected Intent decorateIntent(Intent intent, ReelsVideo video) {
        intent.setType("text/plain");
        String videoTitle = video.getTitle();
        String shareLink = video.getShareLink(getTrackingKey());

        String hashtag,text;
        hashtag = " #reelsapp";
        // Title budget. With a 30-char link and the 10-char " #reelsapp": 140 - (30 + 10) - 6 =
        // 94 characters.
        int maxLength = 140 - (shareLink.length() + hashtag.length()) - 6;
        text = TextUtils.substring(videoTitle, 0, Math.min(videoTitle.length(), maxLength));
        // A cut title ends with an ellipsis and a space, a whole one with just a space. For
        // example, a 100-char title against the 94-char budget keeps 94 chars followed by "… ".
        if (text.length() < videoTitle.length()) {
            text += "… ";
        } else {
            text += " ";
        }

        intent.putExtra(Intent.EXTRA_TEXT, text + shareLink + hashtag);
        return intent;
    }
}
