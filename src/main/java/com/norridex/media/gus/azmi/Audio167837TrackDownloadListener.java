/*
 * Relays one item's metadata fetch back to its Audio167837: a download shows that item's track
 * info, and an HTTP or not-status error records the stream.
 */
package com.norridex.media.gus.azmi;

final class Audio167837TrackDownloadListener implements MetadataFetcher.DownloadListener {
	final Audio167837 owner;
	final AudioItem item;
	Audio167837TrackDownloadListener(Audio167837 audio, AudioItem audioItem) {
		owner=audio;
		item=audioItem;
	}
	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		owner.showTrackInfo(item,info);
	}
	@Override
	public final void onError(String stream,int code) {
		// Other error codes change nothing.
		switch(code) {
			case MetadataFetcher.ERROR_HTTP:
			case MetadataFetcher.ERROR_NOT_STATUS:
				owner.lastStreamWithoutStatus=stream;
				break;
		}
	}
}
