package com.norridex.media.gus.azmi;

/**
 * Forwards a finished download for item to showTrackInfo.
 */
final class Audio167849TrackDownloadListener implements MetadataFetcher.DownloadListener {
    final Audio167849 audio;
    final AudioItem item;

	Audio167849TrackDownloadListener(final Audio167849 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo downloadResult) {
        this.audio.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(final String html, final int failCode) {
        // Only codes -3 and -1 keep the returned html in lastHtml; any other code is dropped.
        switch(failCode) {
            case -3:
            case -1:
                this.audio.lastHtml = html;
                return;
            default:
                return;
        }
    }
}
