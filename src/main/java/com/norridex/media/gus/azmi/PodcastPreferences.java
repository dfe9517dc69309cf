package com.norridex.media.gus.azmi;

import android.content.Context;

/** The podcast playback settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** How podcast episodes play: this app streams them (it has no other way). */
    public static PlaybackSource getPlayerType(Context context) {
        return PlaybackSource.STREAM;
    }
}
