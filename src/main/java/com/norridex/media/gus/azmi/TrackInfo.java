package com.norridex.media.gus.azmi;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track, as MediaMetadataRetriever reads them from its file: null where the file
 * has none.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
