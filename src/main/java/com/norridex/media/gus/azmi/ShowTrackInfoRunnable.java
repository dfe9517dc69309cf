package com.norridex.media.gus.azmi;

/*
  Shows the track info dialog of Audio167835 using only the item's own
  title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {


    final Audio167835 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio167835 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoReadyCallback, this calls updateSeekBar before the fields are set,
        // and it keeps only title and description.
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        audio.updateSeekBar();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
