/*
 * Stand-in for ShowcaseView's com.espian.showcaseview API (see ShowcaseView): the centre of an
 * action bar item, or null while it is not shown.
 */
package com.espian.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public class ActionItemTarget implements Target {
    private final Activity activity;
    private final int itemId;

    public ActionItemTarget(Activity activity, int itemId) {
        this.activity = activity;
        this.itemId = itemId;
    }

    @Override
    public Point getPoint() {
        View item = activity.findViewById(itemId);
        return item == null ? null : new ViewTarget(item).getPoint();
    }
}
