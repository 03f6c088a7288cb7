// Stand-in for the Google Analytics tracker (not served by a reachable registry): each hit goes
// to the log with the screen name set at the time.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    static final String TAG = "GoogleAnalytics";

    private final String mConfig;
    private String mScreenName;

    Tracker(String config) {
        mConfig = config;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // Only logs the hit, unlike the library's tracker, which queues hits for sending to
        // Analytics.
        Log.i(TAG, mConfig + " screen=" + mScreenName + " hit=" + hit);
    }
}
