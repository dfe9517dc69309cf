package com.norridex.media.gus.azmi;

/**
 * The offline audio cache's map of tracks (by their uri) to their cache entries and files, which
 * AudioCacheService implements.
 */
public interface AudioCache {
    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    /** Whether the track has a cached file. */
    boolean hasFile(String uri);

    void setListener(CacheListener listener);

    /** The position (ms) the track resumes from. */
    void setIndex(String uri, int index);

    void setStatusAt(String uri, int index, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    CacheItem.CacheState getStatus(String uri);

    void setPath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);

    String getFilePath(String uri);

    String getFileName(String filePath);

    /** The path a track's file gets in the cache folder. */
    String makeFilePath(String uri);

    String getCachePath();
}
