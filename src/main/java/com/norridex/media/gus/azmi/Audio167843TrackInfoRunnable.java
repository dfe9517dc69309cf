/*
 * Opens Audio167843's track-info dialog from the item alone: title and description come from it,
 * and the other fields are blanked.
 */
package com.norridex.media.gus.azmi;

final class Audio167843TrackInfoRunnable implements Runnable {
	final Audio167843 owner;
	final AudioItem item;
	Audio167843TrackInfoRunnable(Audio167843 audio,AudioItem audioItem) {
		owner=audio;
		item=audioItem;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio167843.DIALOG_GETTING_INFO);
		owner.hideRefreshProgress();
		// The seek bar updates here before showingTrackInfo becomes true, the reverse of the
		// callback's order.
		owner.updateSeekBar();
		owner.trackInfoTitle=item.title;
		owner.trackInfoArtist="";
		owner.trackInfoAlbum="";
		owner.trackInfoYear="";
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.refreshList();
		owner.showingTrackInfo=true;
		owner.showDialog(Audio167843.DIALOG_TRACK_INFO);
	}
}
