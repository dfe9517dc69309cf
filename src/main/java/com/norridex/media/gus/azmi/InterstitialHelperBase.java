package com.norridex.media.gus.azmi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * Customize this to change how/when this Interstitial Helper's code runs relative
     * to how/when the Ad is shown/closed.
     */
    protected abstract RunTiming getRunTiming();

    protected abstract boolean canShow(Activity activity);

    static boolean shown = false;

    boolean enabled = true;

    public final boolean show(Activity activity, Runnable action) {
        this.pendingAction = action;
        if (getRunTiming() == RunTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        boolean result = showAd(activity);
        if (!result || getRunTiming() == RunTiming.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        return result;
    }

    protected abstract boolean isReady();

    protected abstract boolean showAd(Activity activity);

    protected void onShown(Activity activity) {}

    /**
     * Called by an Ad provider after the ad is closed.
     */
    protected final void onAdClosed() {
        if (getRunTiming() == RunTiming.RUN_ON_CLOSED || getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }
    protected final void onAdFailed() {
        if (getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    static Context context;

    /**
     * Keep track of the currently playing item.
     * currentItem is updated when an AudioService broadcast is received.
     */
    static boolean awaitingItem = false;                    // Waiting for audio service state to change.
    static AudioItem currentItem = null;                    // Which item is currently playing.
    private static AudioServiceReceiver stateReceiver;      // Monitor item changes in the background.

    /**
     * Register a receiver to keep track of which Audio Item is currently playing.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {                                                        // Register a listener
            IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED");   //    for the AudioService
            filter.addCategory(Intent.CATEGORY_DEFAULT);                        //    to monitor state changes.
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }
    /**
     * Unregister the receiver. No need to monitor Item Changes while we are closed.
     */
    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {                                                // Unregister  a listener
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private Runnable pendingAction;

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * A listener for AudioService broadcasts that keeps track of
     * which AudioItem the user is playing.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {}

        /**
         * Listener for AudioService broadcast intents.
         * @param context - The Context in which this receiver is running.
         * @param intent - The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.norridex.media.gus.azmi.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.norridex.media.gus.azmi.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        if (awaitingItem) {                                         // If an item is awaited
                            currentItem = intent.getParcelableExtra(                // ... On a Pause, get the current Item
                                    "com.norridex.media.gus.azmi.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
