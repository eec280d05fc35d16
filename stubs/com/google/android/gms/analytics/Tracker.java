// Stand-in for Google Play services analytics, which no registry here serves: it logs each
// screen name and each hit instead of sending them.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        Log.i(TAG, trackingId + " screen " + screenName);
    }

    public void send(Map<String, String> hit) {
        // Logs the hit; the real Tracker sends it.
        Log.i(TAG, trackingId + " hit " + hit);
    }
}
