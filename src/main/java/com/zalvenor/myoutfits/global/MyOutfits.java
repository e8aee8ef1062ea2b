package com.zalvenor.myoutfits.global;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zalvenor.myoutfits.R;

/**
 * The application class named in the manifest. It keeps the running instance so code without a
 * Context of its own can reach the application context and the shared analytics tracker.
 */
public class MyOutfits extends Application {

    private static MyOutfits instance;

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Null until the application's onCreate has run.
     */
    public static MyOutfits getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * The tracker is made on the first call and shared after that.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }
}
