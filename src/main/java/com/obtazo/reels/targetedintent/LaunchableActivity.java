/*
 * Holds the label, icon and component (package and class name) of a resolved activity that accepts
 * sends. getTargetedSendIntent builds a fresh ACTION_SEND intent aimed explicitly at that
 * component, and leaves the type and extras for callers such as ShareVideoAction to fill in.
 */
package com.obtazo.reels.targetedintent;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class LaunchableActivity {

    private final Drawable appIcon;

    private final String appName;

    private final String packageName;

    private final String className;

    public LaunchableActivity(String appName, Drawable appIcon, String packageName, String className) {
        this.appName = appName;
        this.appIcon = appIcon;
        this.packageName = packageName;
        this.className = className;
    }

    /**
     * Package-private: other code reaches the icon and name through TargetedAction's public
     * getters.
     */
    Drawable getAppIcon() {
        return this.appIcon;
    }

    String getAppName() {
        return this.appName;
    }

    public Intent getTargetedSendIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClassName(this.packageName, this.className);
        return intent;
    }
}
