package com.norridex.media.gus.azmi;

/** How podcast episodes are played: streamed from their URLs. */
public enum PlaybackSource {
    STREAM
}
