/*
 * Launches MainActivity through startApp, waits until loading ends, then prints what the screen
 * holds: the action bar title, every drawer entry, four fields of each video row, and the error
 * message when its view is visible. It then idles the main looper so animations settle, draws the
 * whole decor view into an ARGB_8888 bitmap and writes that bitmap as a PNG under target, printing
 * the file's absolute path.
 */
package com.obtazo.reels;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.reels.activity.main.MainActivity;
import com.obtazo.reels.model.video.ReelsVideo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a user does and prints what the screen shows. Not a test (asserts
 * nothing); run it as the README says, against the feed server stand-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        idleUntilLoaded(activity);

        System.out.println("== action bar: " + text(activity.getSupportActionBar().getCustomView()));
        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        StringBuilder dates = new StringBuilder();
        for (int i = 0; i < drawer.getCount(); i++) {
            // Each drawer entry is inflated fresh with a null convert view. Entries are joined by
            // " | " with no separator before the first, so three dates print as "d0 | d1 | d2".
            dates.append(i == 0 ? "" : " | ").append(text(drawer.getAdapter().getView(i, null, drawer)));
        }
        System.out.println("== drawer: " + dates);
        ListView list = (ListView) activity.findViewById(R.id.videoListView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items that are not ReelsVideo are skipped, so the four ids below are looked up only
            // in rows built for a video.
            if (adapter.getItem(i) instanceof ReelsVideo) {
                View row = adapter.getView(i, null, list);
                System.out.println("== row: " + text(row.findViewById(R.id.titleTextView)) + " | "
                        + text(row.findViewById(R.id.durationTextView)) + " | "
                        + text(row.findViewById(R.id.videoCategoryTextView)) + " | "
                        + text(row.findViewById(R.id.emotionTextView)));
            }
        }
        View error = activity.findViewById(R.id.errorMessageView);
        if (error.getVisibility() == View.VISIBLE) {
            System.out.println("== error: " + text(activity.findViewById(R.id.errorMessageTextView)));
        }

        // let the list's swing-in animation finish before drawing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Before layout the width or height would
        // be zero, and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-app.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect. Try-with-resources closes
            // the stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static String text(View view) {
        // The cast means any view that is not a TextView throws ClassCastException. String.valueOf
        // turns a null text into "null" instead of failing.
        return String.valueOf(((TextView) view).getText());
    }
}
