package com.prirodex.walii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach work already running. Status is
 * stored in shared preferences, so the static query methods work without an instance.
 */
public class Audio609756_PlaylistManager extends IntentService
{
  /**
   * The latest and current Playlist loaded by this PlaylistManager
   * or an expanded version of the loaded playlist. This is a
   * singleton that is shared between all instances of PlaylistManager
   * and other classes using it.
   */
  private static Playlist currentPlaylist;
  
  /**
   * This is the Playlist Manager's current status. Good status
   * should be obvious, success at modifying the playlist contents or
   * successfully saving to file the playlist with such changes. Any
   * other status is bad, so check carefully. do not assume good
   * status must be true, unknown status arises from new unknown
   * conditions. The status is sent along with error broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Used to send the Playlist Manager's broadcasts within the app.
   */
  private LocalBroadcastManager broadcastManager;
  
  /**
   * The Playlist Manager's current Playlist file loader or saver, a
   * potentially long lived object because the process of actually
   * loading a playlist could be long running.
   */
  private volatile Playlist.PlaylistFile loader;

  /**
   * The Playlist Manager's current Playlist expander, a potentially long
   * lived object because the process of actually expanding a playlist
   * to including tracking information on each file can be long
   * running.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Tracks PlaylistManager cancellation requests.
   */
  private volatile boolean cancelled;

  public Audio609756_PlaylistManager()
  {
    super("Audio609756_PlaylistManager");
  }

  /**
   * Gets a status that identifies the current state of this Playlist manager,
   * as last stored in the shared preferences.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // File name and key must match those written in setStatus. With no status stored yet, the
    // result is UNKNOWN.
    SharedPreferences statusPrefs = context.getSharedPreferences("com.prirodex.walii.Audio609756.PlaylistManager", Context.MODE_PRIVATE);
    if (statusPrefs != null && statusPrefs.contains("STATUS"))
    {
      // valueOf throws IllegalArgumentException for a stored name that no longer matches a
      // constant, so renaming a PlaylistStatus constant breaks reading a status saved earlier.
      status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }

  /**
   * Creates the <c>Intent</c> to load the Playlist in the named file
   * using the given <c>context</c>.
   *
   * @param context The context to use for loading the playlist
   * @param fileName The file to load the playlist from
   * @return A new <c>Intent</c> to be started in the <c>context</c>.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(
      "com.prirodex.walii.Audio609756.PlaylistManager.action.LOAD",
      null, 
      context, 
      Audio609756_PlaylistManager.class
    );

    intent.putExtra("com.prirodex.walii.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
    // falls back to 24 hours.
    intent.putExtra("com.prirodex.walii.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }

  /**
   * Gets Action prefix common to all (related) Playlist Manager actions.
   * @return Action prefix common to all (related) Playlist Manager actions.
   */
  public static String getActionPrefix()
  {
    // Covers the action and broadcast names only; extras use the different prefix
    // "com.prirodex.walii.PlaylistManager.extra.".
    return "com.prirodex.walii.Audio609756.PlaylistManager.";
  }

