/*
 * Bridges JavaScript calls to Google Mobile Ads and the Google consent SDK. It initializes the
 * SDK, loads one banner, prepares and shows an interstitial, and requests or resets EU consent.
 * Work on views and ads is posted to the UI thread, so execute returns before any ad exists. When
 * the first banner loads, the WebView is wrapped in a vertical layout so the banner and the page
 * share the screen. Both ad types build their requests through buildAdRequest, which reads the
 * stored consent status, so consent set by gdpr affects later loads.
 */
package com.norbelio.plugin;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * One banner, one interstitial and one consent form are held per plugin instance. These fields are
 * written from UI-thread runnables and SDK callbacks.
 */
public class Fire extends CordovaPlugin {


    /**
     * Stays null until the first banner action. It is reset to null if that load fails before the
     * view was attached.
     */
    private AdView adView;
    private InterstitialAd mInterstitialAd;
    /**
     * Set only when the WebView's original parent was not already a LinearLayout.
     */
    private LinearLayout splitLayout;
    /**
     * The container the banner is added into. After a split it is splitLayout.
     */
    private ViewGroup parentView;
    /**
     * When true, the banner goes in at index 0 so it sits above the WebView in the vertical
     * layout. Otherwise it is appended below.
     */
    private boolean bannerAtTop=false;
    /**
     * Kept in a field so the form listener's showForm can reach the built form after it loads
     * asynchronously.
     */
    private ConsentForm form;


    public Fire() {
        splitLayout = null;
    }

    /**
     * Returns true for each recognized action and false for unknown ones, or for changegdpr
     * outside the EEA. No branch uses callbackContext, so the only result reaching JavaScript is
     * the onAdClosed document event.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        if (action.equals("initAd")) {
            // getString throws JSONException when the argument is missing, and that exception
            // propagates out of execute.
            final String application_id = args.getString(0);
            // Runs on the calling thread, unlike the banner and interstitial actions.
            MobileAds.initialize(this.cordova.getContext(),application_id);

        } else if (action.equals("banner")) {
            final String bannerId = args.getString(0);

            // Views must be created and attached on the UI thread, hence the runnable.
            Runnable bannerRunnable = new Runnable() {
                @Override
                public void run() {
                    // A banner is created only once, so repeated calls are ignored while one
                    // exists. A failed first load clears adView, letting the next call retry.
                    if(adView==null) {
                        adView = new AdView(cordova.getContext());
                        adView.setAdSize(AdSize.BANNER);
                        adView.setAdUnitId(bannerId);

                        adView.loadAd(buildAdRequest());
                        adView.setAdListener( new AdListener(){

                            // Captured once, when the listener is created, and reused on every
                            // later load.
                            View mainView = getWebView();

                            @Override
                            public void onAdLoaded() {
                                if( mainView!= null) {
                                    parentView = (ViewGroup) mainView.getParent();

                                    // Example: the WebView sits in a FrameLayout on the first
                                    // load, so it is removed and wrapped in a new vertical
                                    // splitLayout, which becomes the activity content. On a later
                                    // load its parent is that LinearLayout, so this block is
                                    // skipped.
                                    if(!(parentView instanceof LinearLayout)) {
                                        parentView.removeView(mainView);
                                        splitLayout = new LinearLayout(cordova.getActivity());
                                        splitLayout.setOrientation(LinearLayout.VERTICAL);
                                        // The outer layout fills the screen, and its own weight of
                                        // 0 only matters if a LinearLayout parent ever holds it.
                                        splitLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));

                                        //  We set the layout to push content above, so we need the WebView to be weight=1
                                        mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                                        splitLayout.addView(mainView);
                                        cordova.getActivity().setContentView(splitLayout);

                                        // Redirects the following addView to the new layout rather
                                        // than the old parent.
                                        parentView = splitLayout;
                                    }

                                    // by default: add adView to the bottom
                                    if (adView.getParent()!=null) {
                                        ((ViewGroup)adView.getParent()).removeView(adView);
                                    }
                                    // The banner is added without layout params, so the vertical
                                    // LinearLayout gives it wrap-content height. The WebView,
                                    // weighted 1, then fills the rest.
                                    if(bannerAtTop) {
                                        parentView.addView(adView, 0);
                                    } else {
                                        parentView.addView(adView);
                                    }

                                    parentView.bringToFront();
                                    parentView.requestLayout();

                                    adView.setVisibility(View.VISIBLE);
                                    // Returns focus to the page so keyboard and touch input keep
                                    // going to the web content.
                                    mainView.requestFocus();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // Clearing a view that was never shown lets a later banner action
                                // build and load a new one. A shown banner stays.
                                if (adView.getParent() == null) {
                                    adView = null;
                                }
                            }

                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdLeftApplication() {
                            }

                            @Override
                            public void onAdClosed() {

                            }
                        });
                    }
                }
            };
            this.cordova.getActivity().runOnUiThread(bannerRunnable);
        } else if (action.equals("prepareInterstitial")) {
            final String interId = args.getString(0);
            Runnable interRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each prepareInterstitial call replaces the previous instance, so only the
                    // latest ad can be shown.
                    mInterstitialAd = new InterstitialAd(cordova.getContext());
                    mInterstitialAd.setAdUnitId(interId);
                    mInterstitialAd.loadAd(buildAdRequest());
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {

                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {

                        }

                        @Override
                        public void onAdOpened() {

                        }

                        @Override
                        public void onAdLeftApplication() {

                        }

                        @Override
                        public void onAdClosed() {
                            // Sent to the page as a Cordova document event, so listeners
                            // registered for onAdClosed run after the user dismisses the
                            // interstitial.
                            webView.loadUrl("javascript:cordova.fireDocumentEvent('onAdClosed');");
                        }
                    });
                }
            };
            cordova.getActivity().runOnUiThread(interRunnable);
        } else if (action.equals("showInterstitial")) {
            // Takes no arguments and does nothing until prepareInterstitial has been called.
            showInterstitial();
        }else if (action.equals("gdpr")) {
            final String publisherId = args.getString(0);
            final String privacyPolicy = args.getString(1);
            // Argument 0 is the publisher id and argument 1 is the privacy policy address used by
            // the consent form.
            gdpr(publisherId,privacyPolicy);
        }else if (action.equals("changegdpr")) {
            // Resetting the stored status to UNKNOWN before calling gdpr makes the consent form
            // reachable again. Outside the EEA the action is reported as unhandled.
            if (ConsentInformation.getInstance(this.cordova.getContext()).isRequestLocationInEeaOrUnknown()){
                ConsentInformation.getInstance(this.cordova.getContext()).setConsentStatus(ConsentStatus.UNKNOWN);
                final String publisherId = args.getString(0);
                final String privacyPolicy = args.getString(1);
                gdpr(publisherId,privacyPolicy);
            }else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }


    /**
     * Calls getView reflectively so the plugin works whether webView exposes a view or is one. If
     * the lookup or the invoke throws, webView itself is cast to View.
     */
    private View getWebView() {
        try {
            return (View) webView.getClass().getMethod("getView").invoke(webView);
        } catch (Exception e) {
            return (View) webView;
        }
    }

