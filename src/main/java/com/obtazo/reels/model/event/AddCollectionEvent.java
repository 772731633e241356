/*
 * Immutable event that carries one ReelsVideo, set at construction, returned by its getter and
 * included in toString.
 */
package com.obtazo.reels.model.event;

import com.obtazo.reels.model.video.ReelsVideo;

public class AddCollectionEvent {

	private final ReelsVideo reelsVideo;
	public AddCollectionEvent(ReelsVideo reelsVideo){
		this.reelsVideo = reelsVideo;
	}
	
	
	public ReelsVideo getReelsVideo() {
		return reelsVideo;
	}


	@Override
	public String toString() {
		return "AddCollectionEvent [reelsVideo=" + reelsVideo + "]";
	}
}
