package com.norridex.media.gus.azmi;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not rebuilt here: its ad is never ready, so
 * show() runs the pending action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected RunTiming getRunTiming() {
        return RunTiming.RUN_AFTER_SHOWING;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }
}
