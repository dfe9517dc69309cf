/*
 * Fallback when no info is fetched: closes DIALOG_GET_METADATA, hides the refresh progress, keeps
 * only the item's title and description, then opens DIALOG_SHOW_TRACK_INFO.
 */
package com.norridex.media.gus.azmi;

final class Audio167869TrackInfoRunnable implements Runnable {
    final Audio167869 owner;
    final AudioItem item;

    Audio167869TrackInfoRunnable(Audio167869 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void run() {
        owner.removeDialog(Audio167869.DIALOG_GET_METADATA);

        owner.hideRefreshProgress();
        owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        // The other fields are emptied so the dialog shows nothing from an earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshPlaylistView();

        owner.showingTrackInfo = true;
        owner.showDialog(Audio167869.DIALOG_SHOW_TRACK_INFO);
    }
    }
