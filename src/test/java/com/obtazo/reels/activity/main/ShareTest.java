/*
 * Checks sharing from the main list footer and the detail page. The footer sends the app's share
 * text, the page offers buttons for installed share targets, and the page's share button opens a
 * chooser. install registers packages in Robolectric's package manager, each with an activity that
 * accepts ACTION_SEND of text/plain in the default category, so package queries find them as share
 * targets.
 */
package com.obtazo.reels.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.R;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsVideo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class ShareTest extends AppTestBase {

    private static void install(String packageName, String activity) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // installPackage only makes the package known. The activity and its filter are added so
        // that a query for sending plain text resolves to this component.
        packageManager.installPackage(info);
        ComponentName component = new ComponentName(packageName, activity);
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void installedTargetsTheChooserAndTheAppShareTheLinks() throws Exception {
        install("jp.naver.line.android", "jp.naver.line.Share");
        install("com.twitter.android", "com.twitter.Composer");
        // Three targets are installed, yet the page's third target button must stay gone, so this
        // package gets no button.
        install("com.example.other", "com.example.Share");
        ReelsVideo video = video("a", ReelsCategory.ANIMAL, "PT1M0S", 0);
        serveToday(video);
        MainActivity main = loadedApp();

        main.findViewById(R.id.shareButton).performClick(); // the list footer's
        // Started activities are taken from the shadow's queue in order, so each click's intent is
        // read right after it.
        Intent app = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, app.getAction());
        assertEquals(main.getString(R.string.share_app_content), app.getStringExtra(Intent.EXTRA_TEXT));

        View page = DetailPageTest.open(main, 0).getView();
        assertEquals(View.GONE, page.findViewById(R.id.targetAppButton2).getVisibility());
        // Button 0 goes to the composer component with the title, that target's link and a
        // hashtag. Button 1 goes to the other package with its bare link. Each link comes from
        // getShareLink with the target's key.
        page.findViewById(R.id.targetAppButton0).performClick();
        Intent twitter = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.Composer"), twitter.getComponent());
        assertEquals("Title a " + video.getShareLink("twitter") + " #reelsapp", twitter.getStringExtra(Intent.EXTRA_TEXT));
        page.findViewById(R.id.targetAppButton1).performClick();
        Intent line = shadowOf(main).getNextStartedActivity();
        assertEquals("jp.naver.line.android", line.getComponent().getPackageName());
        assertEquals(video.getShareLink("line"), line.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that intent carries the
        // "intent" share link.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(video.getShareLink("intent"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
