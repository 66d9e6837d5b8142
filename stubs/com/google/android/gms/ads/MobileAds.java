// Stand-in for the Google Mobile Ads SDK (not rebuilt here): logs what the SDK would be asked to do.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    /** The one log tag of all the ad stand-ins. */
    static final String TAG = "Ads";

    public static void initialize(Context context, String applicationId) {
        Log.i(TAG, "initialize " + applicationId);
    }
}
