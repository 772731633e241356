/*
 * Fixed catalogue of video categories, each pairing a numeric id with a name string, a button
 * drawable, a thumbnail drawable and a background color resource. Static helpers turn the
 * catalogue into sets of ids, or into a comma-joined list of the ids left out by default, and
 * getById maps a stored id back to its constant. ReelsVideo writes and reads categories by these
 * numeric ids, so an id must not change once stored.
 */
package com.obtazo.reels.model.video;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.reels.R;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public enum ReelsCategory {
	MOVIE(1,R.string.category_movie,R.drawable.btn_category_movie,R.drawable.icon_thumbnail_movie,R.color.bg_category_movie), 
	LIFE_STYLE(2,R.string.category_life_style,R.drawable.btn_category_life_style,R.drawable.icon_thumbnail_life,R.color.bg_category_life_style), 
	CHINESE_MUSIC(3,R.string.category_chinese_music,R.drawable.btn_category_chinese_music,R.drawable.icon_thumbnail_music,R.color.bg_category_chinese_music), 
	ASIA_MUSIC(4,R.string.category_asia_music,R.drawable.btn_category_asia_music,R.drawable.icon_thumbnail_music,R.color.bg_category_asia_music), 
	WESTERN_MUSIC(5,R.string.category_western_music,R.drawable.btn_category_western_music,R.drawable.icon_thumbnail_music,R.color.bg_category_western_music), 
	ANIMAL(6,R.string.category_animal,R.drawable.btn_category_animal,R.drawable.icon_thumbnail_animal,R.color.bg_category_animal), 
	SPORT(7,R.string.category_sport,R.drawable.btn_category_sport,R.drawable.icon_thumbnail_sports,R.color.bg_category_sport), 
	GAME(8,R.string.category_game,R.drawable.btn_category_game,R.drawable.icon_thumbnail_game,R.color.bg_category_game),
	ENTERTAINMENT(9,R.string.category_entertainment,R.drawable.btn_category_entertainment,R.drawable.icon_thumbnail_entertainment,R.color.bg_category_entertainment), 
	NEWS(10,R.string.category_news,R.drawable.btn_category_news,R.drawable.icon_thumbnail_news,R.color.bg_category_news), 
	TECH(11,R.string.category_tech,R.drawable.btn_category_tech,R.drawable.icon_thumbnail_tech,R.color.bg_category_tech),
	FUNNY(12,R.string.category_funny,R.drawable.btn_category_funny,R.drawable.icon_thumbnail_funny,R.color.bg_category_funny);
	
	private final int id;
	private final int stringResourceId;
	private int drawableId;
	private int thumbnailId;
	private int bgColor;

	/**
	 * Builds a new set of every constant's id, 1 through 12, on each call, so a caller can modify
	 * it without affecting the enum.
	 */
	public static final Set<Integer> getAllCategoryIds() {
		Set<Integer> ids = new HashSet<Integer>();
		for(ReelsCategory c:ReelsCategory.values()){
			ids.add(c.getId());
		}
		return ids;
	}

	/**
	 * Linear scan over the constants; an id with no match, such as 0 or 13, returns LIFE_STYLE
	 * rather than null.
	 */
	public static ReelsCategory getById(int id){
		for(ReelsCategory c:ReelsCategory.values()){
			if(id == c.getId()){
				return c;
			}
		}
		return LIFE_STYLE;
	}

	/**
	 * Categories left out by default: WESTERN_MUSIC, ASIA_MUSIC, SPORT and GAME, whose ids are 5,
	 * 4, 7 and 8.
	 */
	private static EnumSet<ReelsCategory> notInDefaultCategories = EnumSet.of(WESTERN_MUSIC,ASIA_MUSIC,SPORT,GAME);
	
	/**
	 * Joins those four ids with commas; their order follows HashSet iteration, not the order of
	 * the enum.
	 */
	public static String getDefaultBlockedIds(){
		Set<Integer> set = new HashSet<Integer>();
		for(ReelsCategory c:notInDefaultCategories){
			set.add(c.id);
		}
		return TextUtils.join(",", set);
	}


	/**
	 * Returns every category id, the same result that getIds and getAllCategoryIds give.
	 */
	public static Set<Integer> getDefaultCategoryIds(){
		return getIds();
	}

	public static Set<Integer> getIds(){
		Set<Integer> ids = new HashSet<Integer>();
		for(ReelsCategory c:ReelsCategory.values()){
			ids.add(c.getId());
		}
		return ids;
	}

	private ReelsCategory(int id,int stringResourceId,int drawableId,int thumbnailId,int bgcolor){
		this.id = id;
		this.drawableId = drawableId;
		this.stringResourceId = stringResourceId;
		this.thumbnailId = thumbnailId;
		this.bgColor = bgcolor;
	}

	public int getBgColor() {
		return bgColor;
	}

	/**
	 * Resolves the name through the given Context's resources, so the text follows the device's
	 * current locale.
	 */
	public String getCategoryName(Context context){
		return context.getResources().getString(stringResourceId);
	}

	public int getDrawableId() {
		return drawableId;
	}

	public int getId() {
		return id;
	}

	public int getStringResourceId() {
		return stringResourceId;
	}

	public int getThumbnailId(){
		return thumbnailId;
	}

	/**
	 * Changes the thumbnail on the shared enum constant, so every user of that category sees the
	 * new id for the rest of the process.
	 */
	public void setThumbnailId(int id) {
		this.thumbnailId = id;
	}
}
