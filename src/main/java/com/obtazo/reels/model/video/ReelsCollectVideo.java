/*
 * Mutable holder pairing a ReelsVideo with an int date. Either field can be replaced through its
 * setter, and toString prints the video followed by the date.
 */
package com.obtazo.reels.model.video;

public class ReelsCollectVideo {

	private ReelsVideo reelsVideo;
	private int date;

	public ReelsCollectVideo(ReelsVideo reelsVideo,int date){
		this.reelsVideo = reelsVideo;
		this.date = date;
	}
	
	public int getDate() {
		return date;
	}

	public ReelsVideo getReelsVideo() {
		return reelsVideo;
	}

	public void setDate(int date) {
		this.date = date;
	}

	public void setReelsVideo(ReelsVideo reelsVideo) {
		this.reelsVideo = reelsVideo;
	}

	@Override
	public String toString() {
		return "ReelsCollectVideo [reelsVideo=" + reelsVideo + ", date=" + date + "]";
	}
	
	
}
