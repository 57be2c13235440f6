/*
 * A runnable that holds only the Audio609496 screen. Each run removes the
 * DIALOG_GETTING_TRACK_INFO dialog, then shows unable_to_get_track_info as a long toast.
 */
package com.prirodex.walii;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched. It removes dialog 3 and shows a long toast.
 */
final class Audio609496_ShowInfoFailure implements Runnable {

	Audio609496 activity;

	Audio609496_ShowInfoFailure(Audio609496 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio609496.DIALOG_GETTING_TRACK_INFO);
		// inform user track info could not be fetched
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
