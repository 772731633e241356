/*
 * Pairs the rating and restriction parsed from a media:group element; either may be null when the
 * element lacked that child. Unlike the rating and state classes, this class lets its fields be
 * replaced through setters.
 */
package com.obtazo.reels.model.youtube;

public class YoutubeMediaGroup {

	private YoutubeMediaRating rating;
	private YoutubeMediaRestriction restriction;

	public YoutubeMediaGroup(YoutubeMediaRating rating, YoutubeMediaRestriction restriction) {
		this.rating = rating;
		this.restriction = restriction;
	}

	public YoutubeMediaRating getRating() {
		return this.rating;
	}

	public YoutubeMediaRestriction getRestriction() {
		return this.restriction;
	}

	public void setRating(YoutubeMediaRating rating) {
		this.rating = rating;
	}

	public void setRestriction(YoutubeMediaRestriction restriction) {
		this.restriction = restriction;
	}

	@Override
	public String toString() {
		return "YoutubeMediaGroup [rating=" + this.rating + ", restriction=" + this.restriction + "]";
	}

}
