package com.norridex.media.gus.azmi;

import android.widget.Toast;

/**
 * Closes GETTING_TRACK_INFO_DIALOG and shows a long toast saying the track info could not be
 * fetched.
 */
final class Audio167849TrackInfoErrorToast implements Runnable {
    final Audio167849 audio;

	Audio167849TrackInfoErrorToast(final Audio167849 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {

		this.audio.removeDialog(Audio167849.GETTING_TRACK_INFO_DIALOG);

        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();

    }
}
