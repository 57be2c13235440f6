/*
 * A runnable that holds only the Audio609756 screen. It removes dialog 3 by its literal id and
 * shows unable_to_get_track_info as a long toast.
 */
package com.prirodex.walii;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched. It removes dialog 3 and shows a long toast.
 */
final class Audio609756_ShowInfoFailure implements Runnable {

	Audio609756 activity;

	Audio609756_ShowInfoFailure(Audio609756 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// inform user track info could not be fetched
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
