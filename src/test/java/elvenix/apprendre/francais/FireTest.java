/*
 * Starts the real activity under Robolectric, obtains Cordova's bridge secret, then sends
 * cordova.exec calls as prompts to the WebView's chrome client. Results are read from the view
 * tree, the dialogs shown, the "Ads" log and the stored consent status. The ad and consent classes
 * deliver their results through posts to the main looper, so each call idles that looper before
 * the test looks.
 */
package elvenix.apprendre.francais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norbelio.plugin.Fire;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Runs each Fire action as the page does: cordova.exec through the WebView's prompt bridge of the started app. */
@RunWith(RobolectricTestRunner.class)
public class FireTest {
    /**
     * Unit ids of the form ca-app-pub-digits/digits, the only shape the ad loader accepts, so
     * loads with these succeed.
     */
    private static final String BANNER = "[\"ca-app-pub-1/2\"]";
    private static final String INTER = "[\"ca-app-pub-1/3\"]";
    private static final String GDPR = "[\"pub-1\",\"https://example.org/privacy\"]";

    private MainActivity activity;
    private SystemWebView webView;
    /**
     * Cordova returns this secret for gap_init; each gap: prompt must repeat it, or the call is
     * refused.
     */
    private int secret;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    /**
     * Plays the page's prompt(): Cordova's bridge answers through result.confirm, and it only
     * answers gap_init for an origin the app may load, such as this file: page.
     */
    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        webView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", message, defaultValue, result);
        return result.getStringResult();
    }

    /** cordova.exec(ok, fail, "Fire", action, args): returns Cordova's status for the call, or -1 when none was sent. */
    private int exec(String action, String args) {
        // The args go in the message; the default value carries the secret, service, action and
        // callback id.
        String answer = prompt(args, "gap:[" + secret + ",\"Fire\",\"" + action + "\",\"Fire1\"]");
        // Idling runs the posted load results and consent callbacks so assertions see them; the
        // answer has already been taken by then.
        shadowOf(Looper.getMainLooper()).idle();
        // Each queued message comes as its length, a space, then for example F07 Fire1 …: dropping
        // the status letter and keep-callback digit of F07 leaves 7, INVALID_ACTION's ordinal. An
        // empty answer means nothing was queued during the call.
        return answer.isEmpty() ? -1 : Integer.parseInt(answer.split(" ")[1].substring(2));
    }

    private long logged(String text) {
        // The ad classes log each initialize call and each loadAd with its extras under this tag.
        return ShadowLog.getLogsForTag("Ads").stream().filter(item -> item.msg.contains(text)).count();
    }

    private ConsentInformation consent() {
        // A new instance per call, but all share one preferences file, so a status set here
        // persists.
        return ConsentInformation.getInstance(activity);
    }

    @Test
    public void startLoadsLaunchPageAndFirePlugin() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("Fire") instanceof Fire);
    }

    @Test
    public void initAdInitializesWithApplicationId() {
        exec("initAd", "[\"ca-app-pub-1~2\"]");
        assertEquals(1, logged("initialize ca-app-pub-1~2"));
    }

    @Test
    public void bannerMovesWebViewAboveItOnce() {
        exec("banner", BANNER);
        exec("banner", BANNER);
        LinearLayout split = (LinearLayout) webView.getParent();
        assertEquals(LinearLayout.VERTICAL, split.getOrientation());
        // Weight 1 gives the WebView all the height that the fixed-height banner leaves.
        assertEquals(1f, ((LinearLayout.LayoutParams) webView.getLayoutParams()).weight, 0);
        assertEquals(split, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(2, split.getChildCount());
        assertTrue(split.getChildAt(1) instanceof AdView);
        AdView shown = (AdView) split.getChildAt(1);
        shown.setAdUnitId("bad"); // the stand-in fails the shown banner's next refresh
        shown.loadAd(new AdRequest.Builder().build());
        shadowOf(Looper.getMainLooper()).idle();
        // Even after a failed refresh, another banner call must add no second AdView.
        exec("banner", BANNER);
        assertEquals(2, split.getChildCount());
    }

    @Test
    public void interstitialShowsOnceLoadedAndReportsClose() {
        exec("prepareInterstitial", INTER);
        exec("showInterstitial", "[]");
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        // The dismiss listener and the page event it causes both run from the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:cordova.fireDocumentEvent('onAdClosed');", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void gdprInEeaShowsFormAndStoresChoice() {
        // A privacy entry that is not a URL must give no form.
        exec("gdpr", "[\"pub-1\",\"no url\"]");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        exec("gdpr", GDPR);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent().getConsentStatus());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void changegdprInEeaAsksAgain() {
        // With a choice already stored, gdpr asks nothing; changegdpr resets it to UNKNOWN and
        // asks again.
        consent().setConsentStatus(ConsentStatus.PERSONALIZED);
        exec("gdpr", GDPR);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        exec("changegdpr", GDPR);
        assertEquals(ConsentStatus.UNKNOWN, consent().getConsentStatus());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void nonPersonalizedConsentInEeaAsksForNpa() {
        exec("banner", BANNER);
        assertEquals(0, logged("npa=1"));
        consent().setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        exec("prepareInterstitial", INTER);
        assertEquals(1, logged("npa=1"));
    }

    @Test
    public void unknownActionIsInvalid() {
        // Cordova sends INVALID_ACTION when the plugin's execute returns false.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("fly", "[]"));
    }

    @Test
    public void missingArgumentsAndFailedLoads() {
        // Cordova turns a JSONException thrown by execute into JSON_EXCEPTION; this array holds no
        // id.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("initAd", "[]"));
        exec("banner", "[\"bad\"]");
        // A banner that fails to load leaves the WebView where it was.
        assertFalse(webView.getParent() instanceof LinearLayout);
        exec("banner", BANNER);
        assertTrue(((ViewGroup) webView.getParent()).getChildAt(1) instanceof AdView);
        // Showing with nothing loaded, and again after a failed load, must open no dialog.
        exec("showInterstitial", "[]");
        exec("prepareInterstitial", "[\"bad\"]");
        exec("showInterstitial", "[]");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void outsideEeaConsentStaysUnknownAndCannotChange() {
        // Robolectric's default locale, en-US, is outside the EEA list.
        exec("gdpr", GDPR);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ConsentStatus.UNKNOWN, consent().getConsentStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("changegdpr", GDPR));
        // Outside the EEA, even a stored NON_PERSONALIZED status adds no npa=1.
        consent().setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        exec("banner", BANNER);
        assertEquals(0, logged("npa=1"));
    }
}
