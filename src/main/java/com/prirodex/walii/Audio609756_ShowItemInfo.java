/*
 * A runnable that shows the Audio609756 info dialog for an item with nothing fetched. After
 * closing dialog 3 and resetting the lookup state, it fills the shared fields from the item alone,
 * blanks the rest, and marks the info as showing before calling showDialog(2).
 */
package com.prirodex.walii;

/**
 * Shows dialog 2 with only the item's title and description; the other track fields are emptied.
 */
final class Audio609756_ShowItemInfo implements Runnable {

	Audio609756 activity;
	AudioItem item;

	Audio609756_ShowItemInfo(Audio609756 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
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
		activity.showDialog(2);
	}
}
