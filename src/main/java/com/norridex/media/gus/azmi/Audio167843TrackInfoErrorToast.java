/*
 * Reports a failed track lookup on Audio167843: removes the getting-info dialog, then shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.norridex.media.gus.azmi;

import android.widget.Toast;

final class Audio167843TrackInfoErrorToast implements Runnable {
	final Audio167843 owner;
	Audio167843TrackInfoErrorToast(Audio167843 audio) {
		owner=audio;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio167843.DIALOG_GETTING_INFO);
        Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();

	}
}
