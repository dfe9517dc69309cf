package com.norridex.media.gus.azmi;

/*
  Receives the result of a track info download for Audio167835.
 */
final class TrackInfoDownloadListener implements MetadataFetcher.DownloadListener {


    final Audio167835 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio167835 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String stream, int code) {
        // Only ERROR_HTTP and ERROR_NOT_STATUS store the stream on audio.lastStreamWithoutStatus. Every other code is ignored.
        switch(code) {
            case MetadataFetcher.ERROR_HTTP:
            case MetadataFetcher.ERROR_NOT_STATUS: {
                audio.lastStreamWithoutStatus = stream;
                break;
            }
        }
    }

}
