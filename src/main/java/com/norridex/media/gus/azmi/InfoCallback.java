package com.norridex.media.gus.azmi;

/**
 * Receives what a track info task ({@link LocalTrackInfoTask}, {@link RemoteTrackInfoTask}) read
 * from a track, on the main thread.
 */
public interface InfoCallback {
    /** @param info the track's tags, or null when the track could not be read */
    void onTrackInfo(TrackInfo info);
}
