package org.apache.cordova;

import android.view.View;

/**
 * The activity MainActivity builds on: Cordova's own CordovaActivity (launchUrl, appView, loadUrl,
 * the lifecycle and permission callbacks).
 */
public class CordovaActivity2 extends CordovaActivity {

    /**
     * MainActivity attaches its main playback layer before the page loads, so the web view that
     * createViews sets is added over that layer instead of replacing it.
     */
    @Override
    public void setContentView(View view) {
        addContentView(view, view.getLayoutParams());
    }
}
