/*
 * Holds a media:restriction element's type and relationship attributes and its text, a list of
 * countries kept as one string. YoutubeEntry blocks entries whose country-type deny list contains
 * "TW".
 */
package com.obtazo.reels.model.youtube;

public class YoutubeMediaRestriction {
	public String type;
	public String relationship;
	/**
	 * Never null when built by the parser, since readText yields "" for an empty element.
	 */
	public String value;

	public YoutubeMediaRestriction(String type, String relationship, String value) {
		this.type = type;
		this.relationship = relationship;
		this.value = value;
	}

	public String getRelationship() {
		return this.relationship;
	}

	public String getType() {
		return this.type;
	}

	public String getValue() {
		return this.value;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "YoutubeMediaRestriction [type=" + this.type + ", relationship=" + this.relationship + ", value="
				+ this.value + "]";
	}

}
