/*
 * Declares the cache operations that clients call by key: reading an item, its cached flag and its
 * file path; setting its status, downloaded flag and progress; and requesting a download,
 * cancellation, deletion or preload. StatusListener receives each state change.
 */
package com.prirodex.walii;

import android.app.PendingIntent;

/**
 * The file cache as its clients see it, implemented by {@link AudioCacheService}. Keys are the
 * URIs of the source files.
 */
public interface AudioCacheApi {

    /**
     * Told when the state of a cached item changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemDownloaded(String key, boolean downloaded);

    void setItemProgress(String key, int percent);

    boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String from);

    boolean deleteItem(String from);

    void preloadFile(String newFilename);

    void setCurrentFileRequest(String newFilename);
}
