/*
 * Stand-in for Google Mobile Ads (an ad service, not used). Initializing only logs the app id.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static final String TAG = MobileAds.class.getSimpleName();

    public static void initialize(Context context, String applicationCode) {
        Log.d(TAG, "Ads initialized (stand-in) for app id " + applicationCode);
    }
}
