/*
 * A showcase-view Target whose getPoint supplies no point, returning null.
 */
package com.obtazo.reels.showcase;

import android.graphics.Point;

import com.espian.showcaseview.targets.Target;

public class ReelsViewTarget implements Target {

    @Override
    public Point getPoint() {
        return null;
    }
}
