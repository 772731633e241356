/*
 * Immutable pair of the action and permission of one access-control entry, either of which may be
 * null. toString prints both, with a null printed as the text null.
 */
package com.obtazo.reels.model.youtube;

/**
 * The action and permission attributes of one yt:accessControl, null when absent.
 */
public class YoutubeYtAccessControl {

	private final String action;
	private final String permission;

	public YoutubeYtAccessControl(String action, String permission) {
		this.action = action;
		this.permission = permission;
	}

	public String getAction() {
		return this.action;
	}

	public String getPermission() {
		return this.permission;
	}

	@Override
	public String toString() {
		return "YoutubeYtAccessControl [action=" + this.action + ", permission=" + this.permission + "]";
	}

}
