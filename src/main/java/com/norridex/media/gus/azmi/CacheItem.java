package com.norridex.media.gus.azmi;

/** One track in the offline audio cache: where its download stands and what the player does with it. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** Whether the track's file is in the cache. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /** The item of a track the cache doesn't hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
