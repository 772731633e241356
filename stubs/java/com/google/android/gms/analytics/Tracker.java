/*
 * Stand-in for Google Analytics' Tracker (it lives in play-services-analytics-impl, which is not
 * served; an analytics service is not rebuilt here). Hits go nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> params) {
    }
}
