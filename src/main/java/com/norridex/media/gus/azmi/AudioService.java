package com.norridex.media.gus.azmi;

import android.app.Service;

/**
 * The player service that the audio screens bind and SoundboardService extends. Here it holds only
 * its playback states, which the playlist model keeps in {@link Playlist#playerState}; the rest of
 * the service comes with its own issue.
 */
public abstract class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }
}
