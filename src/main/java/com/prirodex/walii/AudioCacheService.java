package com.prirodex.walii;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages file-cache. Use {@link AudioCacheApi} abstractly with the {@link LocalBinder}.
 * If started, stays alive as long as at least one file is queued or in progress.
 */
public class AudioCacheService extends Service
implements AudioCacheApi {
    /** Unique name of this notification channel. */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Map of the most recently used cache maps, keyed by file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores a cache map in a static map, usually before starting it's saving.
     * Enables the affected service instance to be destroyed at any time,
     * while the map is kept in {@link #cacheMaps}.
     * @param filename the file name of the cached file
     * @param map the cache map to be put into the static cache, or null to remove it
     */
    public static void putCache(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry, because ConcurrentHashMap
        // accepts no null values. The map is static, so entries outlive any one service instance.
        if ((filename != null) && (filename.length() > 0)) {
            // Create databases map if it doesn't exist yet
            if (cacheMaps == null) {
                // Created lazily on the first valid put; until then getCache returns null.
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                // Put new map into data structure
                if (map != null) {
                    // A second put for the same name replaces the earlier map.
                    cacheMaps.put(filename, map);
                }
                // Map is null: remove it from cache
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Gets a cache map from the static map.
     * @param filename name identifying the file whose cache map is queried
     * @return the requested cache map, or null if there was no such map
     */
    public static AudioCacheMap getCache(String filename) {
        // Filename validation
        if ((filename != null) && (filename.length() > 0)) {
            // Before the first put there is no map at all, which reads the same as a missing
            // entry.
            if (cacheMaps != null) {
                // Return the wanted map or null
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    // Listeners --------------------------------------------------

    /**
     * Called from {@link AudioCacheMap} when a file has been deleted.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        // A failure is reported with the path in the message and the key in the FILE extra, so
        // listeners can match it to an item.
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            // Deleted
            if (success) {
                broadcastDeleted(key, path);
            }
            // Failed to delete
            else {
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                broadcastError(key, message);
            }
        }
    };

    /**
     * Refers to the currently used cache map. Used internally.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Receives broadcasts of the {@link FileDownloader} service.
     * Used internally.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Every instance hears every FileDownloader broadcast, so each action first checks whether
         * the download concerns this service's map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.prirodex.walii.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the cache file that was current when the download was
            // queued; startDownload and cancelDownload put it there. A broadcast for another cache
            // file is still handled when the URI is in the current map.
            boolean isCurrentFile = (cacheFilename != null) && cacheFilename.equals(currentFilename);

            // Started downloading a file
            if ("com.prirodex.walii.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirodex.walii.extra.FROM_URI");

                // Broadcasts without a URI, or for a URI this map neither queued nor holds, are
                // ignored. A DOWNLOADING event also registers the URI as pending, so isPending
                // stays true until a terminal event removes it.
                if ((fromUri != null) && !fromUri.isEmpty()
                        && (isCurrentFile || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.prirodex.walii.extra.TO_PATH");

                    // Update cache map and status
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // Make sure it will be marked as a pending download
                    addPendingDownload(fromUri);

                    // Broadcast that a file is being downloaded
                    broadcastFileDownloading(fromUri, path);
                }
            }

            // Downloaded a file
            if ("com.prirodex.walii.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirodex.walii.extra.FROM_URI");

                if ((fromUri != null) && !fromUri.isEmpty()) {
                    // queuedMyself only guards the status update and the counting. The hand-off to
                    // AudioCacheUpdater below runs for any other cache file, whether or not the
                    // URI is in this map.
                    boolean queuedMyself = (isCurrentFile || cacheMap.contains(fromUri)); // Queued this uri for Download

                    if (queuedMyself) {
                        String path = intent.getStringExtra("com.prirodex.walii.extra.TO_PATH");

                        // Update cache map and status
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.prirodex.walii.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirodex.walii.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    // The play request is fired before the map is saved. A
                                    // cancelled PendingIntent is dropped silently.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }

                        // Read this before the key is removed from pendingDownloads below.
                        // Afterwards isPending would return false and the counter would never
                        // drop.
                        boolean wasPending = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            // If there are no pending downloads, we can set the pending downloads set to null
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null, and both addPendingDownload
                                // and isPending accept null.
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that a file has been downloaded
                        broadcastDownloaded(fromUri, path);

                        if (wasPending) {
                            // Each terminal event of a pending or current-file download lowers the
                            // count once.
                            activeDownloads--;

                            // Clamped at 0, so an event without a matching startDownload cannot
                            // leave the count negative. When the count reaches 0, the map is saved
                            // if changed and stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // If no further downloads active and no further downloads queued,
                                // make sure to save an up-to-date state of data.
                                saveIfChanged();

                                // Remove the notification
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache map file,
                    // so save this item's data into that file.
                    if (!isCurrentFile) {
                        // The item belongs to another cache file, which may not be loaded.
                        // AudioCacheUpdater writes it into that file instead.
                        String path = intent.getStringExtra("com.prirodex.walii.extra.TO_PATH");

                        if ((cacheFilename != null) && !cacheFilename.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (path != null) && !path.isEmpty()) {
                            // Call another service to save file data into that cache database
                            Intent saveIntent = new Intent("com.prirodex.walii.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All downloader extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The three explicit extras below override any
                                // extras of the same name.
                                saveIntent.putExtras(intent.getExtras());
                            }

                            saveIntent.putExtra("com.prirodex.walii.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            saveIntent.putExtra("com.prirodex.walii.extra.KEY", fromUri);
                            saveIntent.putExtra("com.prirodex.walii.extra.PATH", path);

                            // Started as a foreground service. On Android 8.0 and later, such a
                            // service must call startForeground soon after starting or the system
                            // stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
            }

            // File download progress
            else if ("com.prirodex.walii.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirodex.walii.extra.FROM_URI");

                if ((fromUri != null) && !fromUri.isEmpty()
                        && (isCurrentFile || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.prirodex.walii.extra.PROGRESS_BYTES", 0L);
                    // The casts keep only the low 32 bits, so sizes up to Integer.MAX_VALUE bytes
                    // (about 2 GiB) show correctly. With length 0 the call becomes setProgress(0,
                    // 0, false), which hides the bar instead of showing an empty one.
                    long length = intent.getLongExtra("com.prirodex.walii.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.prirodex.walii.extra.TO_PATH");
                    String filename;

                    if (path != null) {
                        // Only the last path segment is shown; for example, "/data/cache/a.mp3"
                        // gives "a.mp3".
                        filename = AudioCacheService.baseName(path);
                    } else {
                        filename = "";
                    }

                    // Refresh notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) length, (int) progress, false)
                            .build();
                    // This uses the same id as startForeground, so it replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Download was cancelled
            else if ("com.prirodex.walii.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirodex.walii.extra.FROM_URI");

                // A download queued under an earlier cache file is still pending here, and is
                // released below without touching the current map.
                if ((fromUri != null) && !fromUri.isEmpty()
                        && (isCurrentFile || cacheMap.contains(fromUri) || isPending(fromUri))) {
                    // Update cache map
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // If the file download was started from this service, release it.
                    if (isCurrentFile || isPending(fromUri)) {
                        // Only downloads queued under the current file or registered as pending
                        // release the counter. Others just get their status updated.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            // If there are no pending downloads, we can set the pending downloads set to null
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the counter only if it was started from this instance of the service.
                        activeDownloads--;

                        // Same clamp and cleanup as in the DOWNLOADED branch: the last finished
                        // download triggers a save and drops the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // If no further downloads active and no further downloads queued,
                            // make sure to save an up-to-date state of data.
                            saveIfChanged();

                            // Remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }

            // Error during download operation
            else if ("com.prirodex.walii.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirodex.walii.extra.FROM_URI");

                // A download queued under an earlier cache file is still pending here, and is
                // released below without touching the current map.
                if ((fromUri != null) && !fromUri.isEmpty()
                        && (isCurrentFile || cacheMap.contains(fromUri) || isPending(fromUri))) {
                    // Update cache map
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    }

                    String errorMessage = intent.getStringExtra("com.prirodex.walii.extra.ERROR_MESSAGE");

                    // An empty message counts as absent. The generic error carries an empty FILE
                    // extra.
                    if ((errorMessage != null) && errorMessage.length() > 0) {
                        // Broadcast that there was an error file download operation.
                        broadcastError(errorMessage);
                    } else {
                        broadcastGenericError();
                    }

                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            // If there are no pending downloads, we can set the pending downloads set to null
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the counter only if it was started from this instance of the service.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // If no further downloads active and no further downloads queued,
                            // make sure to save an up-to-date state of data.
                            saveIfChanged();

                            // Remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts of the {@link AudioCacheUpdater} service.
     * Used internally.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * AudioCacheUpdater reports here after writing a download into another cache file. The key
         * is the source URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Saved a downloaded file's data into another cache map file
            if ("com.prirodex.walii.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.prirodex.walii.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.prirodex.walii.extra.PATH");

                    // If the file was downloaded and it was meant to be auto played, play it.
                    boolean autoplay = intent.getBooleanExtra("com.prirodex.walii.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirodex.walii.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }

                    // Only a pending key releases the counter, but either way the download is
                    // broadcast as complete.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            // If there are no pending downloads, we can set the pending downloads set to null
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that a file download is complete
                        broadcastDownloaded(key, path);

                        // Decrement the counter only if it was started from this instance of the service.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // If no further downloads active and no further downloads queued,
                            // make sure to save an up-to-date state of data.
                            saveIfChanged();

                            // Remove the notification
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Saving downloaded data into cache map has been cancelled
            else if ("com.prirodex.walii.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prirodex.walii.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // Only pending keys change the counter. A cancel for any other key is ignored
                    // without a broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            // If there are no pending downloads, we can set the pending downloads set to null
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the counter only if it was started from this instance of the service.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // If no further downloads active and no further downloads queued,
                            // make sure to save an up-to-date state of data.
                            saveIfChanged();

                            // Remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }

            // Error saving downloaded data into cache map
            else if ("com.prirodex.walii.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prirodex.walii.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // As with cancellation, only pending keys count, and no error is broadcast
                    // here.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            // If there are no pending downloads, we can set the pending downloads set to null
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the counter only if it was started from this instance of the service.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // If no further downloads active and no further downloads queued,
                            // make sure to save an up-to-date state of data.
                            saveIfChanged();

                            // Remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts of the {@link AudioCacheLoader} service.
     * Used internally.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Two kinds of loads report here: the main load started by loadFile, and preloads from
         * preloadFile that carry MERGE_AND_DELETE.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded data from a backup file into cache map
            if ("com.prirodex.walii.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prirodex.walii.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prirodex.walii.extra.MERGE_AND_DELETE", false);

                    // If the load was initiated to merge the loaded cache map with the current one,
                    // do it and then delete the loaded map's file.
                    if (mergeAndDelete) {
                        // On failure nothing is broadcast and the loaded file is kept.
                        boolean merged = mergeAndDelete(filename);

                        // Marking a change makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it.
                        if (merged) {
                            // Make sure the state will be saved
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast that a cache map has been loaded
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the current file has changed is ignored, and
                        // loadingFile is not cleared in that case.
                        if (filename.equals(currentFilename)) {
                            // mergeCurrent is true here. If the map now registered for the file is
                            // a different object than cacheMap, the items in cacheMap are merged
                            // into it before it becomes current.
                            setCurrentFile(filename, true);

                            // The loaded file no longer needs to be loaded later
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }

                            // Make sure the state will be saved
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast that a cache map has been loaded
                            broadcastLoaded(filename);

                            // Null out loading filename
                            loadingFile = "";
                        }
                    }
                }
            }

            // Loading data from a backup file into cache map was cancelled
            else if ("com.prirodex.walii.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prirodex.walii.extra.FILENAME");

                // Only the load named in loadingFile is reported; stale cancels are dropped.
                if ((filename != null) && filename.equals(loadingFile)) {
                    // Broadcast that loading the cache map was cancelled
                    broadcastCancelled(filename);

                    // Null out loading filename
                    loadingFile = "";
               }
            }

            // The backup file to load was not found
            else if ("com.prirodex.walii.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.prirodex.walii.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prirodex.walii.extra.MERGE_AND_DELETE", false);

                // A missing preload file is recorded in preferences, so preloadFile skips it from
                // now on.
                if (mergeAndDelete) {
                    // No further attempts to load these
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFile)) {
                    // Broadcast that an error occured during loading the cache map
                    broadcastGenericError();

                    // Null out loading filename
                    loadingFile = "";
                }
            }

            // Error loading data from a backup file into cache map
            else if ("com.prirodex.walii.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prirodex.walii.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prirodex.walii.extra.MERGE_AND_DELETE", false);

                // Failed preloads are neither broadcast nor marked as not found, so a later
                // preloadFile tries them again.
                if (!mergeAndDelete && (filename != null) && filename.equals(loadingFile)) {
                    // Broadcast that an error occured during loading the cache map
                    broadcastGenericError();

                    // Null out loading filename
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives broadcasts of the {@link AudioCacheSaver} service.
     * Used internally.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only the save named in savingFile is acted on. The result of a superseded save is
         * dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Saved data into the backup cache map of the filename
            if ("com.prirodex.walii.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prirodex.walii.extra.FILENAME");

                // lastSaveTime is when the save began, so changes made while it ran stay unsaved.
                if ((filename != null) && filename.equals(savingFile)) {
                    // Save complete
                    lastSaveTime = saveStartTime;

                    // Broadcast that the cache map has been saved
                    broadcastSaved(filename);

                    // Null out saving filename
                    savingFile = "";

                    // Load next filename if there is one waiting
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        // A load deferred until this save has finished starts now. The reset below
                        // also covers the case where loadFile skipped the call because that load
                        // was already running.
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            // Saving data into the backup cache map of the filename was cancelled
            else if ("com.prirodex.walii.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prirodex.walii.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFile)) {
                    // Broadcast that saving the cache map was cancelled
                    broadcastCancelled(filename);

                    // Null out saving filename
                    savingFile = "";

                    // Load next filename if there is one waiting
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            // Error saving data into the backup cache map of the filename
            else if ("com.prirodex.walii.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prirodex.walii.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFile)) {
                    // Broadcast that an error occured during saving the cache map
                    broadcastGenericError();

                    // Null out saving filename
                    savingFile = "";

                    // Load next filename if there is one waiting
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    // Internal stuff --------------------------------------------------

    /**
     * Executed when the CacheItem status changes. Used internally.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        // Every status change counts as an unsaved change, so the next saveIfChanged writes the
        // map.
        @Override
        public final void onStatusChanged(String from, CacheItem.CacheState status) {
            // Make sure state will be saved
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change
            broadcastAudioCacheStatusChanged(from, status);

            // The external listener is called after the broadcast and may be null.
            if (listener != null) {
                listener.onStatusChanged(from, status);
            }
        }
    };

    /**
     * Listener notified of item status changes. Used internally.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Notification for foreground service. Used internally.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keeps count of downloads started by this service instance.
     * Used internally.
     */
    private int activeDownloads;

    /**
     * Currently active set of pending downloads. Used internally.
     */
    private Set<String> pendingDownloads;

    /**
     * Filename of the currently active cache map. Used internally.
     */
    private String currentFilename = "";

    /**
     * Filename waiting to be loaded after the current save completes.
     */
    private String nextFilename = "";

    /**
     * Filename of the cache map being saved.
     */
    private String savingFile;

    /**
     * Filename of the cache map being loaded.
     */
    private String loadingFile;

    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cached notificationManager system service.
     */
    private NotificationManager notificationManager;

    /**
     * Time of the last change of the current cache map.
     */
    private long lastChangeTime;

    /**
     * Time when the current cache map was last saved.
     */
    private long lastSaveTime;

    /**
     * Time when the running save began.
     */
    private long saveStartTime;

    // Helper functions -----------------------------------------------

    /**
     * Adds a file to pending downloads. Used internally.
     * @param key the key (URI) of the file to add to pending downloads.
     */
    private void addPendingDownload(String key) {
        // The set is created lazily and set back to null when emptied, so null means no pending
        // downloads.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Used to check if a key is among the pending downloads.
     * @param key the key to check
     * @return true if the key is pending
     */
    final boolean isPending(String key) {
        // A null key or a null set both give false.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Used to check if we should save changes, and save them if any.
     */
    private void saveIfChanged() {
        // Both timestamps start at 0, so nothing is saved until the first change.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Marks in preferences that there was no backup file for the filename.
     * @param context context used to access preferences
     * @param filename name of the file for which there was no backup data
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // These preferences, with keys "notfound_<filename>", are read back by preloadFile.
            // apply() writes asynchronously.
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a process to save a cache map into a file.
     * @param filename filename of the file
     * @param cacheMap cache map to be saved
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        // A null or empty filename, or a null map, does nothing.
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
            // A save of the same file that is still running is not started twice. A save of a
            // different file replaces savingFile, and the earlier save's result is then ignored by
            // the saver receiver.
            if (!filename.equals(savingFile)) {
                // Service for saving the cache map
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                // Put the cache map aside in the cacheMaps map, where the saver finds it
                AudioCacheService.putCache(filename, cacheMap);

                // Start a process to save the cache database on another thread
                saverIntent.putExtra("com.prirodex.walii.extra.FILENAME", filename);
                // savingFile is set before the service starts, so a repeated call is filtered even
                // before the saver reports.
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Used to check if we have any unsaved changes.
     * @return true if there are unsaved changes
     */
    private boolean hasUnsavedChanges() {
        // Both values are System.currentTimeMillis readings; equal values mean no unsaved change.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Merges the current cache map into the loaded cache map of the filename,
     * makes it the current one and deletes the file of the filename.
     * @param filename filename in which a cache map was just loaded
     * @return true if successful, false otherwise
     */
    private boolean mergeAndDelete(String filename) {
        // Refused for the current file, so the current file's backup is never deleted here.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
            // Succeeds only if the loaded map is present in cacheMaps under the loaded filename.
            AudioCacheMap map = getCache(filename);

            if (map != null) {
                if (map != null) {
                    // Make sure we receive notifications
                    map.deleteListener = mapListener;
                    map.statusListener = statusListener;

                    // Merge only if that's not the same map
                    if ((map != cacheMap) && (cacheMap != null)) {
                        // The current items are merged into the loaded map, and the loaded map
                        // then replaces cacheMap and is stored under currentFilename.
                        map.mergeFrom(cacheMap);
                    }

                    // The merged map becomes the current one
                    cacheMap = map;

                    // Keep it in the static map under the current filename
                    AudioCacheService.putCache(currentFilename, cacheMap);
                }

                // The loaded file is no longer needed, delete it.
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                String path = file.getAbsolutePath();

                // Call a deleter to delete it on another thread
                if (file.exists()) {
                    // Runs asynchronously. The method returns true before the deletion finishes,
                    // and also when no file existed.
                    FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            // Result is ignored
                        }
                    };
                    FileDeleter fileDeleter = new FileDeleter(callback);
                    fileDeleter.execute(path);
                }

                // Store in preferences that there is no such file
                markNotFound(this, filename);

                // Erase it from cached cacheMaps
                AudioCacheService.putCache(filename, null);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns the foreground notification builder for Notification Manager.
     * @return the notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // One builder is kept for the service's lifetime, so startForeground and the progress
            // updates share title, icon and channel. Content text set on it persists until
            // overwritten, which is why startDownload resets it to "". setOnlyAlertOnce keeps each
            // progress update from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns the last segment of a path.
     * @param path path of the file
     * @return the part after the last slash or backslash, or "" for null
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }

        // '/' takes precedence over '\\': "a\\b/c.mp3" gives "c.mp3", and "C:\\x\\y.mp3" gives
        // "y.mp3". A name with neither separator is returned whole, and a trailing separator gives
        // "".
        int slashPos = path.lastIndexOf('/');

        if (slashPos < 0) {
            slashPos = path.lastIndexOf('\\');
        }

        return ((slashPos >= 0) ? path.substring(slashPos + 1) : path);
    }

    // Saves the current cache map into the file
    private void saveFile(String filename) {
        // Always saves the current map, whatever file name is passed.
        startSaving(filename, cacheMap);
    }

    /**
     * Broadcasts an error, passing the text in the file extra.
     * @param errorMessage text to broadcast
     */
    final void broadcastError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.walii.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.walii.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error related to a file.
     * @param file the file the error relates to
     * @param errorMessage error message to broadcast
     */
    final void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.walii.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.walii.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prirodex.walii.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error without details.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.walii.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.walii.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads the cache map of filename from the backup data.
     * @param filename name of the file whose cache map should be loaded
     */
    final void loadFile(String filename) {
        // Null or empty names are ignored. A load of the same file that is still running is not
        // started twice; a load of a different file replaces loadingFile, and the earlier result
        // is then ignored.
        if ((filename != null) && (filename.length() > 0)) {
            // Skip if the file is being loaded already
            if (!filename.equals(loadingFile)) {
                // Start load operation
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.prirodex.walii.extra.FILENAME", filename);
                // Set before startService, so a repeat call during the load is filtered.
                loadingFile = filename;

                // A plain start, unlike the foreground start used for the saver.
                startService(intent);

                // The file no longer needs to be loaded later
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Broadcasts that a cache map has been loaded.
     * @param filename name of the filename from which the map was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.walii.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.walii.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache map has been saved.
     * @param filename name of the file into which the map was saved
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.walii.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.walii.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the status of an item changed.
     * @param from key of the item
     * @param status new status of the item
     */
    final void broadcastAudioCacheStatusChanged(String from, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.walii.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.walii.extra.STATUS", status.name());
        intent.putExtra("com.prirodex.walii.extra.FILE", from);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Retrieve file cache state of an URI.
     * @param key the URI of the file to query cache information for
     * @return a Cache Info object containing cached data of the file
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem result;

        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            // After onDestroy cacheMap is null, and queries return empty results instead of
            // failing.
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * Returns whether the current cache map has an entry for the key.
     * @param key locator to check (file URI)
     * @return true if there is an entry, false otherwise
     */
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Returns whether the file of the key is cached.
     * @param key locator to check (file URI)
     * @return true if cached, false otherwise
     */
    @Override
    public final boolean isCached(String key) {
        boolean result;

        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns the locally stored path of a file key.
     * @param key locator to check (file URI)
     * @return the local path, "" if there is no cache map
     */
    @Override
    public final String getFilePath(String key) {
        String result;

        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Sets an item's status.
     * @param key     locator to set (file URI)
     * @param status the new audio cache status to set
     */
    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sets whether an item is downloaded.
     * @param key     locator to set (file URI)
     * @param downloaded true for downloaded
     */
    @Override
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Sets an item's download progress.
     * @param key locator to set (file URI)
     * @param percent download percent
     */
    @Override
    public final void setItemProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    /**
     * Starts downloading an item to the file cache if it's not queued yet.
     * @param from    URI of the source object
     * @param overwrite if true, download even if the file is already cached
     * @param autoplay if true, intent will be sent to start playing the file
     * @param autoplayIntent intent to be sent for playing it
     * @return true for success, false for failure
     */
    @Override
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If we are already downloading this item...
        if (isPending(from)) {
            // A repeat request for a pending URI returns true without counting again or
            // re-entering the foreground.
            return true;
        }

        // A null or empty URI, no map, or caching disabled all lead to false.
        if ((cacheMap != null) && (from != null) && (from.length() > 0)) {
            // overwrite forces a new download even when the map says the file is cached.
            boolean alreadyFinished = ((overwrite == false) && cacheMap.isCached(from));

            // Verify whether the item is already on the device
            if (alreadyFinished) {
                String cachedPath = cacheMap.getPath(from);
                File file = new File(cachedPath);

                // Being marked as cached is not enough. If the file is gone, it is downloaded
                // again.
                if (file.exists()) {
                    cacheMap.setStatus(from, CacheItem.CacheState.READY);

                    // Broadcast that file does not need downloading, as it's already in path
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.prirodex.walii.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.prirodex.walii.extra.FROM_URI", from);
                    cachedIntent.putExtra("com.prirodex.walii.extra.TO_PATH", cachedPath);
                    localBroadcastManager.sendBroadcast(cachedIntent);

                    return true;
                }
            }

            // This setting gates only new downloads; an existing cached file is still reported
            // above.
            if (CacheSettings.isEnabled()) {
                // Prepare notification
                Notification notification = getNotificationBuilder().setContentText("").build();

                // Register that we started a file download
                activeDownloads++;

                // Turn this into a foreground service and show the notification.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(from, CacheItem.CacheState.QUEUED);

                // Make sure download directory exists
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The path must be stored before the intent reads it back through getPath.
                String filename = cacheMap.getFilename(from);
                cacheMap.setPath(from, filename);

                // Start downloading on another thread
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.prirodex.walii.extra.FROM_URI", from);
                downloadIntent.putExtra("com.prirodex.walii.extra.TO_PATH", cacheMap.getPath(from));
                downloadIntent.putExtra("com.prirodex.walii.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.prirodex.walii.extra.AUTOPLAY", autoplay);
                // Lets the downloader's broadcasts be matched to this cache file even after the
                // current file changes; see isCurrentFile.
                downloadIntent.putExtra("com.prirodex.walii.extra.AUDIO_CACHE_FILENAME", currentFilename);

                // Sending a timestamp along with all download calls
                downloadIntent.putExtra("com.prirodex.walii.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.prirodex.walii.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("com.prirodex.walii.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.prirodex.walii.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // addPendingDownload below runs before any downloader broadcast is handled,
                // because LocalBroadcastManager delivers on the main thread after this method has
                // returned.
                startService(downloadIntent);

                // Register pending list.
                addPendingDownload(from);

                return true;
            }
        }

        return false;
    }

    /**
     * Starts downloading an item without overwriting and autoplay.
     * @param from URI of the source object
     * @return true for success, false for failure
     */
    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Returns the full path of a file name in the cache directory.
     * @param fileName name of a cached file, as in {@link CacheItem#cacheFile}
     * @return the path of the file
     */
    public final String getCachedFilePath(String fileName) {
        return new File(AudioCacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * Stores an item's play position.
     * @param key locator to set (file URI)
     * @param position play position
     */
    public final void setPlayPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Cancels a file download operation.
     * @param from    URI of the source object
     */
    @Override
    public final void cancelDownload(String from) {
        // Only QUEUED or DOWNLOADING items can be cancelled; any other state is ignored.
        if ((cacheMap != null) && (from != null) && (from.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getStatus(from);

            // Only queued or running downloads can be cancelled
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.prirodex.walii.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.prirodex.walii.extra.FROM_URI", from);
                // Sending a timestamp along with all download calls
                intent.putExtra("com.prirodex.walii.extra.TIMESTAMP", System.currentTimeMillis());

                // For broadcast to reach proper AudioCache instance
                intent.putExtra("com.prirodex.walii.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Deletes an item and it's data.
     * @param from    URI of the file
     * @return true if going for deleting, false if not because bad params
     */
    @Override
    public final boolean deleteItem(String from) {
        boolean result = false;

        // Only cached items are deleted, and only while caching is enabled; otherwise the result
        // is false.
        if ((cacheMap != null) && (from != null) && (from.length() > 0) && CacheSettings.isEnabled() && cacheMap.isCached(from)) {
            final String key = from;
            final String path = cacheMap.getPath(key);
            // The callback may come after onDestroy has dropped cacheMap, so it keeps this map.
            final AudioCacheMap map = cacheMap;

            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);

                // An existing file is deleted asynchronously. The item's state changes only in the
                // callback, and only on success.
                if (file.exists()) {
                    // Call a deleter to delete it on another thread
                    FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.CacheState.READY);

                                // Broadcast that the file has been removed from storage
                                broadcastDeleted(key, path);
                            } else {
                                // Broadcast that there was an error removing the file from storage
                                String errMessage = getString(R.string.unable_to_delete_file, path);
                                broadcastError(key, errMessage);
                            }
                        }
                    };
                    FileDeleter fileDeleter = new FileDeleter(callback);
                    fileDeleter.execute(path);
                    result = true;
                } else {
                    // A missing file is treated as deleted: the flags are reset and nothing is
                    // broadcast.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    result = true;
                }
            } else {
                // With no path at all, true is returned without changing the item.
                result = true;
            }
        }

        return result;
    }

    /**
     * Broadcasts that a file is being downloaded.
     * @param uri    URI of the source object
     * @param path   local path of the downloaded file
     */
    final void broadcastFileDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.walii.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.walii.extra.FROM_URI", uri);
        intent.putExtra("com.prirodex.walii.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file has been downloaded.
     * @param uri    URI of the source object
     * @param path   local path of the downloaded file
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.walii.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.walii.extra.FROM_URI", uri);
        intent.putExtra("com.prirodex.walii.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads a cache map file in the background, to be merged into the current one and deleted.
     * @param newFilename name of the file
     */
    @Override
    public final void preloadFile(String newFilename) {
        // Files marked as not found are not loaded.
        if (newFilename.length() > 0) {
            boolean notFound = false;

            if (newFilename.length() > 0) {
                // Same preferences and key scheme as markNotFound.
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (sharedPref != null) {
                    notFound = sharedPref.getBoolean("notfound_" + newFilename, false);
                }
            }

            // Not-found files and the current file are skipped. newFilename must not be null.
            if (!notFound && !newFilename.equals(currentFilename)) {
                // Start load operation for new filename
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.prirodex.walii.extra.FILENAME", newFilename);
                intent.putExtra("com.prirodex.walii.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Called when a file has been successfully deleted on the drive.
     * Broadcasts that the file has been deleted.
     * @param key      key (URI) of the deleted file.
     * @param path     path of the deleted file.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.walii.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.walii.extra.FROM_URI", key);
        intent.putExtra("com.prirodex.walii.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Changes the current file cache of this class to a certain file.
     * @param newFilename name of the new file
     */
    @Override
    public final void setCurrentFileRequest(String newFilename) {
        // newFilename must not be null; an empty name is ignored.
        if (newFilename.length() > 0) {
            if (cacheMap != null) {
                // Filter out redundant calls.
                if (newFilename.equals(currentFilename)) {
                    return;
                }

                // With no current file, the in-memory items are merged into the new file's map
                // instead of being saved under a name.
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    // If nothing was loaded yet, merge the current data into the new file's map.
                    setCurrentFile(newFilename, true);
                    return;
                }

                // Put the current map into the static map and start saving it
                AudioCacheService.putCache(currentFilename, cacheMap);

                // The outgoing map is saved under its own name before switching, and the new
                // file's map then replaces it without merging.
                saveFile(currentFilename);
            }

            // Also reached when cacheMap is null, for example after onDestroy; nothing is saved
            // then.
            setCurrentFile(newFilename, false);
        }
    }

    /**
     * Sets up a file to be the current one.
     * @param newFilename name of the newly used file
     * @param mergeCurrent if true, the current map is merged into the new file's map
     */
    private void setCurrentFile(String newFilename, boolean mergeCurrent) {
        // Reuses a map left in cacheMaps, for example one parked for saving or one preloaded.
        AudioCacheMap cache = AudioCacheService.getCache(newFilename);

        // If there was no map for the file, create one and load it from the backup database.
        if (cache == null) {
            // A fresh map replaces cacheMap, and the current items are merged into it when
            // mergeCurrent is true. The file's items arrive through the loader.
            AudioCacheMap current = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;

            if (mergeCurrent && (current != null)) {
                cacheMap.mergeFrom(current);
            }

            // Keep it in the static map until the loader receives it.
            AudioCacheService.putCache(newFilename, cacheMap);

            loadFile(newFilename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;

            // Listeners are re-attached so that this instance receives the reused map's events.
            if (mergeCurrent) {
                // Merge the current map into the new file's map
                if ((cacheMap != null) && (cache != cacheMap)) {
                    cache.mergeFrom(cacheMap);
                }

                cacheMap = cache;
            }
            else {
                cacheMap = cache;
            }
        }

        // Set up fresh current filename
        currentFilename = newFilename;
    }

    /**
     * Broadcasts that loading or saving a cache map was cancelled.
     * @param filename filename of the cache map.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.walii.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.walii.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind, giving clients direct access to this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8.0 on, and startForeground there needs the
        // channel to exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance means no sound; the channel is also hidden from the lock screen.
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // The field initializer already made a map; it is replaced only if it is null or the
        // shared EMPTY instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Make sure we receive notifications
        cacheMap.statusListener = statusListener;

        // Set up broadcasts from the FileDownloader service
        if (downloaderReceiver == null) {
            // Each receiver is registered once per instance and unregistered in onDestroy.
            IntentFilter downloaderIntentfilter = new IntentFilter("com.prirodex.walii.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentfilter.addAction("com.prirodex.walii.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentfilter.addAction("com.prirodex.walii.FileDownloader.broadcast.PROGRESS");
            downloaderIntentfilter.addAction("com.prirodex.walii.FileDownloader.broadcast.CANCELLED");
            downloaderIntentfilter.addAction("com.prirodex.walii.FileDownloader.broadcast.ERROR");
            downloaderIntentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentfilter);
            }
        }

        // Set up broadcasts from the AudioCacheSaver service
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirodex.walii.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.prirodex.walii.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.prirodex.walii.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFile and loadingFile are set to "" at registration, so "none" is "", never
                // null, while registered.
                savingFile = "";
            }
        }

        // Set up broadcasts from the AudioCacheLoader service
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirodex.walii.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.prirodex.walii.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.prirodex.walii.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.prirodex.walii.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // Set up broadcasts from the AudioCacheUpdater service
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirodex.walii.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.prirodex.walii.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.prirodex.walii.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already unregistered, so this instance never sees the result of this
        // save. The map stays reachable through cacheMaps, where startSaving puts it.
        saveIfChanged();

        if (cacheMap != null) {
            // Make sure no further map state change will reach us
            cacheMap.statusListener = null;
            // Detached so that a parked map cannot call back into a destroyed service.
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Executed each time when {@link #startService(Intent)} is called. Used internally.
     * @param intent
     * @param flags
     * @param startId
     * @return A constant indicating what the system should do for this service,
     * if it's killed after having returned from this method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a null intent or action would throw here.
        String action = intent.getAction();

        // The start action needs no handling
        if (!action.equals("com.prirodex.walii.AudioCache.action.START")) {
            // Save the cache map
            if (action.equals("com.prirodex.walii.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.prirodex.walii.extra.FILENAME");
                String activeFilename;

                // Without a filename the current file is used. If that is empty too, nothing
                // happens, because startSaving and loadFile ignore empty names.
                if ((filename == null) || (filename.length() == 0)) {
                    if ((currentFilename != null) && (currentFilename.length() > 0)) {
                        activeFilename = currentFilename;
                    } else {
                        activeFilename = filename;
                    }
                } else {
                    activeFilename = filename;
                }

                // With ONLY_IF_CHANGED true, the save is skipped when nothing changed since the
                // last one.
                boolean onlyIfChanged = intent.getBooleanExtra("com.prirodex.walii.extra.ONLY_IF_CHANGED", false);

                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveFile(activeFilename);
                }
            }
            // Load cache map of the filename
            else if (action.equals("com.prirodex.walii.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.prirodex.walii.extra.FILENAME");
                String activeFilename;

                if ((filename == null) || (filename.length() == 0)) {
                    if ((currentFilename != null) && (currentFilename.length() > 0)) {
                        activeFilename = currentFilename;
                    } else {
                        activeFilename = filename;
                    }
                } else {
                    activeFilename = filename;
                }

                loadFile(activeFilename);
            }
            // The set item action needs no handling
            else if (!action.equals("com.prirodex.walii.AudioCache.action.SET_ITEM")) {
                // Download a URL
                if (action.equals("com.prirodex.walii.AudioCache.action.DOWNLOAD")) {
                    String from = intent.getStringExtra("com.prirodex.walii.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.prirodex.walii.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.prirodex.walii.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirodex.walii.extra.AUTOPLAY_INTENT");
                    startDownload(from, overwrite, autoplay, autoplayIntent);
                }
                // Delete a downloaded file
                else if (action.equals("com.prirodex.walii.AudioCache.action.DELETE")) {
                    String from = intent.getStringExtra("com.prirodex.walii.extra.FROM_URI");
                    deleteItem(from);
                }
            }
        }

        // Not restarted with a null intent after being killed.
        return START_NOT_STICKY;
    }

    /**
     * Executed when all clients have disconnected from a particular interface
     * published by the service.
     * @param intent
     * @return Return {@code true} if you would like to have the service's {@link #onRebind}
     * method later called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
}
