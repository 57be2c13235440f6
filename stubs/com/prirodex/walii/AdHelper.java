package com.prirodex.walii;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper: ads are not rebuilt here, so there is no ad SDK behind it. The
 * screens' ad layout stays empty.
 */
public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
