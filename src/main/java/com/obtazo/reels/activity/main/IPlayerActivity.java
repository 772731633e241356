/*
 * Two calls an activity provides: opening the engineering screen and playing a video.
 */
package com.obtazo.reels.activity.main;

import com.obtazo.reels.model.video.ReelsVideo;

public interface IPlayerActivity {
  public void gotoEngineeringActivity();

  public void play(ReelsVideo reelsVideo);
}