  /**
   * Sets the current playlist being managed in this <c>PlaylistManager</c>.
   *
   * @param playlist <c>Playlist</c> to be managed by this <c>PlaylistManager</c>.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    // Static, so every instance and caller shares it. It is replaced after a successful load or
    // expand.
    Audio609756_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Checks to see if this PlaylistManager is current
   * attempting to expand the playlist.
   *
   * @return <c>true</c> if this <c>PlaylistManager</c> object is currently
   * expanding a playlist. <c>false</c> if it's done expanding or it never
   * started in the first place.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks to see if this PlaylistManager is current
   * attempting to load the playlist.
   *
   * @return <c>true</c> if this <c>PlaylistManager</c> object is currently
   * loading a playlist. <c>false</c> if it's done loading or it never
   * started in the first place.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    // EXPANDING also counts as loading.
    return status == PlaylistStatus.LOADING
    || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks to see if this PlaylistManager is currently attempting to save
   * the playlist.
   *
   * @return <c>true</c> if this <c>PlaylistManager</c> object is currently
   * saving a playlist. <c>false</c> if has finished saving a playlist
   * or it never started to begin with.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    
    // EXPANDING also counts as saving, because an expand can end with a save.
    return status == PlaylistStatus.SAVING
    || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Every broadcast below uses this, so it must be set before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // The loader field also holds the writer during a save, so marking it cancelled here would
    // reach a running write.
    if (status != PlaylistStatus.SAVING)
    {
      // A running load is cancelled, but a save in progress is left alone.

      if (loader != null && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }

    if (expander != null && (expander.isStarted() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    // earlier intent is still in onHandleIntent.
    String action = intent != null ? intent.getAction() : null;
    if (action != null
    && action.equals("com.prirodex.walii.Audio609756.PlaylistManager.action.CANCEL"))
    {
      // Nothing resets this, so it stays true for the rest of this service instance.
      this.cancelled = true;

      if (loader != null)
      {
        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      stopSelf();
    }

    // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.prirodex.walii.Audio609756.PlaylistManager.action.LOAD".equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(
          "com.prirodex.walii.PlaylistManager.extra.FILENAME"
        );
        // Default is 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent.
        long maxAgeMillis = 
          intent.getLongExtra(
            "com.prirodex.walii.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            (long) 24 * 60 * 60 * 1000
          );
        // A null or empty file name ends with ERROR_LOADING and an error broadcast.
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
          // Checked after loading returns, because a cancel can arrive from the main thread at any
          // time. The expander may remain from an earlier EXPAND in this instance.
          if (!this.cancelled // cancellation is asynchronous, can happen
           && (this.loader == null || !this.loader.isCancelled())
           && (this.expander == null 
            || !this.expander.isCancelled())
            ) {
            if (playlist != null) {
              if (playlist != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(
                  "com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_LOADED"
                );
                playlistLoadedIntent.addCategory(
                  Intent.CATEGORY_DEFAULT
                );
                // Set before broadcasting, so receivers that call getCurrentPlaylist see the new
                // playlist.
                Audio609756_PlaylistManager.setCurrentPlaylist(
                  playlist
                );
                playlistLoadedIntent.putExtra(
                  "com.prirodex.walii.PlaylistManager.extra.FILENAME",
                  fileName
                );
                playlistLoadedIntent.putExtra(
                  "com.prirodex.walii.PlaylistManager.extra.PLAYLIST_ID",
                  playlist.id
                );
                this.broadcastManager.sendBroadcast(playlistLoadedIntent);
              }
            } else {
              Intent playlistNotLoadedIntent = new Intent();
              playlistNotLoadedIntent.setAction(
                "com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              );
              playlistNotLoadedIntent.addCategory(
                Intent.CATEGORY_DEFAULT
              );
              // Tells receivers why nothing loaded, for example NOT_FOUND, STALE or ERROR_LOADING
              // from loadPlaylist.
              playlistNotLoadedIntent.putExtra(
                "com.prirodex.walii.PlaylistManager.extra.STATUS",
                this.status.name()
              );
              playlistNotLoadedIntent.putExtra(
                "com.prirodex.walii.PlaylistManager.extra.FILENAME",
                fileName
              );
              this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
          } else {
            /**
             * Must have been cancelled, tell anything that cares
             * that the load has been cancelled.
             */
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(fileName, null);
        }
      } else if ("com.prirodex.walii.Audio609756.PlaylistManager.action.EXPAND".equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        final Playlist currentPlaylist = Audio609756_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          String playlistId = currentPlaylist.id;
          Playlist expandedPlaylist = null;
          // A missing extra gives 0. getStringArray throws Resources.NotFoundException for an id
          // that does not exist.
          final int filesResourceId = intent.getIntExtra("com.prirodex.walii.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResourceId = intent.getIntExtra("com.prirodex.walii.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResourceId = intent.getIntExtra("com.prirodex.walii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResourceId = intent.getIntExtra("com.prirodex.walii.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          // These really should be greater than 0
          final String fileName = intent.getStringExtra(
            "com.prirodex.walii.PlaylistManager.extra.FILENAME"
          );
          // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(fileName)
            && intent.getBooleanExtra(
            "com.prirodex.walii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
          );

          // Only catches a cancel that came before the build; a cancel during the build is caught
          // below through the expander.
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, currentPlaylist.id);
          } else if (currentPlaylist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
              // Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
              this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
              if (this.expander != null) {
                String[] fileNames = resources.getStringArray(filesResourceId);
                String[] titles = resources.getStringArray(titlesResourceId);
                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                String[] types = resources.getStringArray(trackTypesResourceId);
                // Id and title come from the constructor, these fields are copied, and the tracks
                // come from the resource arrays.
                this.expander.description = currentPlaylist.description;
                this.expander.language = currentPlaylist.language;
                this.expander.category = currentPlaylist.category;
                this.expander.artwork = currentPlaylist.artwork;
                this.expander.activityClassName = currentPlaylist.activityClassName;
                expandedPlaylist = this.expander.addTracks(fileNames, titles, descriptions, types).build();
              }
            }
          }
          // Tested before the success branch, so a cancelled build is reported as cancelled even
          // if it returned a playlist.
          if (this.expander != null && this.expander.isCancelled()) {
            /**
             * Must have been cancelled, tell anything that cares
             * that the expansion had been cancelled.
             */
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            if (expandedPlaylist != null) {
              Intent playlistExpandedIntent = new Intent();
              playlistExpandedIntent.setAction(
                "com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              );
              playlistExpandedIntent.addCategory(
                Intent.CATEGORY_DEFAULT
              );
              Audio609756_PlaylistManager.setCurrentPlaylist(
                expandedPlaylist
              );
              playlistExpandedIntent.putExtra(
                "com.prirodex.walii.PlaylistManager.extra.PLAYLIST_ID",
                expandedPlaylist.id
              );
              this.broadcastManager.sendBroadcast(
                playlistExpandedIntent
              );
            }
            // Saving runs after the expanded broadcast and overwrites EXPANDED with SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
              this.savePlaylist(expandedPlaylist, fileName);
            }
          } else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist, the error carries neither file name nor playlist id.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } else if ("com.prirodex.walii.Audio609756.PlaylistManager.action.SAVE".equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);
        // Saves whatever shared playlist is current, which may be the expanded one. A null
        // playlist ends in ERROR_SAVING.
        Playlist playlistToSave = Audio609756_PlaylistManager.getCurrentPlaylist();
        final String fileName = intent.getStringExtra(
          "com.prirodex.walii.PlaylistManager.extra.FILENAME"
        );
        this.savePlaylist(playlistToSave, fileName);
      } else if ("com.prirodex.walii.Audio609756.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }
  
  /**
   * Gets the current Playlist managed by this playlist manager.
   * 
   * @return The Playlist that this PlaylistManager is working with.
   */
  static Playlist getCurrentPlaylist() {
    return Audio609756_PlaylistManager.currentPlaylist;
  }
  
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist result = null;

    // Kept in a field so a cancel from the main thread can mark its state.
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null)
    {
      try
      {
        // Taken before reading, so the time spent reading does not add to the age. Example: max
        // age 86,400,000 and a timestamp 90,000,000 ms before now gives STALE.
        long nowMillis = System.currentTimeMillis();

        this.loader.load(this, fileName);
        // If the read is cancelled or fails without throwing, the result is null and the status is
        // left unchanged.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long ageMillis = nowMillis - loader.timestamp;
          // A max age of 0 or less skips the check. Otherwise a negative age, from a timestamp
          // later than now, counts as stale.
          if (maxAgeMillis <= 0
          || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
          {
            result = this.loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
          else
          {
            this.setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException playlistNotFound)
      {
        // This catch must stay before the IOException catch, since FileNotFoundException is a
        // subclass.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException file_load_error)
      {
        file_load_error.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }
  
  /**
   * A null playlist or a null or empty name skips writing and broadcasts ERROR_SAVING with the
   * given file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      this.setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field so a CANCEL can mark it, while onDestroy leaves it alone during
      // SAVING.
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null)
      {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        this.setStatus(PlaylistStatus.SAVED);
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(
          "com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_SAVED"
        );
        playlistSavedIntent.addCategory(
          Intent.CATEGORY_DEFAULT
        );
        playlistSavedIntent.putExtra(
          "com.prirodex.walii.PlaylistManager.extra.FILENAME",
          fileName
        );

        this.broadcastManager.sendBroadcast(
          playlistSavedIntent
        );
        /**
         * Bail out after getting the saved message out because otherwise
         * status goes to error.
         */
        return;
      }
      catch (IOException jsonWriteError)
      {
        // Falls through to the ERROR_SAVING broadcast below.
        jsonWriteError.printStackTrace();
      }
    }

    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(
      fileName,
      null
    );
  }
  
  /**
   * The field is updated first, and commit writes synchronously, so getStatus elsewhere sees the
   * new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences statusPrefs = this.getSharedPreferences("com.prirodex.walii.Audio609756.PlaylistManager", Context.MODE_PRIVATE);
    if (statusPrefs != null)
    {
      SharedPreferences.Editor statusEditor = statusPrefs.edit();
      if (statusEditor != null)
      {
        statusEditor.putString("STATUS", newStatus.name());
        statusEditor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra is the current status, so callers must call setStatus first. Null file names
   * and ids are left out.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(
      "com.prirodex.walii.Audio609756.PlaylistManager.broadcast.ERROR"
    );
    errorIntent.addCategory(
      Intent.CATEGORY_DEFAULT
    );
    errorIntent.putExtra(
      "com.prirodex.walii.PlaylistManager.extra.STATUS",
      this.status.name()
    );
    if (fileName != null) {
      errorIntent.putExtra(
        "com.prirodex.walii.PlaylistManager.extra.FILENAME",
        fileName
      );
    }
    if (playlistId != null) {
      errorIntent.putExtra(
        "com.prirodex.walii.PlaylistManager.extra.PLAYLIST_ID",
        playlistId
      );
    }

    this.broadcastManager.sendBroadcast(errorIntent);
  }
}
