/*
 * Cordova's onCreate must run first, as it sets launchUrl; the page is then loaded into Cordova's
 * WebView.
 */
package elvenix.apprendre.francais;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: a Cordova activity that loads the launch page named in config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
