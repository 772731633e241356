/*
 * A two-page pager for one video: page 0 is the detail fragment and page 1 is the related-videos
 * list, both built for the same video. FragmentStatePagerAdapter calls getItem whenever it needs a
 * page fragment.
 */
package com.obtazo.reels.activity.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obtazo.reels.model.video.ReelsVideo;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
  private final ReelsVideo reelsVideo;

  public ScreenSlidePagerAdapter(FragmentManager fm, ReelsVideo reelsVideo) {
    super(fm);
    this.reelsVideo = reelsVideo;
  }

  @Override
  public int getCount() {
    return 2;
  }

  @Override
  public Fragment getItem(int position) {
    return position == 0 ? VideoDetailFragement.newInstance(reelsVideo) : RelativeVideoFragment.newInstance(reelsVideo);
  }
}
