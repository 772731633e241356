/*
 * Stand-in for the YouTube Android Player API's initialization result (not served). The stand-in
 * player always initializes, so nothing creates one; only the members the app calls.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

/**
 * The library declares this type as an enum.
 */
public interface YouTubeInitializationResult {

    boolean isUserRecoverableError();

    Dialog getErrorDialog(Activity activity, int requestCode);
}
