package com.norridex.media.gus.azmi;

import android.widget.Toast;

final class Audio167837TrackInfoErrorToast implements Runnable {
	final Audio167837 owner;
	Audio167837TrackInfoErrorToast(Audio167837 audio) {
		owner=audio;
	}
	@Override
	public final void run() {
		// Dismisses the progress dialog, then reports the failure in a long toast.
		owner.removeDialog(Audio167837.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();

	}
}
