/*
 * Records one completed download in the saved cache index, on a foreground service's worker
 * thread. It prefers the map held in memory and falls back to the file, or to a new empty map when
 * no file exists. It then sets the item's file, flag and state, rewrites the whole file and
 * broadcasts the outcome with the request's own extras.
 */
package com.prirodex.walii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map of the app's private file
 * AUDIO_CACHE_FILENAME (the map held by {@link AudioCacheService#getCache}, else the file's), then
 * writes that file. Started as a foreground service. Broadcasts SAVED, CANCELLED (when the service
 * is stopped meanwhile) or ERROR, each with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: must go to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions are dropped silently, with no broadcast.
        if ((intent == null) || !"com.prirodex.walii.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("com.prirodex.walii.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prirodex.walii.extra.KEY");
        String path = intent.getStringExtra("com.prirodex.walii.extra.PATH");
        String result;

        try {
            // Using the held map keeps changes the main thread made since the last save; reading
            // the file instead would lose them when it is rewritten.
            AudioCacheMap map = AudioCacheService.getCache(filename);

            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // With no saved file yet, the file written below will hold only this key.
                    map = new AudioCacheMap(null);
                }
            }

            // Checked before any change, so a stopped service leaves both the map and the file
            // untouched.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // The status is set last, so a status listener already sees the file name and the
                // cached flag. Only a held map can have a listener, because maps read here have
                // none.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                // The whole map is rewritten, not just this item.
                map.writeTo(this, filename);

                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent outbound = new Intent("com.prirodex.walii.AudioCacheUpdater.broadcast." + result);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the receiver can act on KEY, AUTOPLAY and
        // AUTOPLAY_INTENT without keeping its own state.
        outbound.putExtras(intent);
        localBroadcastManager.sendBroadcast(outbound);
    }
}
