/*
 * Opens dialog 2 for a track without fetched info: only the item's title and description are kept,
 * and the other track fields are set empty.
 */
package com.norridex.media.gus.azmi;

final class Audio167861TrackInfoRunnable implements Runnable {
    final Audio167861 owner;
    final AudioItem item;

    Audio167861TrackInfoRunnable(Audio167861 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);

        owner.stopRefreshAnimation();
        owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        // Blanking these keeps an earlier track's artist, album, year and stream info out of the
        // dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshList();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    }
