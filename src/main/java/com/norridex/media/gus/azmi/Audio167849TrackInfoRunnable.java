package com.norridex.media.gus.azmi;

/**
 * Fallback without fetched info. Only the title and description come from item; all other fields
 * are blank before TRACK_INFO_DIALOG opens.
 */
final class Audio167849TrackInfoRunnable implements Runnable {
    final Audio167849 audio;
    final AudioItem item;

	Audio167849TrackInfoRunnable(final Audio167849 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

		this.audio.removeDialog(Audio167849.GETTING_TRACK_INFO_DIALOG);

		this.audio.hideRefreshSpinner();
        this.audio.updateSeekBar();

        this.audio.trackTitle = this.item.title;

        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;

        this.audio.refreshPlaylistView();

        this.audio.trackInfoOpen = true;
        this.audio.showDialog(Audio167849.TRACK_INFO_DIALOG);

    }
}
