/*
 * A tag-lookup callback for one item of the Audio609496 screen. It closes the progress dialog,
 * clears the lookup state, and fills the shared fields from the item and the TrackInfo result
 * before opening the info dialog. Unlike the item-only runnable, it reflects the player status
 * after the fields are set, just before showDialog.
 */
package com.prirodex.walii;

/**
 * Replaces dialog 3 with dialog 2, filled from the item and the fetched track info.
 */
final class Audio609496_TagInfoCallback implements TrackInfoCallback {
	
	Audio609496 activity;
	AudioItem item;
	
	Audio609496_TagInfoCallback(Audio609496 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo result) {
		activity.removeDialog(Audio609496.DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		
		// The title and description always come from the item. A null result sets artist, album
		// and year to empty strings.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Tag lookups carry no stream figures, so that section stays blank.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoFromURL();
		activity.showingTrackInfo = true;
		activity.reflectStatus();
		activity.showDialog(Audio609496.DIALOG_TRACK_INFO);
	}
}
