/*
 * Stand-in for a Google Analytics tracker (an outside tracking service, not used). Each hit is
 * logged with android.util.Log (tag "Tracker"), together with the tracking id and the screen
 * name set last.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private static final String TAG = Tracker.class.getSimpleName();

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Set on every later hit until set again.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        if (screenName != null) {
            hit.put("screen", screenName);
        }
        Log.i(TAG, "Hit for " + trackingId + ": " + hit);
    }
}
