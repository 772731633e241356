/*
 * Wraps one parsed feed entry, and isAvailable decides whether it may be used. Every check must
 * pass, and each check treats a missing element as no objection.
 */
package com.obtazo.reels.model.youtube;

import android.text.TextUtils;

import java.util.List;

/**
 * One feed entry. isAvailable requires an OK batch status and syndication permission, and rejects
 * the age rating, country restriction and app-control state checked below.
 */
public class YoutubeEntry {

	private static final String SUCCESS_CODE = "200";

	private final List<YoutubeYtAccessControl> ytAccessControls;
	private final String id;
	private final YoutubeBatchStatus batchStatus;
	private final YoutubeMediaGroup mediaGroup;
	private final YoutubeAppControl appControl;

	public YoutubeEntry(String id, List<YoutubeYtAccessControl> ytAccessControls, YoutubeBatchStatus status,
			YoutubeMediaGroup mediaGroup, YoutubeAppControl appControl) {
		this.ytAccessControls = ytAccessControls;
		this.id = id;
		this.batchStatus = status;
		this.mediaGroup = mediaGroup;
		this.appControl = appControl;
	}

	public YoutubeAppControl getAppControl() {
		return this.appControl;
	}

	public YoutubeBatchStatus getBatchStatus() {
		return this.batchStatus;
	}

	public String getId() {
		return this.id;
	}

	public YoutubeMediaGroup getMediaGroup() {
		return this.mediaGroup;
	}

	public List<YoutubeYtAccessControl> getYtAccessControls() {
		return this.ytAccessControls;
	}

	/**
	 * Restricted only when the rating uses exactly the scheme string compared here and its value
	 * is 1; any other scheme or value passes.
	 */
	private boolean isAgeRestricted() {
		return this.mediaGroup != null
				&& this.mediaGroup.getRating() != null
				&& "http://gdata.youtube.com/schemas/2007#mediarating".equals(this.mediaGroup.getRating().getScheme())
				&& this.mediaGroup.getRating().getValue() == 1;
	}

	private boolean isAppControlRestricted() {
		boolean restricted = false;
		if (this.appControl != null) {
			YoutubeYtState youtubeState = this.appControl.getYoutubeState();
			if (youtubeState != null && youtubeState.getName() != null) {
				// Matching is by suffix, so a name that only ends with one of these four words
				// also restricts.
				restricted |= youtubeState.getName().endsWith("restricted") || youtubeState.getName().endsWith("deleted")
						|| youtubeState.getName().endsWith("rejected") || youtubeState.getName().endsWith("failed");
			}
		}
		return restricted;
	}

	public boolean isAvailable() {
		return isStatusOK() && isSyndicateAllowed() && !isAgeRestricted() && !isCountryRescricted()
				&& !isAppControlRestricted();
	}

	private boolean isCountryRescricted() {
		if (this.mediaGroup == null) {
			return false;
		}
		YoutubeMediaRestriction restriction = this.mediaGroup.getRestriction();
		// Only a country-type deny list counts, and "TW" is found by substring anywhere in the
		// list text, e.g. "US TW" is restricted while an allow list containing TW is not.
		if (restriction != null && restriction.getType() != null && restriction.getType().endsWith("country")
				&& restriction.getRelationship() != null && restriction.getRelationship().endsWith("deny")
				&& restriction.getValue().contains("TW")) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isStatusOK() {
		// A missing status counts as OK; otherwise the code must equal "200", and a null code
		// simply fails the comparison.
		return batchStatus == null || TextUtils.equals(SUCCESS_CODE, batchStatus.getCode());
	}

	private boolean isSyndicateAllowed() {
		// The first access control whose action is "syndicate" decides, and later ones are
		// ignored; with none, the entry is allowed. Expects a non-null list, which the parser
		// always supplies.
		for (YoutubeYtAccessControl youtubeAccessControl : this.ytAccessControls) {
			if (TextUtils.equals(youtubeAccessControl.getAction(), "syndicate")) {
				return TextUtils.equals(youtubeAccessControl.getPermission(), "allowed");
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "YoutubeEntry [ytAccessControls=" + this.ytAccessControls + ", id=" + this.id + ", batchStatus="
				+ this.batchStatus + ", mediaGroup=" + this.mediaGroup + ", appControl=" + this.appControl + "]";
	}

}
