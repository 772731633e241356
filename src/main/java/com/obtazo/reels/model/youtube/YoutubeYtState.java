/*
 * Holds a yt:state element's name and reasonCode attributes and its text. Only the name affects
 * availability: YoutubeEntry restricts entries whose name ends with restricted, deleted, rejected
 * or failed.
 */
package com.obtazo.reels.model.youtube;

public class YoutubeYtState {
	private final String name;
	private final String reasonCode;
	private final String value;

	public YoutubeYtState(String name, String reasonCode, String value) {
		this.name = name;
		this.reasonCode = reasonCode;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getReasonCode() {
		return this.reasonCode;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return "YoutubeState [name=" + this.name + ", reasonCode=" + this.reasonCode + ", value=" + this.value + "]";
	}

}
