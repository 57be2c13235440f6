/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file and checks its age, EXPAND rebuilds the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll progress through the
 * static status helpers, and outcomes go out as local broadcasts. The loaded or expanded playlist
 * lives in a static field shared with callers. CANCEL is caught in onStartCommand on the main
 * thread, which flags the service and the active loader or builder before stopSelf.
 */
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

public class Audio609496_PlaylistManager extends IntentService {
    
	private volatile Playlist.PlaylistFile loader;  //use playlistFile then playlistBuilder to load then expand the current playlist
	/**
	 * Builder for the running EXPAND, kept so that onStartCommand and onDestroy can cancel it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last status set; it is volatile because the main thread reads it in onDestroy while the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so it also applies to later intents
	 * handled by the same instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
    
	//CONSTANTS --------------------------------------------------------------
	static final String PREFS_NAME = "com.prirodex.walii.Audio609496.PlaylistManager";
	
	//CONSTANTS --------------------------------------------------------------
	static final String LOAD = "com.prirodex.walii.Audio609496.PlaylistManager.action.LOAD";
	static final String SAVE = "com.prirodex.walii.Audio609496.PlaylistManager.action.SAVE";
	static final String EXPAND = "com.prirodex.walii.Audio609496.PlaylistManager.action.EXPAND";
	static final String CANCEL = "com.prirodex.walii.Audio609496.PlaylistManager.action.CANCEL";
	
	//CONSTANTS --------------------------------------------------------------
	static final String BROADCAST_PLAYLIST_LOADED = "com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.prirodex.walii.Audio609496.PlaylistManager.broadcast.ERROR";
	
	//CONSTANTS --------------------------------------------------------------
	//optional parameters
	static final String EXTRA_FILENAME = "com.prirodex.walii.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.prirodex.walii.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.prirodex.walii.PlaylistManager.extra.STATUS";
	/**
	 * Maximum playlist age in milliseconds; a non-positive value accepts any age, and when the
	 * extra is absent LOAD uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.prirodex.walii.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.prirodex.walii.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.prirodex.walii.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prirodex.walii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.prirodex.walii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prirodex.walii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio609496_PlaylistManager() {
		super("Audio609496_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds an explicit LOAD intent whose max age of 0 accepts the saved playlist however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio609496_PlaylistManager.LOAD, null, context, Audio609496_PlaylistManager.class);
		intent.putExtra(Audio609496_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio609496_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loaded without being cancelled or failing and is young
	 * enough; otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE. A cancelled
	 * or failed load that throws nothing leaves the status at LOADING, as onHandleIntent set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age counts from when the load started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && (!this.loader.hasFailed())) {
					// For example, a file saved two hours ago with the one-day default gives
					// 7,200,000 <= 86,400,000, so it is FRESH; a negative elapsed time counts as
					// stale unless the maximum age is non-positive.
					long elapsed = now - this.loader.timestamp;
					//a non-positive maximum age accepts a playlist of any age
					if (maxAgeMilliSecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMilliSecs)) {
						result = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it and
						// broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the value setStatus persisted, so it works without a reference to the service and
	 * gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
	 * name that is not in the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Audio609496_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return Audio609496_PlaylistManager.PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio609496_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Shared by every instance and by callers in the process; LOAD and EXPAND replace it, while
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Needs a non-null playlist and a non-empty filename. Success returns early after the SAVED
	 * broadcast, while a bad argument or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//notify listeners that the playlist is saved
				Intent intent = new Intent();
				intent.setAction(Audio609496_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio609496_PlaylistManager.EXTRA_FILENAME, filename);
				this.localBroadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(Audio609496_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the failing status first, because its name goes into the broadcast to tell which
	 * stage failed; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio609496_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio609496_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio609496_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio609496_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio609496_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they can be called from any
	 * component.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is created here because onHandleIntent sends through it for every
		// action.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; only a pending or running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isStarted() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	//also deliver notifications via broadcast here
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio609496_PlaylistManager.EXTRA_FILENAME);
				// The default of 60*60*24*1000 is 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(Audio609496_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) (60 * 60 * 24 * 1000));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
					// A result counts only if the service flag, the loader and the builder all
					// show no cancellation; otherwise the load reports CANCELLED_LOADING.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								Intent outbound = new Intent();
								outbound.setAction(Audio609496_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								outbound.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers that
								// call getCurrentPlaylist see the new one.
								Audio609496_PlaylistManager.currentPlaylist = result;
								outbound.putExtra(Audio609496_PlaylistManager.EXTRA_FILENAME, filename);
								outbound.putExtra(Audio609496_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
								localBroadcastManager.sendBroadcast(outbound);
							}
						}
						else {
							//notify consuming activity that the playlist is NOT loaded
							Intent outbound = new Intent();
							outbound.setAction(Audio609496_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							outbound.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							outbound.putExtra(Audio609496_PlaylistManager.EXTRA_STATUS, this.status.name());
							outbound.putExtra(Audio609496_PlaylistManager.EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(outbound);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist most recently loaded or expanded; with none it
				// fails with ERROR_EXPANDING and no id.
				Playlist source = Audio609496_PlaylistManager.currentPlaylist;
				Playlist result = null;
				if (source != null) {
					final String sourceId = source.id;
					// Each id names a string-array resource passed to addTracks; an absent extra
					// reads as 0.
					final int filesResId = intent.getIntExtra(Audio609496_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio609496_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio609496_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(Audio609496_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio609496_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns off the save that follows; a null one does not, and
					// savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(Audio609496_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else if (source != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The new builder keeps the source id and name and copies its other
							// metadata, so only the track list comes from resources.
							this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (this.expander != null) {
								final String[] arrayOfFiles = resources.getStringArray(filesResId);
								final String[] arrayOfTitles = resources.getStringArray(titlesResId);
								final String[] arrayOfDescriptions = resources.getStringArray(descriptionsResId);
								final String[] arrayOfTypes = resources.getStringArray(typesResId);
								this.expander.description = source.description;
								this.expander.creator = source.creator;
								this.expander.location = source.location;
								this.expander.image = source.image;
								this.expander.activityClassName = source.activityClassName;
								result = this.expander.addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTypes).build();
							}
						}
					}
					// Builder cancellation is checked first, so a cancel during the build reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded result, which then also replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent outbound = new Intent();
							outbound.setAction(Audio609496_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							outbound.addCategory(Intent.CATEGORY_DEFAULT);
							Audio609496_PlaylistManager.currentPlaylist = result;
							outbound.putExtra(Audio609496_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							localBroadcastManager.sendBroadcast(outbound);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio609496_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when the intent is handled, which can be
				// null and then gives ERROR_SAVING.
				Playlist playlist = Audio609496_PlaylistManager.currentPlaylist;
				savePlaylist(playlist,  filename);
			}
			else if (CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf() with no id stops the service whatever intents are still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
