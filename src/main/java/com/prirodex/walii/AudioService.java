package com.prirodex.walii;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist. (Skeleton: the playback-service issue fills it in.)
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
