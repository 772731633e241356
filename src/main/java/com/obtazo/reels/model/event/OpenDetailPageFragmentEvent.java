/*
 * Immutable event pairing a ReelsVideo with an int position, both fixed at construction. toString
 * prints only the video, so the position never appears in its output.
 */
package com.obtazo.reels.model.event;

import com.obtazo.reels.model.video.ReelsVideo;

public class OpenDetailPageFragmentEvent {

	private final ReelsVideo reelsVideo;
	private final int position;

	public OpenDetailPageFragmentEvent(ReelsVideo reelsVideo, int position){
		this.reelsVideo = reelsVideo;
		this.position = position;
	}
	public int getPosition() {
		return position;
	}
	public ReelsVideo getReelsVideo() {
		return reelsVideo;
	}
	@Override
	public String toString() {
		return "OpenDetailPageFragmentEvent [reelsVideo=" + reelsVideo + "]";
	}
	
}
