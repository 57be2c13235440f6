/*
 * Holds the cache's record of one source: its file, its download or playback state, its progress
 * and its saved position, with plain defaults for unknown keys.
 */
package com.prirodex.walii;

/**
 * What the cache knows of one source URI: whether its file is cached, the name of that file in
 * the cache directory, the item's state, the download progress and the play position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    /**
     * Empty rather than null when no file is cached.
     */
    public String cacheFile = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    public int position;

    /**
     * A fresh item that is not cached and has no file, for keys the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
