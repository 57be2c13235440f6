/*
 * Global switches for caching and automatic downloads, both on unless code in this package changes
 * them.
 */
package com.prirodex.walii;

/**
 * Whether files may be cached, and whether queued items are downloaded without being asked.
 */
public class CacheSettings {

    static boolean enabled = true;
    static boolean autoDownloadEnabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
