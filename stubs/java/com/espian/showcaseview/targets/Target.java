/*
 * Stand-in for ShowcaseView's com.espian.showcaseview API (see ShowcaseView): what a showcase
 * points at.
 */
package com.espian.showcaseview.targets;

import android.graphics.Point;

public interface Target {
    Point getPoint();
}
