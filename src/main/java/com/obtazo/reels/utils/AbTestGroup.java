/*
 * Buckets an install id into one of five groups by its hash code.
 */
package com.obtazo.reels.utils;

/**
 * ユーザーの A/Bテストグループ
 */
public enum AbTestGroup {
    A, B, C, D, E;
    
    public static AbTestGroup getInstance(String installId) {
        return values()[Math.abs(installId.hashCode()) % values().length];
    }
}
