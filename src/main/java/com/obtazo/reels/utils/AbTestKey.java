/*
 * Names each A/B experiment and the groups it is enabled for. isInTestGroup buckets the install id
 * from Installation through AbTestGroup.getInstance and reports whether that group is in the key's
 * set, so a given install gets a stable answer per key.
 */
package com.obtazo.reels.utils;

import android.content.Context;

import java.util.EnumSet;

public enum AbTestKey {
    DUMMY(AbTestGroup.A, false),
    NOTIFICATION(AbTestGroup.E, true),
    NOTIFICATION_NIGHT(AbTestGroup.D, false),
    PLAY_ICON(AbTestGroup.B, true),
    TUTORIAL(AbTestGroup.C, true),
    ;

    private final EnumSet<AbTestGroup> abTestGroups;
    private final boolean dev;

    AbTestKey(AbTestGroup abTestGroup, boolean dev) {
        this(EnumSet.of(abTestGroup), dev);
    }

    AbTestKey(EnumSet<AbTestGroup> abTestGroups, boolean dev) {
        this.abTestGroups = abTestGroups;
        this.dev = dev;
    }

    public boolean isInTestGroup(Context context) {
        if (this.dev) {
        }
        return isMatch(AbTestGroup.getInstance(Installation.id(context)));
    }

    /**
     * A null group never matches.
     */
    private boolean isMatch(AbTestGroup target) {
        if (target == null) return false;
        return abTestGroups.contains(target);
    }
}
