/*
 * Shows one video's title, description, three thumbnails and an underlined link that opens the
 * video's watch page. A static factory puts the video into the argument bundle, and onCreateView
 * reads it back each time the view is built. The view is then filled, and the three thumbnails are
 * sized so they share the screen width at a 16:9 ratio. Tapping the link records the event through
 * Mixpanel and then starts a view intent for the YouTube watch URL built from the video id.
 */
package com.obtazo.reels.activity.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.reels.R;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.Mixpanel;
import com.obtazo.reels.utils.ui.BaseFragment;
import com.obtazo.reels.utils.ui.ReelsUis;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VideoDetailFragement extends BaseFragment {

    public static final String TAG = VideoDetailFragement.class.getSimpleName();
    private static final String CURRENT_VIDEO_KEY = "CURRENT_VIDEO_KEY";

    /**
     * Build the fragment through this factory: onCreateView reads the video only from the
     * arguments bundle, which the framework keeps when it re-creates the fragment.
     */
    static VideoDetailFragement newInstance(ReelsVideo video) {
        Log.d(TAG, "newInstance:");
        VideoDetailFragement f = new VideoDetailFragement();
        Bundle args = new Bundle();
        args.putSerializable(CURRENT_VIDEO_KEY, video);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments is null unless newInstance was used, so this line needs the factory to have
        // run first.
        final ReelsVideo video = (ReelsVideo) getArguments().getSerializable(CURRENT_VIDEO_KEY);

        View v = inflater.inflate(R.layout.fragment_video_detail, container, false);

        TextView titleTextView = (TextView) v.findViewById(R.id.titleTextView);
        titleTextView.setText(video.getTitle());

        TextView descriptionTextView = (TextView) v.findViewById(R.id.descriptionTextView);
        descriptionTextView.setText(video.getDescription());

        TextView watchOnYoutubeTextView = (TextView) v.findViewById(R.id.watchOnYoutubeTextView);
        SpannableString content = new SpannableString(getResources().getString(R.string.watch_on_youtube));
        // The span runs from 0 to the full length, so the whole label is underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        watchOnYoutubeTextView.setText(content);
        watchOnYoutubeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watchOnYoutube(video);
            }
        });

        // Thumbnails are requested by index 1, 2 and 3, and the loader fills each ImageView once
        // its image arrives.
        ImageLoader.getInstance().displayImage(video.getThumbnailUri(1), (ImageView) v.findViewById(R.id.thumbnailView1));
        ImageLoader.getInstance().displayImage(video.getThumbnailUri(2), (ImageView) v.findViewById(R.id.thumbnailView2));
        ImageLoader.getInstance().displayImage(video.getThumbnailUri(3), (ImageView) v.findViewById(R.id.thumbnailView3));

        int width = ReelsUis.getScreenWidth(getActivity());
        // The screen width, minus the row's horizontal padding on both sides, is split in three.
        // For example, a 1080 px screen with 12 px padding gives (1080 − 24) / 3 = 352 px per
        // thumbnail, and the next line gives a height of 352 × 9 / 16 = 198 px.
        width = (int) ((width - ReelsUis.getPixelSize(R.dimen.thumbnails_row_padding_horizontal, getActivity()) * 2) / 3.0f);
        int height = (int) (width * (9.0f / 16));
        for (int res : new int[]{R.id.thumbnailView1, R.id.thumbnailView2, R.id.thumbnailView3}) {
            ImageView thumbnail = ((ImageView) v.findViewById(res));
            thumbnail.getLayoutParams().width = width;
            thumbnail.getLayoutParams().height = height;
        }
        // The row container is the thumbnail height plus the top padding dimension, while the two
        // border views match the thumbnail height exactly.
        v.findViewById(R.id.thumbnailViewLayout).getLayoutParams().height = height + ReelsUis.getPixelSize(R.dimen.small_thumbnail_padding_top, getActivity());
        v.findViewById(R.id.thumbnailLeftBorder).getLayoutParams().height = height;
        v.findViewById(R.id.thumbnailRightBorder).getLayoutParams().height = height;
        return v;
    }

    /**
     * The tap is recorded before the activity starts. The id is appended to the watch URL, so any
     * app that handles the view intent for that URL opens the video.
     */
    private void watchOnYoutube(ReelsVideo video) {
        Mixpanel.getInstance().watchOnYoutube(video.getId());

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + video.getId()));
        startActivity(intent);
    }
}
