/*
 * Runs when the track info can't be fetched: closes dialog 3 and shows a long toast saying so.
 */
package com.norridex.media.gus.azmi;

import android.widget.Toast;

final class Audio167861TrackInfoErrorToast implements Runnable {
    final Audio167861 owner;

    Audio167861TrackInfoErrorToast(Audio167861 owner) {
        this.owner = owner;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
