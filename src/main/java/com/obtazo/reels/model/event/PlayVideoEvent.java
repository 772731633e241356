/*
 * A value object carrying the id of the video to play, fixed when the event is built.
 */
package com.obtazo.reels.model.event;

/**
 * Asks the player to play the video with this id.
 */
public class PlayVideoEvent {
	private final String videoId;

	public PlayVideoEvent(String videoId) {
		this.videoId = videoId;
	}

	public String getVideoId() {
		return videoId;
	}
}
