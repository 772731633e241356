/*
 * Backs the video lists with an in-memory list of ReelsVideo. Each row shows the title, duration,
 * category labels and a thumbnail loaded through Universal Image Loader. Recycled rows reuse a
 * ViewHolder kept in the view's tag. Callers replace the list with reset, prepend to it with
 * addReelsVideos, or drop entries by id with removeVideoWithIds. Every change to the list calls
 * notifyDataSetChanged.
 */
package com.obtazo.reels.activity.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.reels.R;
import com.obtazo.reels.model.video.EmotionCategory;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.AbTestKey;
import com.obtazo.reels.utils.ui.ReelsUis;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VideoAdapter extends BaseAdapter {

  /**
   * Caches the row's child views so a recycled row skips the findViewById lookups.
   */
  public class ViewHolder {
    TextView titleTextView;
    TextView durationTextView;
    TextView reelsCategoryTextView;
    TextView emotionCategoryTextView;
    ImageView thumbnailView;
    View categoryLayout;
  }

  /**
   * The same list object for the adapter's whole life: reset copies the given elements into it and
   * does not keep the caller's list.
   */
  private final List<ReelsVideo> videoList = new ArrayList<ReelsVideo>();
  private final Activity context;

  public VideoAdapter(Activity context) {
    this.context = context;
  }

  public void addReelsVideos(List<ReelsVideo> newVideos) {
    for (ReelsVideo reelsVideo : newVideos) {
      // Each video goes to index 0, so a batch ends up reversed. Adding [a, b] puts b at position
      // 0 and a at position 1.
      videoList.add(0, reelsVideo);
    }
    notifyDataSetChanged();
  }

  public void clear() {
    videoList.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return videoList.size();
  }

  public int getIndexOfReelsVideo(ReelsVideo reelsVideo) {
    // Uses ReelsVideo.equals and returns -1 when the video is not in the list.
    return videoList.indexOf(reelsVideo);
  }

  @Override
  public ReelsVideo getItem(int position) {
    return videoList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ReelsVideo video = getItem(position);

    ViewHolder viewHolder;
    if (convertView == null) {
      viewHolder = new ViewHolder();

      convertView = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
      viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
      viewHolder.durationTextView = (TextView) convertView.findViewById(R.id.durationTextView);
      viewHolder.reelsCategoryTextView = (TextView) convertView.findViewById(R.id.videoCategoryTextView);
      viewHolder.emotionCategoryTextView = (TextView) convertView.findViewById(R.id.emotionTextView);
      viewHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnailImageView);
      viewHolder.categoryLayout = convertView.findViewById(R.id.categoryLayout);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    viewHolder.titleTextView.setText(video.getTitle());
    viewHolder.durationTextView.setText(video.getDurationString());

    // The A/B test group is checked on every bind. The play icon is looked up with findViewById
    // each time, since the holder does not cache it.
    final boolean inTestGroup = AbTestKey.PLAY_ICON.isInTestGroup(context);
    convertView.findViewById(R.id.playIconImageView).setVisibility(inTestGroup ? View.VISIBLE : View.GONE);

    ReelsCategory reelsCategory = video.getReelsCategory();
    if (reelsCategory == null) {
      viewHolder.reelsCategoryTextView.setText(R.string.undefined_category);
    } else {
      // Bg of Layout
      viewHolder.categoryLayout.setBackgroundColor(context.getResources().getColor(reelsCategory.getBgColor()));

      // Top Left Icon
      viewHolder.reelsCategoryTextView.setText(reelsCategory.getStringResourceId());
      viewHolder.reelsCategoryTextView.setCompoundDrawablesWithIntrinsicBounds(//
          context.getResources().getDrawable(reelsCategory.getThumbnailId()), null, null, null //
          );
    }

    EmotionCategory emotionCategory = video.getEmotionCategory();
    if (emotionCategory == null) {
      viewHolder.emotionCategoryTextView.setText(R.string.undefined_category);
    } else {
      viewHolder.emotionCategoryTextView.setText(emotionCategory.getStringResourceId());
    }

    // -- reset size to desired initial value
    int thumbnailHeight = ReelsUis.getThumbnailHeight(context);
    // The thumbnail height is reset on every bind, so a recycled row starts from the standard
    // height before the new image loads.
    viewHolder.thumbnailView.getLayoutParams().height = thumbnailHeight;

    ImageLoader.getInstance().displayImage(video.getThumbnailUri(), viewHolder.thumbnailView, new SimpleImageLoadingListener() {
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
      }
    });

    return convertView;
  }

  /**
   * Keeps only videos whose id is not in disabledIds. For example, ids {x} on [x, y] give [y]: the
   * sizes 2 and 1 differ, so reset runs. When nothing matches, the list is left alone and no
   * change is signalled.
   */
  public void removeVideoWithIds(Set<String> disabledIds) {
    List<ReelsVideo> newItems = new ArrayList<ReelsVideo>();
    for (ReelsVideo video : videoList) {
      if (!disabledIds.contains(video.getId())) {
        newItems.add(video);
      }
    }

    // -- some video is disabled
    if (videoList.size() != newItems.size()) {
      reset(newItems);
    }
  }

  /**
   * The parameter shadows the field, so this.videoList refers to the adapter's own list.
   */
  public void reset(List<ReelsVideo> videoList) {
    this.videoList.clear();
    this.videoList.addAll(videoList);

    notifyDataSetChanged();
  }

}
