/*
 * Reads the tags of one remote track and hands them to a callback. doInBackground builds a
 * TrackInfo from the first URL it is given. onPostExecute passes that result to the callback, or
 * null when reading failed.
 */
package com.norridex.media.gus.azmi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL; the callback gets null when the file can't be
 * read.
 */
public class RemoteTrackInfoTask extends MetadataTask<String, TrackInfo> {
    private final InfoCallback callback;

    public RemoteTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read, so any extra URLs are ignored; an empty header map is passed
            // with it.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on both success and failure, and only after the TrackInfo has been built
                // from the retriever.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
