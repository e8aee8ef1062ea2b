/*
 * Sends screen views and events to the app's default Google Analytics tracker, which each call
 * fetches from the application singleton.
 */
package com.zalvenor.myoutfits.global;

import android.support.annotation.NonNull;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Helper class for reporting screen view and events to analytics
 */
public class Analytics {

    public static void reportScreenView(String screenName) {
        Tracker tracker = MyOutfits.getInstance().getDefaultTracker();
        // The screen name is set on the tracker itself, so later hits from the same tracker also
        // carry it until another screen is reported.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void reportEvent(@NonNull String category, @NonNull String action, String label) {
        Tracker tracker = MyOutfits.getInstance().getDefaultTracker();

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Every event carries a value of 1; the label is added only when one is given.
        builder.setCategory(category).setAction(action).setValue(1L);

        if (label != null) {
            builder.setLabel(label);
        }

        tracker.send(builder.build());
    }

}
