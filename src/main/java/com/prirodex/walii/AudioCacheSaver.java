/*
 * Saves the in-memory cache index of a given file name to private storage on a background worker
 * thread. It runs as a foreground service with a shared notification and checks a flag set by
 * onDestroy before writing. Every request ends in one local broadcast whose action suffix is
 * SAVED, CANCELLED or ERROR.
 */
package com.prirodex.walii;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that {@link AudioCacheService#getCache} holds for FILENAME into the app's
 * private file of that name. Started as a foreground service. Broadcasts SAVED, CANCELLED (when
 * the service is stopped meanwhile) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache index service shows while in the foreground.
     */
    static android.app.Notification foregroundNotification(Context context) {
        // Shared with AudioCacheUpdater, so both services show the same notification under the
        // "audio_cache" channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: must go to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.prirodex.walii.extra.FILENAME");
        // Null when the service holds no map for this name; the result then stays ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";

        // Checked before writing, so a stopped service never starts a new write of the file.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                // writeTo holds the map's lock for the whole write, so main-thread changes wait
                // until it finishes.
                map.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent outbound = new Intent("com.prirodex.walii.AudioCacheSaver.broadcast." + result);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.prirodex.walii.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(outbound);
    }
}
