package com.prirodex.walii;

/**
 * Shows the same track info dialog when no lookup result is used, filled only with the item's
 * title and description.
 */
final class Audio609764$18 implements Runnable {
   final Audio609764 activity;
   final AudioItem item;

   Audio609764$18(Audio609764 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio609764.access$5300(this.activity);
      Audio609764.access$5500(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // The remaining fields are blanked so values from an earlier item do not show.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio609764.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
