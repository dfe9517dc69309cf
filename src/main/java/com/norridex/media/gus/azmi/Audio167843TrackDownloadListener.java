package com.norridex.media.gus.azmi;

final class Audio167843TrackDownloadListener implements MetadataFetcher.DownloadListener {
	final Audio167843 owner;
	final AudioItem item;
	Audio167843TrackDownloadListener(Audio167843 audio,AudioItem audioItem) {
		owner=audio;
		item=audioItem;
	}
	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		owner.showTrackInfo(item,info);
		
	}
	@Override
	public final void onError(String html,int code) {
		switch(code) {
			case -1:
			case -3:
				owner.lastBadHtml=html;
				break;
		}
	}
}
