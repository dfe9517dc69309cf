/*
 * Turns a track lookup result into the owning Audio167843's track-info fields, closing the
 * getting-info dialog first and opening the track-info dialog last.
 */
package com.norridex.media.gus.azmi;

final class Audio167843TrackInfoCallback implements InfoCallback {
	final Audio167843 owner;
	final AudioItem item;
	Audio167843TrackInfoCallback(Audio167843 audio,AudioItem audioItem) {
		owner=audio;
		item=audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio167843.DIALOG_GETTING_INFO);
		owner.hideRefreshProgress();
		owner.trackInfoTitle=item.title;
		// Null info still opens the dialog, with blank artist, album and year.
		if(info!=null) {
			owner.trackInfoArtist=info.artist;
			owner.trackInfoAlbum=info.album;
			owner.trackInfoYear=info.year;
		}
		else {
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		}
		// Shoutcast text is blanked either way.
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.refreshList();
		// showingTrackInfo is set before updateSeekBar runs.
		owner.showingTrackInfo=true;
		owner.updateSeekBar();
		owner.showDialog(Audio167843.DIALOG_TRACK_INFO);
	}
}
