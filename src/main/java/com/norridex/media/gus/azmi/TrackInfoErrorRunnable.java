package com.norridex.media.gus.azmi;

import android.widget.Toast;

/*
  Tells the user of Audio167835 that the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {


    final Audio167835 audio;

    TrackInfoErrorRunnable(Audio167835 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast. No track fields change.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
