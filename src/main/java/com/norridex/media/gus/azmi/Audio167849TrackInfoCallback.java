/*
 * Receives the fetched TrackInfo for one AudioItem and writes it into the Audio167849 track fields
 * before the info dialog opens. The title and description are always taken from the item, never
 * from the fetched data.
 */
package com.norridex.media.gus.azmi;

/**
 * Fills the track fields from item and the fetched info, then swaps GETTING_TRACK_INFO_DIALOG for
 * TRACK_INFO_DIALOG.
 */
final class Audio167849TrackInfoCallback implements InfoCallback {
    final Audio167849 audio;
    final AudioItem item;

	Audio167849TrackInfoCallback(final Audio167849 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

		this.audio.removeDialog(Audio167849.GETTING_TRACK_INFO_DIALOG);

		this.audio.hideRefreshSpinner();

        this.audio.trackTitle = this.item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }

        // trackShoutcast is cleared on both paths.
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;

        this.audio.refreshPlaylistView();

        this.audio.trackInfoOpen = true;

        this.audio.updateSeekBar();

        this.audio.showDialog(Audio167849.TRACK_INFO_DIALOG);

    }
}
