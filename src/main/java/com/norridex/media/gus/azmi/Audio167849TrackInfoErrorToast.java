package com.norridex.media.gus.azmi;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio167849TrackInfoErrorToast implements Runnable {
    final Audio167849 audio;

	Audio167849TrackInfoErrorToast(final Audio167849 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {

		this.audio.removeDialog(3);

        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();

    }
}