    /**
     * Shared by banner and interstitial loads, so both follow the same consent rule.
     */
    private AdRequest buildAdRequest () {
        AdRequest adRequest ;
        if (ConsentInformation.getInstance(this.cordova.getContext()).isRequestLocationInEeaOrUnknown() && ConsentInformation.getInstance(this.cordova.getContext()).getConsentStatus().toString() == "NON_PERSONALIZED" ){
            Bundle bundle = new Bundle();
            // The npa extra with value 1, passed through the AdMob adapter bundle, asks for
            // non-personalized ads.
            bundle.putString("npa","1");
             adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,bundle).build();
        }else {
            adRequest = new AdRequest.Builder().build();
        }
        return adRequest;
    }
    /**
     * Silently skips showing when no interstitial was prepared or the prepared one has not
     * finished loading. There is no retry, so the caller must call showInterstitial again.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null){
            Runnable interRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mInterstitialAd.isLoaded()){
                        mInterstitialAd.show();
                    }
                }
            };
            cordova.getActivity().runOnUiThread(interRunnable);
        }
    }

    /**
     * Asynchronous: the call returns at once, and any form appears later from the SDK callbacks.
     */
    private void gdpr(String publisherId,final String privacyPolicy) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this.cordova.getContext());
        String[] publisherIds = {publisherId};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // PERSONALIZED and NON_PERSONALIZED are written back unchanged to the stored
                // consent information. Only UNKNOWN leads to the form.
                switch (consentStatus) {
                    case PERSONALIZED:
                        ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                        break;
                    case NON_PERSONALIZED:
                        ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        break;
                    case UNKNOWN:
                        ConsentInformation consentInformation = ConsentInformation.getInstance(cordova.getContext());

                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {

                            URL privacyUrl = null;
                            try {
                                privacyUrl = new URL(privacyPolicy);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }

                            // The form offers both personalized and non-personalized choices and
                            // is shown as soon as it finishes loading.
                            form = new ConsentForm.Builder(cordova.getContext(), privacyUrl)
                                    .withListener(new ConsentFormListener() {
                                        @Override
                                        public void onConsentFormLoaded() {
                                            showForm();
                                        }

                                        @Override
                                        public void onConsentFormOpened() {
                                        }

                                        @Override
                                        public void onConsentFormClosed(
                                                ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                        }

                                        @Override
                                        public void onConsentFormError(String errorDescription) {}
                                    })
                                    .withPersonalizedAdsOption()
                                    .withNonPersonalizedAdsOption()
                                    .build();
                            // Loading is asynchronous; onConsentFormLoaded then calls showForm.
                            form.load();
                        } else {
                            // Outside the EEA no form is shown and the status stays UNKNOWN, so
                            // buildAdRequest adds no npa extra.
                            ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.UNKNOWN);
                        }
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {

            }

            // Reads the form field through the outer instance, and the null check keeps a missing
            // form from being shown.
            private void showForm() {
                if (form != null) {
                    form.show();
                }
            }

        });
    }
}
