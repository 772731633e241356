/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.obtazo.reels;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.obtazo.reels.permission.C2D_MESSAGE";
  }
}
