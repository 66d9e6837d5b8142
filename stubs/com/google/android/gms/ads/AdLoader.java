// Stand-in for the Google Mobile Ads SDK (not rebuilt here): the loading that banners and interstitials share.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class AdLoader {
    String adUnitId;
    AdListener listener = new AdListener() {
    };
    boolean loaded;

    /** Logs the request, then reports on the main looper to the listener set by then: well-formed ids load. */
    void load(AdRequest request) {
        Log.i(MobileAds.TAG, "loadAd " + adUnitId + " extras " + request.networkExtras);
        // Success depends only on the id's shape here; the SDK fetches the ad over the network.
        final boolean wellFormed = adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = wellFormed;
                if (wellFormed) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }
}
