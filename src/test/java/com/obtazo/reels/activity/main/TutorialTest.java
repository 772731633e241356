/*
 * Checks the in-app tips against the A/B split. installIn forces this install's id into a chosen
 * group, appWithAVideo loads the main screen with one video, and showcases reads which tips are on
 * screen by walking the window's decor view. The id must be written and the cached one cleared
 * before loadedApp runs, so the app reads the new id when it starts.
 */
package com.obtazo.reels.activity.main;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.espian.showcaseview.ShowcaseView;
import com.obtazo.reels.AppTestBase;
import com.obtazo.reels.R;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.utils.AbTestGroup;
import com.obtazo.reels.utils.Installation;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TutorialTest extends AppTestBase {

    /** Makes this install's id one that falls in the given A/B group. */
    private static void installIn(AbTestGroup group) throws Exception {
        // Tries install-0, install-1 and so on until AbTestGroup maps one to the requested group;
        // the loop never ends if no id ever does.
        String id;
        int i = 0;
        do {
            id = "install-" + i++;
        } while (AbTestGroup.getInstance(id) != group);
        FileUtils.writeStringToFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "INSTALLATION"), id, "UTF-8");
        Field read = Installation.class.getDeclaredField("id"); // the app has read its id already
        read.setAccessible(true);
        // set(null, null) works because the field is static; emptying it makes the next read load
        // the file written above.
        read.set(null, null);
    }

    /** The titles of the showcases shown over the activity. */
    private static List<String> showcases(MainActivity main) {
        List<String> titles = new ArrayList<String>();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            // Only direct, visible ShowcaseView children of the decor view count, so hidden tips
            // are left out; the title comes from the showcase's first child, which must be a
            // TextView.
            if (child instanceof ShowcaseView && child.getVisibility() == View.VISIBLE) {
                titles.add(((TextView) ((ViewGroup) child).getChildAt(0)).getText().toString());
            }
        }
        return titles;
    }

    private MainActivity appWithAVideo(AbTestGroup group) throws Exception {
        // The group has to be fixed before the app starts and loads its one video.
        installIn(group);
        serveToday(video("a", ReelsCategory.ANIMAL, "PT1M0S", 0));
        return loadedApp();
    }

    @Test
    public void theTutorialGroupSeesTheTipsAndBackClosesThem() throws Exception {
        MainActivity main = appWithAVideo(AbTestGroup.C);
        assertEquals(Arrays.asList(main.getString(R.string.showcase_fragment_title)), showcases(main));
        // Back must close the tip rather than leave the screen, leaving the list empty.
        main.onBackPressed();
        assertEquals(Collections.emptyList(), showcases(main));

        // Opening the first video's detail page brings up the second tip, which back closes as
        // well.
        DetailPageTest.open(main, 0);
        assertEquals(Arrays.asList(main.getString(R.string.showcase_collect_item_menu_title)), showcases(main));
        main.onBackPressed();
        assertEquals(Collections.emptyList(), showcases(main));
    }

    @Test
    public void outsideTheGroupNoShowcaseAppears() throws Exception {
        // The same one-video setup with the other group shows no tips at all.
        MainActivity main = appWithAVideo(AbTestGroup.A);
        assertEquals(Collections.emptyList(), showcases(main));
    }
}
