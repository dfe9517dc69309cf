package com.norridex.media.gus.azmi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here. It loads no ads: the content ad slot
 * stays empty.
 */
public class AdManager {

    static boolean initialized;
    private static InterstitialHelperBase interstitialHelper;

    public static void init() {
        initialized = true;
    }

    /** Loads a content ad into the screen's ad slot; the stand-in leaves the slot empty. */
    public static void loadAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
        }
    }

    /** The interstitial that screens open through. */
    public static InterstitialHelperBase getInterstitialHelper() {
        if (interstitialHelper == null) {
            interstitialHelper = new InterstitialHelper();
        }
        return interstitialHelper;
    }

    /** Loads a fresh content ad when a screen comes back; the stand-in has none. */
    public static void refresh() {
    }

    /** Called when an interstitial is done, shown or not. */
    public static void onInterstitialDone() {
    }
}
