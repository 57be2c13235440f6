/*
 * Always returns STREAM and ignores the context, so every screen gets the same player type
 * whatever the user has set.
 */
package com.prirodex.walii;

import android.content.Context;

/**
 * The user's player settings as the screens read them.
 */
public class PodcastPreferences {

    /**
     * Streaming is the only player there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
