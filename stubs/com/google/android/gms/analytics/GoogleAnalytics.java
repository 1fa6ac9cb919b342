// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play services analytics,
// not served). Only the members the app calls; trackers keep their hits in memory, nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private boolean appOptOut;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        this.appOptOut = optOut;
    }

    boolean getAppOptOut() {
        return appOptOut;
    }

    /**
     * configResId names the tracker's XML configuration; it is kept, not parsed.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }
}
