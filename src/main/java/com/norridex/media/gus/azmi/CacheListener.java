package com.norridex.media.gus.azmi;

/** Told when a cached track's state changes. */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
