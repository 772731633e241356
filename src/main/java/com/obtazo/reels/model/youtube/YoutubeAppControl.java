/*
 * Holds the yt:state read from an entry's app:control element; the state is null when that element
 * had no yt:state child.
 */
package com.obtazo.reels.model.youtube;

public class YoutubeAppControl {

	private final YoutubeYtState youtubeState;

	public YoutubeAppControl(YoutubeYtState youtubeState) {
		this.youtubeState = youtubeState;
	}

	public YoutubeYtState getYoutubeState() {
		return this.youtubeState;
	}

	@Override
	public String toString() {
		return "YoutubeAppControl [youtubeState=" + this.youtubeState + "]";
	}

}
