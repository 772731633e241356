package com.obtazo.reels;

/**
 * The build's constants class, which Constants reads by reflection. This build defines no
 * SERVER_TYPE, so Constants keeps ServerType.LOCAL.
 */
public final class BuildConfig {
}
