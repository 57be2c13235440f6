package com.prirodex.walii;

final class Audio609764$17 implements TrackInfoCallback {
   final Audio609764 activity;
   final AudioItem item;

   Audio609764$17(Audio609764 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo trackInfo) {
      // Fills the track info fields, then shows dialog 2.
      this.activity.removeDialog(3);
      Audio609764.access$5300(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // With null trackInfo, artist, album and year become empty, so values from an earlier item
      // are not shown.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio609764.access$5100(this.activity);
      // Set before showDialog so the dialog sees track info as showing.
      this.activity.showingTrackInfo = true;
      Audio609764.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
