package com.norridex.media.gus.azmi;

/** When an interstitial helper runs its pending action, relative to its ad. */
public enum RunTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
