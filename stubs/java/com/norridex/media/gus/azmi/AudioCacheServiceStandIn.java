package com.norridex.media.gus.azmi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in, for the compile only, for the offline audio cache service: the real one
 * (src/main/.../AudioCacheService.java) stays out of the build until its issue brings in what it
 * needs, and this file then goes. (Its name differs from the class's so that the pom's exclude line
 * for the real file leaves it in.) It holds the members of the real service that the audio screens
 * call, with the same signatures; no screen binds or starts it (it is in no manifest), so none of
 * them runs: the cache holds nothing.
 */
class AudioCacheService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public CacheItem getItem(String uri) {
        return CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        return false;
    }

    public void setIndex(String uri, int index) {
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
    }

    public void setDownloaded(String uri, boolean downloaded) {
    }

    public String getFilePath(String uri) {
        return "";
    }

    public void queueFile(String fileName) {
    }

    public boolean download(String uri, boolean overwrite, boolean autoplay) {
        return false;
    }

    public void cancelDownload(String uri) {
    }

    public boolean deleteCachedFile(String uri) {
        return false;
    }
}
