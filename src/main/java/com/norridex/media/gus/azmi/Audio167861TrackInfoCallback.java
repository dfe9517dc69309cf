/*
 * Handles looked-up info for one track: closes dialog 3, stops the refresh animation, copies the
 * item's title and description and the info's artist, album and year into the owner's track
 * fields, refreshes the list, then opens dialog 2.
 */
package com.norridex.media.gus.azmi;

final class Audio167861TrackInfoCallback implements InfoCallback {
    final Audio167861 owner;
    final AudioItem item;

    Audio167861TrackInfoCallback(Audio167861 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so no values from an earlier track remain.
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

        owner.refreshList();

        // Every field is set before showDialog(2) is called, so the dialog reads this track's
        // values.
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(2);
    }
    }
