/*
 * A Downloader listener bound to one item of the Audio609756 screen. A finished Download is passed
 * with the item to showTrackInfo, and the reporting URL can be stored in the screen's lastBadHtml.
 */
package com.prirodex.walii;

/**
 * Shows track info for one item when its download finishes.
 */
final class Audio609756_StreamInfoListener implements Downloader.DownloadListener {
	
	Audio609756 activity;
	AudioItem item;
	
	Audio609756_StreamInfoListener(Audio609756 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(Download result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onStatusChanged(String url, int status) {
		// Only statuses -3 and -1 record the URL in lastBadHtml.
		if (status == -3 || status == -1) {
			activity.lastBadHtml = url;
		}
	}	
}
