/*
 * Checks the tweet text that TwitterShareVideoAction builds. tweet creates a share intent for one
 * fixed video with the given title and returns its EXTRA_TEXT. The text is the title, the link and
 * the hashtag separated by spaces, and a long title is cut so that the whole tweet stays within
 * 140 characters.
 */
package com.obtazo.reels.targetedintent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsVideo;

import org.junit.Test;

public class TwitterShareVideoActionTest extends AppTestBase {

    private static String tweet(String title) {
        TwitterShareVideoAction action = new TwitterShareVideoAction(0, "twitter");
        action.setTarget(new LaunchableActivity("Twitter", null, "com.twitter.android", "com.twitter.Composer"));
        ReelsVideo video = video("abcdefghijk", ReelsCategory.ANIMAL, "PT1M0S", 0);
        video.setTitle(title);
        return action.getShareIntent(video).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aLongTitleIsCutSoTheTweetKeepsWithin140() {
        StringBuilder title = new StringBuilder();
        // Appends eleven-character pieces until the title reaches at least 200 characters:
        // nineteen pieces, 209 characters, far more than fits.
        while (title.length() < 200) {
            title.append("long title ");
        }
        String tweet = tweet(title.toString());
        assertTrue(tweet.length() + " characters", tweet.length() <= 140);
        // The cut title ends in an ellipsis right before the link, and the hashtag stays at the
        // end.
        assertTrue(tweet.contains("… http://"));
        assertTrue(tweet.endsWith(" #reelsapp"));

        String link = "http://videoshare.example/y/abcdefghijk?utm_source=andint&utm_medium=twitter";
        // A short title is kept whole and followed by the video's link with its tracking
        // parameters, then the hashtag.
        assertEquals("Short title " + link + " #reelsapp", tweet("Short title"));
    }
}
