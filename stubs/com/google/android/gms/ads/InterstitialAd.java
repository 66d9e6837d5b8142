// Stand-in for the Google Mobile Ads SDK (not rebuilt here): a plain dialog stands for the full-screen ad.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class InterstitialAd {
    private final Context context;
    private final AdLoader loader = new AdLoader();

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        loader.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        loader.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loader.load(request);
    }

    public boolean isLoaded() {
        return loader.loaded;
    }

    /** Dismissing the dialog uses the ad up and closes it. */
    public void show() {
        // Opens even when isLoaded() is false, whereas the SDK shows nothing for an ad that has
        // not loaded.
        new AlertDialog.Builder(context)
                .setMessage("Ad " + loader.adUnitId)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loader.loaded = false;
                        loader.listener.onAdClosed();
                    }
                })
                .show();
        loader.listener.onAdOpened();
    }
}
