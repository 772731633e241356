/*
 * Holds one video's metadata and counters. Its getters derive display values from them: a duration
 * string, a minute count, a publish date, share and thumbnail URLs, and a formatted view count. It
 * can travel through Android Parcels and through Java serialization, and the Parcel constructor
 * and writeToParcel must keep one shared field order. Identity for equals and hashCode is the id
 * string alone. Category and emotion are stored as enums whose getters replace null with
 * LIFE_STYLE and UNDEFINE.
 */
package com.obtazo.reels.model.video;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReelsVideo implements Serializable, Parcelable{

	private String id;
	private String title;
	private String description;

	private String duration;
	private long publishedAt;

	private String categoryId;

	private long ytViewCount;
	private long ytLikeCount;
	private long ytDislikeCount;
	private long ytFavoriteCount;
	private long ytCommentCount;

	private long fbShareCount;
	private long fbLikeCount;

	private long score;
	private long ytLastUpdate;
	private long fbLastUpdate;
	private boolean disabled;

	private String lang;

	private long insertTime;
	private String langTitle;
	private String langDesc;

	private int ytRank;
	private String channelId;

	private ReelsCategory reelsCategory;
	private long approvedTime;
	private EmotionCategory emotionCategory;

	/**
	 * Fixes the Java serialization version; changing it makes previously serialized instances fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 3002089870396411896L;

	/**
	 * Parcelable factory that rebuilds a video through the Parcel constructor below.
	 */
	public static final Creator<ReelsVideo> CREATOR = new Creator<ReelsVideo>() {
		public ReelsVideo createFromParcel(Parcel source) {
			return new ReelsVideo(source);
		}

		public ReelsVideo[] newArray(int n) {
			throw new UnsupportedOperationException();
		}
	};



	/**
	 * Leaves references null and numbers zero; the category and emotion getters supply defaults
	 * for the null enums.
	 */
	public ReelsVideo() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A field added, removed or moved
	 * in one method must be mirrored in the other, or every later value is misread. The disabled
	 * flag comes back from an int, where 1 means true.
	 */
	public ReelsVideo(Parcel source) {
		this.id						 = source.readString();
		this.title					 = source.readString();
		this.description			 = source.readString();
		this.duration 				 = source.readString();
		this.publishedAt			 = source.readLong();
		this.categoryId				 = source.readString();
		this.ytViewCount            = source.readLong();
		this.ytLikeCount 		    = source.readLong();
		this.ytDislikeCount 	    = source.readLong();
		this.ytFavoriteCount        = source.readLong();
		this.ytCommentCount         = source.readLong();
		this.fbShareCount			= source.readLong();
		this.fbLikeCount			= source.readLong();
		this.score			        = source.readLong();
		this.ytLastUpdate		    = source.readLong();
		this.fbLastUpdate			= source.readLong();
		this.disabled			    = (source.readInt() == 1);
		this.lang                   = source.readString();
		this.insertTime			    = source.readLong();
		this.langTitle          	= source.readString();
		this.langDesc				= source.readString();
		this.ytRank                 = source.readInt();
		this.channelId              = source.readString();
		// The category travels as its numeric id; an unknown id becomes LIFE_STYLE through
		// getById.
		this.reelsCategory          = ReelsCategory.getById(source.readInt());
		this.approvedTime           = source.readLong();
		// The emotion travels as its constant name. valueOf throws IllegalArgumentException for an
		// unknown name, but writeToParcel always writes a valid one.
		this.emotionCategory        = EmotionCategory.valueOf(source.readString());
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Equality rests on id alone: two instances with different titles or counts but the same id
	 * are equal, and so are two with null ids.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReelsVideo other = (ReelsVideo) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public long getApprovedTime() {
		return approvedTime;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getDescription() {
		return description;
	}

	public String getDuration() {
		return duration;
	}

	/**
	 * Counts only hours and minutes; seconds and any year, month or day parts are dropped. For
	 * PT1H25M40S, group 8 is 1 and group 10 is 25, giving 85. A missing group returns null,
	 * parseInt throws NumberFormatException and that part stays 0. A string without the T section,
	 * such as P1D, does not match and gives 0.
	 */
	public int getDurationInMins() {
		Pattern pattern = Pattern.compile(ISO_8601_DURATION_PATTERN);
		String d = getDuration();
		Matcher matcher = pattern.matcher(d);
		int hrs = 0;
		int mins = 0;
		if(matcher.find()){
			try{hrs = Integer.parseInt(matcher.group(8));}catch(NumberFormatException nfe){}
			try{mins = Integer.parseInt(matcher.group(10));}catch(NumberFormatException nfe){}
		}
		return hrs * 60 + mins;
	}

	/**
	 * Gives HH:MM:SS when hours are present, otherwise MM:SS, zero-padded with US digits: PT1H2M3S
	 * gives 01:02:03 and PT4M13S gives 04:13. When the pattern finds no match, the raw duration
	 * string is returned unchanged.
	 */
	public String getDurationString(){
		Pattern pattern = Pattern.compile(ISO_8601_DURATION_PATTERN);
		String d = getDuration();
		Matcher matcher = pattern.matcher(d);

		int hrs = 0;
		int mins = 0;
		int seconds = 0;

		String formatString;
		if(matcher.find()){
			try{hrs = Integer.parseInt(matcher.group(8));}catch(NumberFormatException nfe){}
			try{mins = Integer.parseInt(matcher.group(10));}catch(NumberFormatException nfe){}
			try{seconds = Integer.parseInt(matcher.group(12));}catch(NumberFormatException nfe){}
			if(hrs > 0){
				formatString = String.format(Locale.US,"%02d:%02d:%02d", hrs,mins,seconds);
			}else
				formatString = String.format(Locale.US,"%02d:%02d", mins,seconds);
		}else{
			formatString = getDuration();
		}

		return formatString;
	}

	public EmotionCategory getEmotionCategory() {
		// Never null: an unset emotion reads as UNDEFINE.
		return (emotionCategory == null) ? EmotionCategory.UNDEFINE : emotionCategory;
	}

	public long getFbLastUpdate() {
		return fbLastUpdate;
	}

	public long getFbLikeCount() {
		return fbLikeCount;
	}

	public long getFbShareCount() {
		return fbShareCount;
	}

	public String getId() {
		return id;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public String getLang() {
		return lang;
	}

	public String getLangDesc() {
		return langDesc;
	}

	public String getLangTitle() {
		return langTitle;
	}

	public long getPublishedAt() {
		return publishedAt;
	}

	/**
	 * Treats publishedAt as epoch milliseconds and formats it as month/day in the default locale
	 * and time zone, without the year.
	 */
	public String getPublishedAtString(){
		Date publishDate = new Date(getPublishedAt());
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd",Locale.getDefault());
		return dateFormatter.format(publishDate);
	}

	public ReelsCategory getReelsCategory() {
		// Never null: an unset category reads as LIFE_STYLE, which writeToParcel relies on.
		return (reelsCategory == null) ? ReelsCategory.LIFE_STYLE : reelsCategory;
	}

	public long getScore() {
		return score;
	}

	/**
	 * Builds the share URL from the id plus a fixed source parameter; the overload below also
	 * appends src as the medium parameter.
	 */
	public String getShareLink(){
		return "http://videoshare.example/y/"+id+"?utm_source=andint";
	}

	public String getShareLink(String src){
		return "http://videoshare.example/y/"+id+"?utm_source=andint&utm_medium="+src;
	}

	/**
	 * Builds the thumbnail URL on the YouTube image host from the id; the overload uses number as
	 * the image file name in place of hqdefault.
	 */
	public String getThumbnailUri(){
		return "http://i1.ytimg.com/vi/"+getId()+"/hqdefault.jpg";
	}
	public String getThumbnailUri(int number){
		return "http://i1.ytimg.com/vi/"+getId()+"/" + number +".jpg";
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Formats the view count through NumberFormat with digit grouping, falling back to plain
	 * digits if a NumberFormatException is thrown.
	 */
	public String getViewCountString(){
		try{
			return String.valueOf(NumberFormat.getInstance(new Locale("en_US")).format(getYtViewCount()));
		}catch(NumberFormatException e){
			return String.valueOf(getYtViewCount());
		}
	}

	public long getYtCommentCount() {
		return ytCommentCount;
	}

	public long getYtDislikeCount() {
		return ytDislikeCount;
	}

	public long getYtFavoriteCount() {
		return ytFavoriteCount;
	}

	public long getYtLastUpdate() {
		return ytLastUpdate;
	}

	public long getYtLikeCount() {
		return ytLikeCount;
	}

	public long getYtRank() {
		return ytRank;
	}

	public long getYtViewCount() {
		return ytViewCount;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setApprovedTime(long approvedTime) {
		this.approvedTime = approvedTime;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setEmotionCategory(EmotionCategory emotionCategory) {
		this.emotionCategory = emotionCategory;
	}

	public void setFbLastUpdate(long fbLastUpdate) {
		this.fbLastUpdate = fbLastUpdate;
	}

	public void setFbLikeCount(long fbLikeCount) {
		this.fbLikeCount = fbLikeCount;
	}

	public void setFbShareCount(long fbShareCount) {
		this.fbShareCount = fbShareCount;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInsertTime(long insertTime) {
		this.insertTime = insertTime;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setLangDesc(String langDesc) {
		this.langDesc = langDesc;
	}

	public void setLangTitle(String langTitle) {
		this.langTitle = langTitle;
	}

	public void setPublishedAt(long publishedAt) {
		this.publishedAt = publishedAt;
	}

	public void setReelsCategory(ReelsCategory category) {
		this.reelsCategory = category;
	}

	/**
	 * Takes an int although the field is long; the value widens without loss.
	 */
	public void setScore(int score) {
		this.score = score;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setYtCommentCount(long ytCommentCount) {
		this.ytCommentCount = ytCommentCount;
	}

	public void setYtDislikeCount(long ytDislikeCount) {
		this.ytDislikeCount = ytDislikeCount;
	}

	public void setYtFavoriteCount(long ytFavoriteCount) {
		this.ytFavoriteCount = ytFavoriteCount;
	}

	public void setYtLastUpdate(long ytLastUpdate) {
		this.ytLastUpdate = ytLastUpdate;
	}

	public void setYtLikeCount(long ytLikeCount) {
		this.ytLikeCount = ytLikeCount;
	}

	public void setYtRank(int rank) {
		this.ytRank = rank;
	}

	public void setYtViewCount(long ytViewCount) {
		this.ytViewCount = ytViewCount;
	}

	@Override
	public String toString() {
		return "ReelsVideo [id=" + id + ", title=" + title + ", description="
				+ description + ", duration=" + duration + ", publishedAt="
				+ publishedAt + ", categoryId=" + categoryId + ", ytViewCount="
				+ ytViewCount + ", ytLikeCount=" + ytLikeCount
				+ ", ytDislikeCount=" + ytDislikeCount + ", ytFavoriteCount="
				+ ytFavoriteCount + ", ytCommentCount=" + ytCommentCount
				+ ", fbShareCount=" + fbShareCount + ", fbLikeCount="
				+ fbLikeCount + ", score=" + score + ", ytLastUpdate="
				+ ytLastUpdate + ", fbLastUpdate=" + fbLastUpdate
				+ ", disabled=" + disabled + ", lang=" + lang + ", insertTime="
				+ insertTime + ", langTitle=" + langTitle + ", langDesc="
				+ langDesc + ", ytRank=" + ytRank + ", channelId=" + channelId
				+ ", reelsCategory=" + reelsCategory + ", approvedTime="
				+ approvedTime + ", emotionCategory=" + emotionCategory + "]";
	}

	/**
	 * Writes fields in the order the Parcel constructor reads them. Through the getters, a null
	 * category goes out as LIFE_STYLE's id and a null emotion as UNDEFINE's name, so a round trip
	 * turns unset values into those defaults.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.id);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.duration);
		out.writeLong(this.publishedAt);
		out.writeString(this.categoryId);
		out.writeLong(this.ytViewCount); 
		out.writeLong(this.ytLikeCount);
		out.writeLong(this.ytDislikeCount);
		out.writeLong(this.ytFavoriteCount);
		out.writeLong(this.ytCommentCount);
		out.writeLong(this.fbShareCount);
		out.writeLong(this.fbLikeCount);
		out.writeLong(this.score);
		out.writeLong(this.ytLastUpdate);
		out.writeLong(this.fbLastUpdate);
		out.writeInt(this.disabled ? 1:0);
		out.writeString(this.lang);
		out.writeLong(this.insertTime);
		out.writeString(this.langTitle);
		out.writeString(this.langDesc);
		out.writeInt(this.ytRank);
		out.writeString(this.channelId);
		out.writeInt(getReelsCategory().getId());
		out.writeLong(this.approvedTime);
		out.writeString(this.getEmotionCategory().name());
	}

	/**
	 * Matches ISO 8601 durations such as PT1H2M3S: group 8 holds hours, group 10 minutes and group
	 * 12 seconds. The T is required, so date-only values like P3D fail to match.
	 */
	private static final String ISO_8601_DURATION_PATTERN="P((\\d+)Y)?((\\d+)M)?((\\d+)D)?T((\\d+)H)?((\\d+)M)?((\\d+)S)?"; 

}
