// Stand-in for AdMob's MobileAds: no ad service here; it only keeps the app id it was given.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }

    /** The app id of the last initialize call, or null. */
    public static String getAppId() {
        return appId;
    }
}
