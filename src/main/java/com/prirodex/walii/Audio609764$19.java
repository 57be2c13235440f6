package com.prirodex.walii;

import android.widget.Toast;

final class Audio609764$19 implements Runnable {
   final Audio609764 activity;

   Audio609764$19(Audio609764 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and tells the user by toast that track info could not be fetched.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
