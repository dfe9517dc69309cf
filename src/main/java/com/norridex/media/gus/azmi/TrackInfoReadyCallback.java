package com.norridex.media.gus.azmi;

/*
  Fills in and shows the track info dialog of Audio167835 once the track
  info is ready.
 */
final class TrackInfoReadyCallback implements InfoCallback {


    final Audio167835 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio167835 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched info.
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields must all be set before showDialog(2), because the dialog reads them.
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.updateSeekBar();
        audio.showDialog(2);
    }

}
