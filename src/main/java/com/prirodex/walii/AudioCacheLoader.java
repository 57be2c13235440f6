/*
 * Loads a saved cache index on a background worker thread and hands it to AudioCacheService. When
 * the service is destroyed, onDestroy sets a flag that the worker checks after reading, so a late
 * result is reported as CANCELLED and not published. Every request ends in exactly one local
 * broadcast, whose action suffix names the outcome.
 */
package com.prirodex.walii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app's private file FILENAME and publishes it with
 * {@link AudioCacheService#putCache}. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (when the
 * service is stopped meanwhile) or ERROR, each with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read on the IntentService worker thread, so it
     * is volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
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
        String result;

        try {
            // A missing file throws FileNotFoundException; a truncated file gives IOException; an
            // unknown state name gives IllegalArgumentException from valueOf. Each maps to its own
            // result below.
            AudioCacheMap map = AudioCacheMap.readFrom(this, filename);

            // Checked after the read, so a map finished after the service was stopped is dropped
            // rather than put into the service.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent outbound = new Intent("com.prirodex.walii.AudioCacheLoader.broadcast." + result);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.prirodex.walii.extra.FILENAME", filename);
        // Passed through unchanged, defaulting to false, so the receiver knows what to do with the
        // loaded map.
        outbound.putExtra("com.prirodex.walii.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.prirodex.walii.extra.MERGE_AND_DELETE", false));
        localBroadcastManager.sendBroadcast(outbound);
    }
}
