package com.norridex.media.gus.azmi;

/** The offline audio cache's settings, fixed when the app is built. */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Whether tracks may be kept in the offline cache. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Whether queued tracks download by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
