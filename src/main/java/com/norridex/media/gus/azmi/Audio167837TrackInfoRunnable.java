package com.norridex.media.gus.azmi;

final class Audio167837TrackInfoRunnable implements Runnable {
	final Audio167837 owner; 
	final AudioItem item;
	Audio167837TrackInfoRunnable(Audio167837 audio,AudioItem audioItem) {
		owner=audio;
		item=audioItem;
	}
	@Override
	public final void run() {
		// Opens the dialog from the item alone: artist, album, year and shoutcast fields are always
		// blank.
		owner.removeDialog(Audio167837.DIALOG_GET_TRACK_INFO);
		owner.hideRefreshProgress();
		owner.refreshSeekBar();
		owner.trackTitle=item.title;
		owner.trackArtist="";
		owner.trackAlbum="";
		owner.trackYear="";
		owner.trackShoutcast="";
		owner.trackDescription=item.description;
		owner.refreshList();
		owner.showingTrackInfo=true;
		owner.showDialog(Audio167837.DIALOG_TRACK_INFO);
	}
}
