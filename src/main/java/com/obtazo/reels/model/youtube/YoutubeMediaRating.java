/*
 * Holds a media:rating element's scheme and country attributes and its numeric text; YoutubeEntry
 * treats value 1 under one scheme as age-restricted.
 */
package com.obtazo.reels.model.youtube;

public class YoutubeMediaRating {

	private final String scheme;
	private final String country;
	private final long value;

	public YoutubeMediaRating(String scheme, String country, long value) {
		this.scheme = scheme;
		this.country = country;
		this.value = value;
	}

	public String getCountry() {
		return this.country;
	}

	public String getScheme() {
		return this.scheme;
	}

	public long getValue() {
		return this.value;
	}

}
