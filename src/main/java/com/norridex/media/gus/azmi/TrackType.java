package com.norridex.media.gus.azmi;

/**
 * What kind of track an {@link AudioItem} is, read from the strings of a screen's
 * R.array.*_track_types: a bundled asset, a remote file, a live stream, or a playlist (m3u, pls)
 * or podcast (RSS) URL that is expanded into the tracks it lists.
 */
public enum TrackType {
    ASSET("asset"),
    REMOTE("remote"),
    LIVE_STREAM("stream"),
    PLAYLIST("playlist"),
    PODCAST("podcast");

    /** The string that names this type in the track type arrays. */
    public final String code;

    TrackType(String code) {
        this.code = code;
    }

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /** A playlist or podcast URL, replaced by the tracks it lists when the playlist is expanded. */
    public boolean isExpandable() {
        return this == PLAYLIST || this == PODCAST;
    }

    /**
     * The type named by a track type string. A string that names no type gives REMOTE for an
     * http(s) file and ASSET otherwise.
     */
    public static TrackType fromString(String code, String file) {
        for (TrackType type : values()) {
            if (type.code.equalsIgnoreCase(code != null ? code.trim() : "")) {
                return type;
            }
        }
        return AudioItem.isWebUri(file) ? REMOTE : ASSET;
    }
}
