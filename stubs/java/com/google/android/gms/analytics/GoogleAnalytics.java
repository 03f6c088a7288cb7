// Stand-in for Google Analytics (Play services), which no reachable registry serves: hands out
// trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    /** The tracker's configuration is the XML resource configResId. */
    public Tracker newTracker(int configResId) {
        return new Tracker(mContext.getResources().getResourceEntryName(configResId));
    }
}
