/*
 * Base for share actions bound to a LaunchableActivity. The icon and name getters delegate to that
 * target, so setTarget must have been called before them.
 */
package com.obtazo.reels.targetedintent;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class TargetedAction implements Serializable {

    private static final long serialVersionUID = 2433694702454250206L;

    protected LaunchableActivity launchableActivity;

    public Drawable getAppIcon() {
        return launchableActivity.getAppIcon();
    }

    public String getAppName() {
        return launchableActivity.getAppName();
    }

    public void setTarget(LaunchableActivity target) {
        this.launchableActivity = target;
    }
}
