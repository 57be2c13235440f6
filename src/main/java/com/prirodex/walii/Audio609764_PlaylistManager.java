/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file and, if it is recent
 * enough, stores it in the static currentPlaylist. An expand needs that playlist, builds a new one
 * from four string-array resources and can then save it. A save writes currentPlaylist to a file.
 * Each step of progress is written both to a volatile field and to shared preferences, so other
 * components can check it through the static status helpers. A cancel request is handled on the
 * main thread and flips flags that the worker thread checks after each step.
 */
package com.prirodex.walii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread.
 *
 * Results and errors are reported through local broadcasts, and the current
 * status is also kept in shared preferences so that callers can check it
 * before starting another operation.
 */
public class Audio609764_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used by every broadcast, so it must exist before the first request is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the loaded or expanded playlist outlives a single service instance and can be
     * read or replaced through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file helper of the latest load or save, so onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the running expansion, kept in a field so a cancel request from the main thread
     * can reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true here, so for the rest of this service instance every later load or
     * expand that runs is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Actions and broadcasts are built from this prefix, while the extras use their own literal
     * keys.
     */
    private static final String PREFIX = "com.prirodex.walii.Audio609764.PlaylistManager.";

    /**
     * setStatus and readStatus must use the same preferences file for the status checks to see the
     * worker's writes.
     */
    private static final String PREFERENCES_NAME = "com.prirodex.walii.Audio609764.PlaylistManager";

    private static final String ACTION_PREFIX = PREFIX + "action.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String EXTRA_FILENAME =
            "com.prirodex.walii.PlaylistManager.extra.FILENAME";

    /**
     * A long extra; when it is absent a load uses one day, and zero or less means no age limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.prirodex.walii.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these four extras holds the id of a string array; the arrays are passed to the
     * builder together as files, titles, descriptions and track types.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.prirodex.walii.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.prirodex.walii.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.prirodex.walii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.prirodex.walii.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.prirodex.walii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus name as a string, not the enum itself.
     */
    public static final String EXTRA_STATUS =
            "com.prirodex.walii.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.prirodex.walii.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    /**
     * Sent for failed and cancelled operations; receivers tell them apart by EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Creates an Intent to load a playlist from a file, without any age limit.
     *
     * @param context context used for the intent
     * @param filename name of the file to be loaded
     * @return Intent to be started (as a service)
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio609764_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so any saved copy is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Useful to check (before this service is started asynchronously) if
     * the expanding operation is already being done (so that another one is not started)
     *
     * @param contextWrapper context (e.g. an Activity)
     * @return  true if expanding is already being done; false otherwise
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Compares only the last persisted status, so a finished state such as EXPANDED or
        // ERROR_EXPANDING yields false.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Useful to check (before this service is started asynchronously) if
     * either the loading or the expanding operation is already being done
     *
     * @param contextWrapper context (e.g. an Activity)
     * @return  true if loading or expanding is already being done; false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // A load that ended as FRESH, STALE or NOT_FOUND no longer counts as loading.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Useful to check (before starting the save) if the saving operation is already being done
     * (so that another one is not started)
     * Note: since the save can be part of the expand, there is check for expanding too.
     *
     * @param contextWrapper context (e.g. an Activity)
     * @return  true if saving is already being done; false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Expanding is included because an expand with save-after-expanding calls savePlaylist
        // itself.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio609764_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super(Audio609764_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every branch there may broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // No status is written and nothing is broadcast for a null intent.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails at once with ERROR_LOADING, without touching the
            // file system.
            if (baseFilename == null || "".equals(baseFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(baseFilename, null);
                return;
            }
            // Returns null unless the file is fresh; loadPlaylist has already set the status that
            // explains why.
            Playlist loadedPlaylist = loadPlaylist(baseFilename, maxAgeInMillisecs);
            // Checks the service flag as well as both helpers, because a cancel can arrive at any
            // point during the load.
            if (cancelled
                || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(baseFilename, null);
            }
            else if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only by a successful load, so a failed or stale
                    // load keeps the previous playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, baseFilename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why nothing was loaded, such as STALE, NOT_FOUND
                // or ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, baseFilename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }

        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // a loaded playlist must already exist
            final Playlist playlistToBeExpanded = currentPlaylist;
            // The id is captured up front so the error broadcasts below can name the playlist even
            // after currentPlaylist changes.
            final String playlistToBeExpandedId = playlistToBeExpanded == null ? null : playlistToBeExpanded.id;

            if (playlistToBeExpanded != null) {
                // get resource ids from extras, and then get the actual strings
                // from the resources
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" turns saving off even if the flag is true, while a
                // null filename passes here and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpansion = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources resources = getResources();
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpandedId);
                }
                else if (playlistToBeExpanded != null && resources != null) {

                    // Only the id and name go to the constructor; the other metadata is copied
                    // field by field below.
                    expander = new Playlist.PlaylistBuilder(
                            playlistToBeExpanded.id, playlistToBeExpanded.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] trackTypes = resources.getStringArray(track_types_res_id);
                        expander.description = playlistToBeExpanded.description;
                        expander.category = playlistToBeExpanded.category;
                        expander.author = playlistToBeExpanded.author;
                        expander.expansionType = playlistToBeExpanded.expansionType;
                        expandedPlaylist = expander.addTracks(
                                files, titles, descriptions, trackTypes).build();
                    }
                }

                // Catches a cancel that reached the builder while tracks were being added, even
                // though build returned.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpandedId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast, so the player already has the new
                    // playlist when receivers react.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpansion) {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING and sends its own broadcast, so EXPANDED does not remain
                        // the final status.
                        savePlaylist(expandedPlaylist, filename);
                    }

                }
                else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToBeExpandedId);
                }
            }
            else {
                // Reached when no playlist was loaded before expanding; neither a filename nor an
                // id is known for the error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }

    }

    /**
     * Returns null for a stale, missing, unreadable, failed or cancelled file; the status tells
     * the first three apart, while a failure or cancel without an exception leaves LOADING.
     */
    private Playlist loadPlaylist(final String baseFilename, long maxAgeInMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is read before loading, so the load's own duration does not add to the
                // age.
                long currentTimeInMillisecs = System.currentTimeMillis();
                loader.load(this, baseFilename);
                if (!loader.isCancelled()  && !loader.hasFailed()) {
                    // Example: now 90,000,000 and timestamp 10,000,000 give an age of 80,000,000,
                    // within one day (86,400,000), so FRESH; a timestamp later than now gives a
                    // negative age, which is STALE unless there is no limit.
                    long ageInMillisecs = currentTimeInMillisecs
                            - loader.timestamp;
                    // a maximum age of zero or less means no age limit
                    if (maxAgeInMillisecs <= 0L
                            || ( ageInMillisecs >= 0
                            && ageInMillisecs <= maxAgeInMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets a playlist only when it is fresh.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file is told
                // apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }



    /**
     * Always ends in SAVED with a saved broadcast, or in ERROR_SAVING with an error broadcast, so
     * every save request gets exactly one answer.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        boolean success = false;

        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            // Inform UI components that the playlist was saved
            Intent saveIntent = new Intent();
            saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(saveIntent);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String STATUS = "STATUS";
        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(STATUS, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }


    /**
     * Gives UNKNOWN when nothing was stored yet; the only writer in this class is setStatus, which
     * stores enum names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        String STATUS = "STATUS";
        PlaylistStatus statusToRead = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
            statusToRead = PlaylistStatus.valueOf(
                    sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return statusToRead;
    }



    /**
     * Reads the status field, so callers set the status first and the broadcast reports it.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // A cancel request is handled here, before it is queued, so that it can
    // stop the operation that is currently running on the worker thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so flags are set
        // directly instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, and onDestroy then cancels any helper still pending or running.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent has no branch
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);}


    @Override
    public void onDestroy() {
        // A running save is left alone so that the file is not cut off partway through.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Replaces the shared playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
