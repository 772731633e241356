/*
 * Names each scheduled job; the name becomes the alarm and service intent action.
 */
package com.obtazo.reels.scheduler;

public enum Action {
	TEST_FETCH_VIDEOS,TEST_NOTIFY_USER,FETCH_VIDEOS,NOTIFY_USER,DELETE_NOTIFICATION;
}
