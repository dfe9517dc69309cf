/*
 * Runs when the track info can't be fetched: closes DIALOG_GET_METADATA, then shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.norridex.media.gus.azmi;

import android.widget.Toast;

final class Audio167869TrackInfoErrorToast implements Runnable {
    final Audio167869 owner;

    Audio167869TrackInfoErrorToast(Audio167869 owner) {
        this.owner = owner;
    }

    @Override
	public final void run() {
        owner.removeDialog(Audio167869.DIALOG_GET_METADATA);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
