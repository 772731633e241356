/*
 * Immutable event carrying one ReelsVideo, fixed at construction and returned by the getter;
 * toString embeds that video's own toString text.
 */
package com.obtazo.reels.model.event;

import com.obtazo.reels.model.video.ReelsVideo;

public class PlayRelativeVideoEvent {

	private final ReelsVideo reelsVideo;
	
	public PlayRelativeVideoEvent(ReelsVideo reelsVideo){
		this.reelsVideo = reelsVideo;
	}
	
	
	public ReelsVideo getReelsVideo() {
		return reelsVideo;
	}


	@Override
	public String toString() {
		return "PlayRelativeVideoEvent [reelsVideo=" + reelsVideo + "]";
	}
}
