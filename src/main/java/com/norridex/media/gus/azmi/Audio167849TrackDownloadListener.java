/*
 * Relays a MetadataFetcher download outcome for one AudioItem back to the Audio167849 instance it
 * was built with. A success goes to showTrackInfo together with that item, while an error only
 * records the stream.
 */
package com.norridex.media.gus.azmi;

final class Audio167849TrackDownloadListener implements MetadataFetcher.DownloadListener {
    final Audio167849 audio;
    final AudioItem item;

	Audio167849TrackDownloadListener(final Audio167849 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo downloadResult) {
        // The item given at construction is passed along, so the info is shown for the track that
        // asked for it.
        this.audio.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(final String stream, final int failCode) {
        // Only ERROR_NOT_STATUS and ERROR_HTTP keep the stream in lastStreamWithoutStatus; any other code is
        // dropped.
        switch(failCode) {
            case MetadataFetcher.ERROR_NOT_STATUS:
            case MetadataFetcher.ERROR_HTTP:
                this.audio.lastStreamWithoutStatus = stream;
                return;
            default:
                return;
        }
    }
}
