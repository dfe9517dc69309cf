package com.norridex.media.gus.azmi;

/**
 * Listener for one item's download; the finished result goes back to the owner together with the
 * item it was started for.
 */
final class Audio167869TrackDownloadListener implements MetadataFetcher.DownloadListener {
    final Audio167869 owner;
    final AudioItem item;

    Audio167869TrackDownloadListener(Audio167869 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onDownloaded(final ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
	public final void onError(String stream, int code) {
        // Any other response code leaves the stream already stored in owner.lastStreamWithoutStatus unchanged.
        switch (code) {
        default:
            break;
        // keep the page returned together with these response codes
        case MetadataFetcher.ERROR_NOT_STATUS:
        case MetadataFetcher.ERROR_HTTP:
            owner.lastStreamWithoutStatus = stream;
            break;
        }
    }
}
