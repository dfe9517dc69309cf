package com.norridex.media.gus.azmi;

final class Audio167837TrackInfoCallback implements InfoCallback {
	final Audio167837 owner;
	final AudioItem item;
	Audio167837TrackInfoCallback(Audio167837 audio,AudioItem audioItem) {
		owner=audio;
		item=audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// A null info still opens the dialog, with blank artist, album and year but the item's own
		// title and description.
		owner.removeDialog(Audio167837.DIALOG_GET_TRACK_INFO);
		owner.hideRefreshProgress();
		owner.trackTitle=item.title;
		if(info!=null) {
			owner.trackArtist=info.artist;
			owner.trackAlbum=info.album;
			owner.trackYear=info.year;
		}
		else {
			owner.trackArtist="";
			owner.trackAlbum="";
			owner.trackYear="";
		}
		owner.trackShoutcast="";
		owner.trackDescription=item.description;
		owner.refreshList();
		// showingTrackInfo is set before refreshSeekBar runs.
		owner.showingTrackInfo=true;
		owner.refreshSeekBar();
		owner.showDialog(Audio167837.DIALOG_TRACK_INFO);
	}
}
