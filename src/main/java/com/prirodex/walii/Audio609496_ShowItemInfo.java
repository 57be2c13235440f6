/*
 * A runnable that shows the Audio609496 info dialog for an item with no fetched data. It closes
 * the progress dialog and clears the lookup state through resetTrackInfo. It then writes the
 * item's title and description into the screen's shared fields, blanks the rest, and sets
 * showingTrackInfo before showDialog.
 */
package com.prirodex.walii;

/**
 * Shows dialog 2 with only the item's title and description; the other track fields are emptied.
 */
final class Audio609496_ShowItemInfo implements Runnable {

	Audio609496 activity;
	AudioItem item;

	Audio609496_ShowItemInfo(Audio609496 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio609496.DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackInfo();
		// Status is reflected here before the fields are filled and before showingTrackInfo is
		// set.
		activity.reflectStatus();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoFromURL();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio609496.DIALOG_TRACK_INFO);
	}
}
