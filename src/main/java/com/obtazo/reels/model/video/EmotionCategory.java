/*
 * Fixed set of emotion labels, each tied to an Android string resource id returned by its getter.
 * ReelsVideo falls back to UNDEFINE whenever no emotion is set, and parcels these constants by
 * name.
 */
package com.obtazo.reels.model.video;

import com.obtazo.reels.R;

public enum EmotionCategory {
	FUNNY(R.string.emotion_category_funny),
	KIND(R.string.emotion_category_kind),
	COURAGEOUS(R.string.emotion_category_courageous),
	INSPIRING(R.string.emotion_category_inspiring),
	BEAUTIFUL(R.string.emotion_category_beautiful),
	CREATIVE(R.string.emotion_category_creative),
	WOW(R.string.emotion_category_wow),
	UNDEFINE(R.string.undefined_category);

	private final int stringResourceId;
	private EmotionCategory(int id){
		this.stringResourceId = id;
	}

	public int getStringResourceId() {
		return stringResourceId;
	}



}
