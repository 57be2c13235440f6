package com.prirodex.walii;

/**
 * Download callbacks for one item of the activity.
 */
final class Audio609764$16 implements Downloader.DownloadListener {
   final Audio609764 activity;
   final AudioItem item;

   Audio609764$16(Audio609764 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onDownloaded(Download download) {
      Audio609764.access$3300(this.activity, this.item, download);
   }

   @Override
   public final void onStatusChanged(String response, int errorCode) {
      switch(errorCode) {
      // Codes -3 and -1 keep the response text in lastBadHtml; other codes are ignored.
      case -3:
      case -1:
         this.activity.lastBadHtml = response;
      default:
      }
   }
}
