/*
 * Handles looked-up info for one track: closes DIALOG_GET_METADATA, hides the refresh progress,
 * fills the owner's track fields from the item and the info, refreshes the playlist view, and
 * opens DIALOG_SHOW_TRACK_INFO.
 */
package com.norridex.media.gus.azmi;

final class Audio167869TrackInfoCallback implements InfoCallback {
    final Audio167869 owner;
    final AudioItem item;

    Audio167869TrackInfoCallback(Audio167869 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio167869.DIALOG_GET_METADATA);

        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        // With a null info, artist, album and year become empty rather than keeping an earlier
        // track's values.
        if (info == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        else {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshPlaylistView();

        // Every field is set before showDialog is called, so the dialog reads this track's
        // values.
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(Audio167869.DIALOG_SHOW_TRACK_INFO);
    }
    }
