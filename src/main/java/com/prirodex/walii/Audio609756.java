/*
 * Shows one audio playlist in a RecyclerView with transport controls, and steers a bound
 * AudioService and AudioCacheService from it. onCreate either builds the list from resource arrays
 * or asks Audio609756_PlaylistManager to load a saved list, whose result arrives through
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes each of these steps. The audio connection reconciles this activity's playlist with
 * the service's and runs any pending auto-play, while AudioServiceReceiver keeps the seek bar,
 * times and play/pause buttons in step with service broadcasts. Context-menu groups route
 * per-track actions: a permission chain ending in SetRingtoneService, cache downloads, playback
 * commands and a track-info dialog fed by background metadata loaders.
 */
package com.prirodex.walii;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists one audio playlist and drives the shared AudioService. It keeps its own
 * Playlist next to the one the service holds, and it treats the two as "the same list" only
 * through Playlist.isSamePlaylist. Shuffle and repeat modes are kept in the named preferences from
 * getPrefs(). The list scroll position and player state are kept in this activity's own
 * getPreferences(0).
 */
public class Audio609756 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AdapterItemListener, AudioListAdapter.AdapterClickListener  {
    /**
     * Created once in the static block and shared by every instance; isParentReachable asks it
     * whether the activity runs under the "material" theme.
     */
    private static AndromoActivity.ThemeChecker activityHelper;
    private static boolean sFlag;
    /**
     * Resource id of the app name, -1 until onCreate resolves it through ColorUtils.getAppNameRes.
     * Both share paths use it to build their fallback text when no track text is available.
     */
    private int appNameRes;
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even while the title view is missing.
     * refreshControls and AudioServiceReceiver compare it with the no_track string to decide
     * whether to overwrite or blank the title, and it survives recreation under the StatusText
     * key.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created and executed each time the cache service connects, and cancelled and dropped in
     * onStop so a sync started for an earlier binding does not keep running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll view so the reading position survives recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. showTrackInfo fills them, onPrepareDialog shows a section
     * only when its text is non-empty, and onSaveInstanceState and onCreate carry them across
     * recreation under matching TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way. onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog starts the loader from it, and it is saved as the GettingTrackInfo
     * parcelable so onCreate can tell that a lookup was pending.
     */
    AudioItem pendingItem;
    /**
     * The running metadata loader, or null. Every loader callback checks it first, so clearing it
     * on cancel, on destroy or when a result is shown makes later results from that loader be
     * dropped.
     */
    TrackInfoLoader infoLoader;
    /**
     * URI of the stream whose last status lookup failed; differsFromLastHtml compares against it
     * so the same stream is not queried again. It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by Audio609756_PlaylistManager rather than
     * built in place. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the audio connection plays index 0 once and clears it; a pending
     * autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, kept only while needRefresh is true. Its action view is
     * expanded to show progress while the playlist is being expanded by the manager.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should be shown once the menu exists, because
     * updateRefreshAction can run before onCreateOptionsMenu has set refreshMenuItem. It is saved
     * as StartProgressWhenActionReady.
     */
    private boolean showRefreshProgress;
    private boolean needRefresh;
    /**
     * True while the track info dialog is on screen. It is cleared by the dialog's OK button or by
     * cancelling it, and onCreate uses a restored true value to request the saved list with a max
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. onServiceConnected swaps in the service's own object when the
     * two are isSamePlaylist, and PlaylistManagerReceiver swaps in the manager's current playlist
     * after a load or expansion.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Control views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so
     * they are found again after a restart, and playTrack nulls trackTitleView so the next
     * refreshControls rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another one behind it.
     */
    private Toast toast;
    /**
     * Both colors start at the same constant and keep it until applyThemeColors runs, at the end
     * of onCreate and again from onToolbarSwatchReady. Mode indicators use activeColor when their
     * mode is on and inactiveColor otherwise.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Reference taken from the binder in onServiceConnected and nulled in onDestroy. Most methods
     * check it for null first, because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * audioServiceBound is set by the connection callback and audioServiceBinding as soon as
     * bindService is called. Either one stops onStart and playTrack from binding a second time,
     * and onStop unbinds when either is set and then clears both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Holds bindService's return value, so it is already true while the connection is still
     * pending; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Feature switches, all true here. They decide which entries onCreateContextMenu adds, and
     * onContextItemSelected breaks out of a group whose switch is off.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareInActionBar;
    /**
     * Drives the blinking elapsed-time label while playback is paused; started on a Paused state
     * and stopped through stopBlink.
     */
    private Blinker blinker;
    private boolean blinkVisible;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread; loader
     * callbacks post their dialog work through it.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * refreshList or onServiceConnected, whichever first runs with both a playlist and a service
     * reference.
     */
    private int autoPlayTrack;
    /**
     * onToolbarSwatchReady treats a toolbar color equal to this value as no color and leaves the
     * controls background untouched.
     */
    private static final int COLOR_BACKGROUND = -1;
    /**
     * Set-as request kept across permission prompts: the code is 1, 2 or 3 as used by startSetAs,
     * the index is the playlist row, and -1 in either means no request is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * The connections are created once per instance, because unbindService must receive the same
     * ServiceConnection object that bindService was given.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Updates the seek bar and elapsed time, then reposts itself on the seek bar every 1000 ms
     * while the service reports playing. Once playback stops the chain ends until refreshControls
     * posts it again.
     */
    private Runnable progressUpdater;
    
    static {
        activityHelper = new AndromoActivity.ThemeChecker();
        sFlag = true;
    }
    
    /**
     * Sets the defaults the lifecycle methods rely on: -1 for the unset resource id, request code,
     * indexes and rotation, STREAM as player type, every feature switch on, and the connection and
     * runnable objects used for the whole life of the instance.
     */
    public Audio609756() {
        this.appNameRes = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareInActionBar = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder's service holder is read with get(), so the result can be null; the
                // checks below test audioService before using it.
                Audio609756.this.audioService = (AudioService) ((LocalBinder) binder).service.get();
                Audio609756.this.audioServiceBound = true;
                Audio609756.this.refreshControls();
                // Resumes the time blink when the service is already paused on this list, as when
                // the activity comes back to a paused session.
                if (Audio609756.this.audioService != null && Audio609756.this.isPlayingThisPlaylist() && Audio609756.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio609756.this.blinker != null) {
                    Audio609756.this.blinker.start();
                }
                // Reconciles the two lists. If the service holds a non-empty list that
                // isSamePlaylist with this one, the activity adopts the service's object so both
                // share current index and order. If the service holds a different non-empty list,
                // both are left alone. If its list is null or empty, the service receives this
                // activity's list; for example a fresh service with a count of 0 gets this list.
                if (Audio609756.this.playlist != null && Audio609756.this.audioService != null) {
                    final Playlist servicePlaylist = Audio609756.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                        if (Audio609756.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio609756.this.playlist = servicePlaylist;
                            Audio609756.this.audioService.startPosition = 0;
                            Audio609756.this.audioService.setRestorePosition(false);
                            final AudioListAdapter adapter = (AudioListAdapter) Audio609756.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio609756.this.audioService.setPlaylist(Audio609756.this.playlist);
                        Audio609756.this.audioService.startPosition = 0;
                        Audio609756.this.audioService.setRestorePosition(false);
                    }
                    // Auto-play runs only after the lists are reconciled, and playTrack hands this
                    // list to the service, so the index refers to the list being played. Both
                    // flags are cleared so a later reconnection does not start playback again.
                    if (Audio609756.this.autoPlayTrack >= 0) {
                        Audio609756.this.playTrack(Audio609756.this.autoPlayTrack);
                        Audio609756.this.autoPlayTrack = -1;
                        Audio609756.this.autoPlayFirst = false;
                    }
                    else if (Audio609756.this.autoPlayFirst) {
                        Audio609756.this.playTrack(0);
                        Audio609756.this.autoPlayFirst = false;
                    }
                }
                // The indicators follow the stored preferences rather than the service, so they
                // are redrawn after each connection.
                Audio609756.this.updateShuffleIcon(Audio609756.this.getShuffleMode());
                Audio609756.this.updateRepeatIcon(Audio609756.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio609756.this.audioServiceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Once the cache service is reachable a new CacheSyncTask starts. Its activity
                // field is set before execute because doInBackground reads the playlist and both
                // services through it.
                Audio609756.this.cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
                Audio609756.this.cacheBound = true;
                Audio609756.this.cacheService.preloadFile("audio_cache.dat");
                Audio609756.this.cacheService.setCurrentFileRequest("Audio609756_cache.dat");
                Audio609756.this.cacheSyncTask = new CacheSyncTask();
                Audio609756.this.cacheSyncTask.activity = Audio609756.this;
                Audio609756.this.cacheSyncTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the cache flags are reset here; a running cacheSyncTask keeps going until
                // onStop cancels it.
                Audio609756.this.cacheBound = false;
                Audio609756.this.cacheApi = null;
            }
        };
        // Toggles the elapsed time label while playback is paused.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio609756.this.currentTimeView != null) {
                    // 0 and 4 are View.VISIBLE and View.INVISIBLE. INVISIBLE keeps the label's
                    // space, so the neighbouring controls do not shift while it blinks.
                    Audio609756.this.currentTimeView.setVisibility(Audio609756.this.blinkVisible ? 0 : 4);
                    Audio609756.this.blinkVisible = !Audio609756.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio609756.this.audioService != null) {
                    if (Audio609756.this.seekBar != null) {
                        final int position = Audio609756.this.audioService.getPosition();
                        // The service reports -1 when it has no position; the bar then gets that
                        // value and the label shows 0:00.
                        if (position != -1) {
                            Audio609756.this.seekBar.setProgress(position);
                            Audio609756.this.setCurrentTime(TimeFormat.format(position));
                        }
                        else {
                            Audio609756.this.seekBar.setProgress(position);
                            Audio609756.this.setCurrentTime("0:00");
                        }
                        if (Audio609756.this.audioService.isPlaying()) {
                            Audio609756.this.seekBar.postDelayed(Audio609756.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text for one item. A title with any of artist, album and year gets them in
     * parentheses, comma-separated and in that order: title Intro, artist Band, album Live gives
     * "Intro (Band, Live)", and title Intro with only album Live gives "Intro (Live)".
     */
    private String nowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            final String title = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;

            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            String label = title;
            if (hasArtist || hasAlbum || hasYear) {
                String details = title + " (";
                if (hasArtist) {
                    details = details + artist;
                    if (hasAlbum) {
                        details = details + ", " + album;
                    }
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                }
                else if (hasAlbum) {
                    details = details + album;
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                }
                else if (hasYear) {
                    details = details + year;
                }
                label = details + ")";
            }
            // Remote items get a space and their URI appended, so "Intro (Live)" becomes "Intro
            // (Live) " followed by the stream address.
            if (item.isRemote()) {
                if (label.length() > 0) {
                    label += " ";
                }
                label += item.uri;
            }
            text = label;
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * requestCode (1 ringtone, 2 notification, 3 alarm) is mapped to the ringtone
     * type that setRingtone and typeName expect (1, 2, 4). Both pending fields are stored first,
     * because a permission prompt finishes in another callback that reads them. They are cleared
     * on every path that does not leave a prompt open.
     */
    private void startSetAs(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Storage permission is checked before any work. When it is missing the method returns
        // with the pending fields still set, and the request continues in
        // onRequestPermissionsResult, which reads pendingTrackIndex to know the row.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the request first;
            // only its OK button goes on to the permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                final DialogInterface.OnClickListener onClickListener;
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The negative button drops the pending request. Only the positive
                        // button keeps the pending request, and it passes pendingRequestCode as
                        // the permission request code so that onRequestPermissionsResult can map
                        // it back to a ringtone type.
                        switch (which) {
                            default: {
                                Audio609756.this.pendingRequestCode = -1;
                                Audio609756.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio609756.this.pendingRequestCode = -1;
                                Audio609756.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio609756.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio609756.this.pendingRequestCode);
                                break;
                            }
                        }
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio609756.this.pendingRequestCode = -1;
                        Audio609756.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code passed in doubles as the permission request code, so
                // onRequestPermissionsResult receives 1, 2 or 3 and maps it to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
            return;
        }
        // A request code other than 1, 2 or 3 matches no case and sets nothing, but the pending
        // fields are still cleared below.
        switch (requestCode) {
            case 1: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * maxAgeMillis is the maximum age in milliseconds of a saved list that the load may accept.
     */
    private void loadPlaylistService(final long maxAgeMillis) {
        // Asks Audio609756_PlaylistManager to load the saved JSON list. The outcome comes back as
        // a broadcast to PlaylistManagerReceiver: PLAYLIST_LOADED installs the list, while
        // PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        final Intent intent = new Intent("com.prirodex.walii.Audio609756.PlaylistManager.action.LOAD", null, this, Audio609756_PlaylistManager.class);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.FILENAME", "Audio609756_playlist.json");
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Called when a lookup finishes with stream metadata or an empty result. Loader state is
     * cleared at once, so further callbacks of the same loader see infoLoader as null and stop.
     * The dialog work is posted to handler, where progress dialog 3 is removed and info dialog 2
     * shown.
     */
    void showTrackInfo(final AudioItem item, final Download metadata) {
        this.infoLoader = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio609756.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // The empty result is recognised by reference to Download.empty(); in that
                    // case only the item title is shown and the stream section stays hidden.
                    if (metadata != null && metadata != Download.empty()) {
                        final String property = System.getProperty("line.separator");
                        
                        // With a stream song title the heading holds both lines apart: item title
                        // Radio and song Tune give Radio, a blank line, then Tune.
                        Audio609756.this.trackInfoTitle = ((metadata.getSongTitle().length() > 0) ? (item.title + property + property + metadata.getSongTitle()) : item.title);
                        
                        // One line each for online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property + getString(R.string.metadata_max_listeners, metadata.maxListeners) + property + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    
                    else {
                        Audio609756.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    Audio609756.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // three sections for this result.
                    Audio609756.this.trackInfoArtist = "";
                    Audio609756.this.trackInfoAlbum = "";
                    Audio609756.this.trackInfoYear = "";
                    Audio609756.this.trackInfoDescription = item.description;
                    // The dialog opens at the top; onSaveInstanceState overwrites this value with
                    // the live scroll position while the dialog stays open.
                    Audio609756.this.trackInfoScrollY = 0;
                    Audio609756.this.showingTrackInfo = true;
                    Audio609756.this.showDialog(2);
                    Audio609756.this.differsFromLastHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Ends a lookup: infoLoader, pendingItem and the shown track-info fields are cleared.
     */
    void resetTrackInfo() {
        this.infoLoader = null;
        this.pendingItem = null;
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = null;
        this.trackInfoShoutcast = this.trackInfoDescription = null;
    }
    
    /**
     * Info freshly fetched for an item's URL is shown from the top of the dialog.
     */
    void showTrackInfoFromURL() {
        this.trackInfoScrollY = 0;
    }
    
    /**
     * The controls show the service's playback state again.
     */
    void reflectStatus() {
        this.refreshControls();
    }
    
    /**
     * Tints the shuffle button by mode. SHUFFLE only switches the tint to activeColor and keeps
     * whatever drawable the button has; SEQUENTIAL and any other mode set the shuffle drawable
     * with inactiveColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the mode to the activity's list and to the service's list, shuffling on SHUFFLE,
     * then stores it and shows the optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled again only when the activity has no list or
            // hasSameOrder reports the two orders differ; setting SEQUENTIAL only changes the
            // field and does not restore any earlier order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE; getShuffleMode reads it back with valueOf,
        // and commit writes it before returning.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu entries pass null, so choosing a mode there is silent, while the indicator button
        // passes a message for the toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Picks drawable and tint per repeat mode: OFF shows the plain repeat icon in inactiveColor,
     * ONE_TRACK the repeat-one icon in activeColor, ALL_TRACKS the plain repeat icon in
     * activeColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * The service gets the mode through its setter and the activity's list through its field, then
     * the mode is stored under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Both buttons share one click listener, so callers tell them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Play is shown and pause hidden unless the service is playing this list, so a session
     * on another list shows the play button.
     */
    private void updateControls(final boolean playing) {
        final boolean playingHere = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        // When both buttons exist exactly one of them is visible; the views are looked up lazily
        // like the other controls.
        if (this.playButton != null) {
            this.playButton.setVisibility(playingHere ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playingHere ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for it; CacheSyncTask uses it to decide whether a cache record may stay
     * marked as downloaded.
     */
    private boolean isCachedFileValid(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachedFilePath(fileName)).exists();
    }
    
    /**
     * True for a non-null URI other than lastBadHtml. With lastBadHtml holding U, a lookup for U
     * returns false and onPrepareDialog shows empty info at once; a null URI also returns false.
     */
    private boolean differsFromLastHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * Used when canWriteSettings is false. The pending fields are stored, and OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult then rechecks
     * the grant and re-enters startSetAs with the stored values.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                Intent intent;
                switch (which) {
                    default: {
                        Audio609756.this.pendingRequestCode = -1;
                        Audio609756.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio609756.this.pendingRequestCode = -1;
                        Audio609756.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.prirodex.walii"));
                        Audio609756.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio609756.this.pendingRequestCode = -1;
                Audio609756.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Carries the service's current track over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no list yet, the new
        // list is handed over as it is.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareCompare();
                // If isIdenticalTo reports that the service's list matches the activity's current
                // list, the new list is handed over with only the player state copied. Otherwise a
                // list that is not the same playlist makes the method return, and the service
                // stays on its own list.
                if (!current.isIdenticalTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current index is carried over by item. The service list's index is kept
                    // when it still points at the service's current item; otherwise that item is
                    // searched in the new list, by item and then by URI. Example: index -1 with
                    // the current item at row 5 of the reloaded list gives the new list index 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state, which savePreferences later
                // stores as playerState.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * Ignores null or empty messages; the single Toast is created on first use with an empty text
     * and reused afterwards.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * color == -1 keeps the active color from the toolbar theme's primary text color. Without a
     * toolbar theme the active color stays at its constructor value. The inactive color is the
     * theme's secondary text color, or the active color when there is no theme.
     */
    private void applyThemeColors(final int color) {
        final int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (color == -1) {
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getFadedColor(ThemeUtils.wrap(this, toolbarTheme), this.activeColor);
        }
        // Transport buttons, the title and both time labels take activeColor.
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start from inactiveColor; updateShuffleIcon and updateRepeatIcon switch
        // them to activeColor when a mode is on.
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }
    
    /**
     * The checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, phone present for the ringtone type. The first one that fails shows a long
     * toast and nothing is started. The work itself is done by SetRingtoneService, which
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        AudioItem audioItem;
        // "mounted" is the value Environment reports when external storage is available for
        // reading and writing; any other state aborts with a toast naming the requested type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone only the ringtone type is refused; notification and alarm
                    // sounds still go ahead. hasPhone counts a missing TelephonyManager as a
                    // phone.
                    if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.prirodex.walii.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.prirodex.walii.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.prirodex.walii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * setTotalTime, setCurrentTime and setTrackTitle look up their view on first use and cache it;
     * with the view missing the call changes nothing on screen, and setTrackTitle still stores
     * statusText.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Sets the list's current index even when nothing can be played, then starts playback only
     * when the adapter has an item at that index and the service reference exists. The list is
     * handed to the service first so the TRACK_INDEX extra refers to it.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setRestorePosition(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.prirodex.walii.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the title view makes the next refreshControls rewrite the title from the
            // service's now-playing text.
            this.trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // then refreshes the controls; when bound they are refreshed right away.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshControls();
            }
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Builds the text audio_event from the activity type name.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its label for the error toasts. TYPE_ALARM gives alarm_sound;
     * any other value, such as the request code 3, throws IllegalArgumentException.
     */
    private String typeName(final int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }
    
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Rebuilds the list from the track resource arrays through the playlist manager. A builder
     * carrying the path, the stored modes and this class name becomes the manager's current
     * playlist before the EXPAND intent is sent; the intent carries the four array ids, the JSON
     * file name and a request to save after expanding. PlaylistManagerReceiver installs the result
     * on PLAYLIST_EXPANDED and hides the progress shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.prirodex.walii.Audio609756.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio609756_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio609756/playlist_1049555_591227_609756";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio609756_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609756_track_files);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609756_track_titles);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609756_track_descriptions);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609756_track_types);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.FILENAME", "Audio609756_playlist.json");
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAction();
    }
    
    /**
     * Shows the current list, restores the scroll row saved by savePreferences, then runs any
     * pending auto-play. Without a service the auto-play request is kept for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio609756));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list, so
                // a session already running or paused on this list is not restarted. Example:
                // autoPlayTrack 2 with the service paused here plays nothing and still clears
                // autoPlayTrack.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }
    
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.prirodex.walii.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Reads the stored mode, defaulting to OFF when none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a mode name. The fallback through the
     * list and then the service applies only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            valueOf = null;
        }
        Playlist.RepeatMode repeatMode = valueOf;
        if (valueOf == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            valueOf = null;
        }
        Playlist.ShuffleMode shuffleMode = valueOf;
        if (valueOf == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first completely visible row for refreshList, using row 0 when none is completely
     * visible, together with the list's player state and current index. Nothing is stored before
     * layoutManager exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True whenever the service holds a list that isSamePlaylist with this one, also while it is
     * stopped or paused; callers add isPlaying or a state check when they need actual playback.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so the check
     * passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Counts a missing TelephonyManager as a phone; only PHONE_TYPE_NONE, as reported by devices
     * without telephony, makes it false.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Shows refresh progress by expanding the menu item's action view; when the menu is not built
     * yet it only sets showRefreshProgress, which onCreateOptionsMenu acts on later.
     */
    private void updateRefreshAction() {
        boolean showRefreshProgress;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            showRefreshProgress = false;
        }
        else {
            showRefreshProgress = true;
        }
        this.showRefreshProgress = showRefreshProgress;
    }
    
    /**
     * Collapses the action view and drops any deferred progress request, so a later menu rebuild
     * does not show progress again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.showRefreshProgress = false;
    }
    
    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service, looking
     * the seek bar up anew on each call. When the service does not hold this list, the bar is
     * disabled and reset, the title shows no_track, the blink stops and the rows are redrawn.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before the service is ready only the bar is enabled and set to 0; duration and
                // position are read once it reports ready.
                if (this.audioService.isReady()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten when no title view is cached, no text was set or the
                    // text is no_track, so a message set by a broadcast is not overwritten on
                    // every refresh.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String currentTime = null;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    // A duration of -1 from the service is shown as 0:00, in the same way as an
                    // unknown position.
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    // The progress loop is started only while playing; a paused track keeps a
                    // still bar.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Only drags by the user
                // seek, and only while the service holds this list; the time label follows the
                // thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio609756.this.audioService != null) {
                            if (Audio609756.this.isPlayingThisPlaylist()) {
                                Audio609756.this.audioService.seekTo(progress);
                            }
                            Audio609756.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updateControls(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updateControls(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The list is handed to the manager as its current playlist before the SAVE intent, which
     * names the JSON file to write.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.prirodex.walii.Audio609756.PlaylistManager.action.SAVE", null, this, Audio609756_PlaylistManager.class);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.FILENAME", "Audio609756_playlist.json");
        Audio609756_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * The label is forced visible because the blink may have stopped on its invisible phase;
     * nothing happens before the label has been looked up.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the row position and its group id the action, which
     * onContextItemSelected switches on: 6 track info, 1 to 3 set as ringtone, notification or
     * alarm, 4 share, 11 to 19 cache and playback. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also left out on devices without a phone, matching the check
            // setRingtone makes again.
            if (this.ringtoneEnabled && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            this.addPlayerContextItems(contextMenu, position, item);
        }
    }
    
    /**
     * Groups 11-19: the cache actions follow the item's cache state and the play actions the
     * service's state; each is handled in onContextItemSelected.
     */
    private void addPlayerContextItems(final ContextMenu contextMenu, final int position, final AudioItem item) {
        // Cache entries follow the cache record: a cached item offers play from cache, reset and
        // delete; a queued or downloading one offers cancel; any other offers download-and-play
        // and download. Items that are not cacheable, or a missing cache service, get none of
        // these.
        if (item != null && item.isCacheable() && this.cacheService != null) {
            final CacheItem cacheItem = this.cacheService.getCacheItem(item.uri);
            if (cacheItem.cached) {
                contextMenu.add(15, position, 0, R.string.audio_context_menu_play_from_cache);
                contextMenu.add(18, position, 0, R.string.audio_context_menu_reset);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Pause or play, plus stop, appear for the service's current row of this list while it is
        // not stopped. Example: the current row paused gives play (14) and stop (17); any other
        // row gets only play (14).
        if (this.audioService != null && this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position) && !this.audioService.isStopped()) {
            contextMenu.add(this.audioService.isPlaying() ? 16 : 14, position, 0, this.audioService.isPlaying() ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        else {
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio609756_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the ThemeChecker reports the material theme.
        return activityHelper.isTheme(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 comes from requestWriteSettings. The result code is ignored because the
        // settings screen reports no grant, so canWriteSettings is checked again; on success
        // startSetAs continues with the stored request and may then ask for storage permission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.startSetAs(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the control buttons. Play, pause and stop need a service reference and do nothing
     * without one.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this activity's list to the service and starts it at the list's
                    // current index, or 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.prirodex.walii.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prirodex.walii.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on this list, prev and next are sent to the service; otherwise
                // the list's own index moves and the rows are redrawn, so the choice applies to
                // the next play.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode,
                // and shows a toast for the new state.
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info only records the item and shows progress dialog 3; onPrepareDialog then
        // starts the lookup from pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            default: {
                switch (groupId) {
                    // Download and play: a PendingIntent for AudioService's PLAY action, carrying
                    // row index, playlist id, manager action prefix, title and a PendingIntent
                    // that reloads the saved list, is given to the download so playback can start
                    // when it finishes. Live streams and items that are not cacheable are skipped.
                    case 11: {
                        if (this.playlist == null) {
                            return true;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                            return true;
                        }
                        // Each PendingIntent gets a fresh IdGenerator request code, since
                        // PendingIntents with the same request code and equal intents would
                        // resolve to the same token.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.prirodex.walii.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.prirodex.walii.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.prirodex.walii.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.prirodex.walii.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.prirodex.walii.extra.PLAYLIST_MANAGER_PREFIX", Audio609756_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.prirodex.walii.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio609756_PlaylistManager.createLoadIntent(this, "Audio609756_playlist.json");
                        playIntent.putExtra("com.prirodex.walii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true starts the cache service with the
                        // same PendingIntent.
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, true, service);
                            break;
                        }
                        final Intent downloadIntent = new Intent("com.prirodex.walii.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.prirodex.walii.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.prirodex.walii.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.prirodex.walii.extra.AUTOPLAY_INTENT", service);
                        this.startService(downloadIntent);
                        break;
                    }
                    case 12: {
                        if (this.playlist == null) {
                            return true;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                            return true;
                        }
                        // Download only uses the same two routes, without the autoplay
                        // PendingIntent.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                            return true;
                        }
                        intent = new Intent("com.prirodex.walii.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.prirodex.walii.extra.FROM_URI", item.uri);
                        intent.putExtra("com.prirodex.walii.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.uri);
                            }
                        }
                        return true;
                    }
                    // Play and play from cache both go through playTrack with the row index.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        break;
                    }
                    case 16: {
                        // Pause and stop act only when the row is the current one of the list the
                        // service holds; otherwise the selection is consumed with no effect.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setRestorePosition(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setRestorePosition(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    }
                    // Reset seeks the playing row to 0 and sets its cached play position to 0; for
                    // other rows only the cached position is reset. The rows are redrawn when
                    // anything changed.
                    case 18: {
                        if (this.audioService == null || this.playlist == null) {
                            return true;
                        }
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setRestorePosition(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPlayPosition(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setPlayPosition(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                    // Delete goes to the bound cache service, or through a DELETE intent when it
                    // is not bound.
                    case 19: {
                        if (this.playlist == null) {
                            return true;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null) {
                            return true;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item.uri);
                            return true;
                        }
                        intent = new Intent("com.prirodex.walii.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.prirodex.walii.extra.FROM_URI", item.uri);
                        this.startService(intent);
                        return true;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                // Reached after download-and-play and the play groups, which break out of the
                // inner switch instead of returning.
                eventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Set as ringtone, notification or alarm: without the write-settings grant the user is
            // sent to system settings first; with it startSetAs goes on to the storage permission.
            // A disabled feature breaks out and the selection is still reported handled.
            case 1: {
                if (!this.ringtoneEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.startSetAs(1, itemId);
                    return true;
                }
                this.requestWriteSettings(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.startSetAs(2, itemId);
                    return true;
                }
                this.requestWriteSettings(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.startSetAs(3, itemId);
                    return true;
                }
                this.requestWriteSettings(3, itemId);
                return true;
            }
            // Share sends the item's now-playing text as plain text through the system chooser, or
            // shows a toast when there is no list or item.
            case 4: {
                if (!this.shareEnabled) {
                    break;
                }
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String nowPlayingText;
                        // An empty share text is replaced by the listening_to string with the
                        // app's name.
                        if ((nowPlayingText = this.nowPlayingText(item)).length() == 0) {
                            nowPlayingText = this.getString(R.string.listening_to, ColorUtils.getAppName(this, this.appNameRes));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    return true;
                }
                break;
            }
        }
        // Disabled features and a share that built no intent end here, still consuming the
        // selection.
        return true;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts only; onStart registers the three receivers on this manager and onStop
        // unregisters them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio609756_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout, and
            // onToolbarSwatchReady finds them by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // All control buttons route their clicks to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = ColorUtils.getAppNameRes(this);
        }
        boolean pendingFetchInfo = false;
        // Restoring after recreation: pendingFetchInfo becomes true when the info dialog was
        // showing or a lookup was pending, which makes the list load below use a max age of 0.
        if (savedInstanceState != null) {
            pendingFetchInfo = (this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                pendingFetchInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once, before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once list and service are both ready; -1 means
            // none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is not already loading or expanding, an expandable list is requested
        // from the saved JSON through loadPlaylistService and arrives through
        // PlaylistManagerReceiver, while a plain list is built here from the four resource arrays
        // and shown at once.
        if (!Audio609756_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609756_track_types, R.array.Audio609756_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillis;
                if (!this.showingTrackInfo && !pendingFetchInfo) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylistService(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio609756/playlist_1049555_591227_609756";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio609756_track_files, R.array.Audio609756_track_titles, R.array.Audio609756_track_descriptions, R.array.Audio609756_track_types);
                trackBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.activityClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        }
        else {
            // The manager is already busy with this list, so its broadcast will deliver the
            // result. The flags are computed only on a fresh start, since a restored state already
            // holds them, and an expansion in progress shows refresh progress.
            if (savedInstanceState == null) {
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609756_track_types, R.array.Audio609756_track_files));
            }
            if (Audio609756_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Colors are applied once with the theme defaults; onToolbarSwatchReady applies them again
        // with the swatch color.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: each id is created once and reused until removeDialog, while
        // onPrepareDialog runs before every showing and fills in the contents.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // showingTrackInfo is cleared on OK or cancel, so onPrepareDialog and
                        // onSaveInstanceState stop treating the dialog as open.
                        Audio609756.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio609756.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and removes the dialog, so a
                // later lookup builds a new one; with no loader running nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio609756.this.infoLoader != null) {
                            Audio609756.this.infoLoader.cancel(true);
                            Audio609756.this.infoLoader = null;
                            Audio609756.this.pendingItem = null;
                            Audio609756.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share sits in the action bar with its own icon when shareInActionBar is set; otherwise
        // the entry is removed.
        if (this.shareInActionBar) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only while needRefresh is set; a deferred progress request from
        // updateRefreshAction is applied now that the item exists.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                this.updateRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // Cancelling and nulling the loader makes any callback still in flight drop its result,
        // since each callback checks infoLoader.
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before expansion, so refreshList can restore it when the
                // expanded list arrives.
                this.savePreferences();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries are handled only with a list; without one they go to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share builds its text from the service when it is ready: listening_to with the
            // now-playing text, unless that is no_track, plus the URI of a remote current item.
            // Otherwise it uses the list's current item, and listening_to with the app name when
            // both give nothing.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isReady()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.nowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ColorUtils.getAppName(this, this.appNameRes));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries apply the mode but leave handled false, so the superclass also
                // sees the item.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // An item counts as handled when this switch or the superclass handled it.
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and player state are stored on every pause, so refreshList can restore
        // the row later.
        this.savePreferences();
        this.retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is the track info dialog. Each section's heading, divider and text are shown
        // only when the text is non-empty and hidden otherwise, so one layout serves every
        // combination of fields.
        if (id == 2) {
            // Filled only while the dialog is marked as showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out; it
                            // is restored only when there is a description to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio609756.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem each time it is prepared. Live streams
            // query the stream status, assets read tags from the packaged file, and other items
            // read tags from their URL.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.differsFromLastHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        // Live streams go through Downloader unless this uri is the one whose
                        // last 7.html was bad. Such a failure stores the uri in lastBadHtml
                        // (Audio609756_StreamInfoListener), so asking again for the same stream shows the info at
                        // once with empty metadata and no new request.
                        final Audio609756_StreamInfoListener streamHelper = new Audio609756_StreamInfoListener(this, pendingItem);
                        final Downloader streamLoader = new Downloader(new Downloader.DownloadListener() {
                            @Override
                            public final void onStatusChanged(final String url, final int status) {
                                if (Audio609756.this.infoLoader != null) {
                                    streamHelper.onStatusChanged(url, status);
                                    // A failed lookup ends here with the toast, and its
                                    // onDownloaded is dropped.
                                    Audio609756.this.resetTrackInfo();
                                    Audio609756.this.handler.post(new Audio609756_ShowInfoFailure(Audio609756.this));
                                }
                            }
                            
                            @Override
                            public final void onDownloaded(final Download metadata) {
                                // Results are forwarded only while a loader is still registered as
                                // the active one.
                                if (Audio609756.this.infoLoader != null) {
                                    streamHelper.onDownloaded(metadata);
                                }
                            }
                        });
                        this.infoLoader = streamLoader;
                        streamLoader.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    // A stream whose last status query failed is shown at once with empty metadata
                    // and no new request.
                    this.showTrackInfo(pendingItem, Download.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final Audio609756_TagInfoCallback tagHelper = new Audio609756_TagInfoCallback(this, pendingItem);
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onResult(final TrackInfo result) {
                        // Tag results likewise reach Audio609756_TagInfoCallback only while a
                        // loader is registered.
                        if (Audio609756.this.infoLoader != null) {
                            tagHelper.onResult(result);
                        }
                    }
                };
                if (pendingItem.isAsset()) {
                    final AssetMetadataTask assetLoader = new AssetMetadataTask(listener);
                    this.infoLoader = assetLoader;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist.folder;
                        // Asset paths are the list folder joined to the URI, or the URI alone when
                        // the folder is null or empty; folder music and URI a.mp3 give
                        // music/a.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // When the asset cannot be opened the lookup ends and
                        // Audio609756_ShowItemInfo is posted for the item.
                        ex.printStackTrace();
                        this.infoLoader = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio609756_ShowItemInfo(this, pendingItem));
                        }
                        return;
                    }
                }
                final UrlMetadataTask remoteLoader = new UrlMetadataTask(listener);
                this.infoLoader = remoteLoader;
                remoteLoader.execute(new String[] { pendingItem.uri });
                return;
            }
            // With no pending item the progress dialog is removed on a later turn of the handler
            // rather than while it is still being prepared.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio609756.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                final MenuItem shuffleChoice = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = 0;
                switch (this.getRepeatMode()) {
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(itemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the set-as requests from startSetAs. An empty or denied grant does
        // nothing; the pending fields are cleared afterwards, also for codes passed to the
        // superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: an EXPANDED status expands again and a SAVED status
        // reloads the saved JSON; other statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio609756_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistService(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle extras) {
        super.onSaveInstanceState(extras);
        // The keys match those onCreate reads. The scroll position is taken from the live dialog
        // only while it is shown; otherwise no scroll key is written and onCreate reads 0.
        if (this.pendingItem != null) {
            extras.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        extras.putString("LastBad7Html", this.lastBadHtml);
        extras.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                extras.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        extras.putString("TrackInfoTitle", this.trackInfoTitle);
        extras.putString("TrackInfoAlbum", this.trackInfoAlbum);
        extras.putString("TrackInfoArtist", this.trackInfoArtist);
        extras.putString("TrackInfoYear", this.trackInfoYear);
        extras.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        extras.putString("TrackInfoDescription", this.trackInfoDescription);
        extras.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        extras.putBoolean("NeedRefreshAction", this.needRefresh);
        extras.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        extras.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Each start reads the player type, binds the audio and cache services unless a binding
        // exists, registers the three local receivers and refreshes the controls; refreshControls
        // runs again from onServiceConnected once the binding completes.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // The bind intent carries the START action with player type 0.
            final Intent intent = new Intent("com.prirodex.walii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prirodex.walii.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Audio events: state change, now-playing text, position, track change and error.
            final IntentFilter intentFilter = new IntentFilter("com.prirodex.walii.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prirodex.walii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prirodex.walii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prirodex.walii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prirodex.walii.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.prirodex.walii.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.prirodex.walii.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.prirodex.walii.Audio609756.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshControls();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on each stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio609756_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync task is cancelled, both services unbound and every receiver unregistered,
        // undoing onStart so the next onStart can repeat it.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views are dropped so the next start looks them up again, and refresh progress is hidden.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int themeColor) {
        // The music controls get the toolbar color as background unless it equals
        // COLOR_BACKGROUND; the theme color then goes to applyThemeColors, where -1 again means
        // the theme default.
        if (toolbarColor != COLOR_BACKGROUND) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(themeColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // audio_main supplies the views onCreate looks up, including the music_controls stub and
        // the recycler.
        this.setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.prirodex.walii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prirodex.walii.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles the manager's results. After a load or expansion, the manager's current
            // playlist replaces this list, takes the stored modes, and is merged with the
            // service's state by syncServicePlaylist before the list is redrawn.
            final String action = intent.getAction();
            final boolean loaded = "com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean reassign = true;
            if (loaded) {
                // reassign is false when there is no service or the service holds a different
                // list; a service with no list is reassigned.
                if (Audio609756.this.audioService == null || Audio609756.this.audioService.getPlaylist() != null && !Audio609756.this.audioService.getPlaylist().isSamePlaylist(Audio609756.this.playlist)) {
                    reassign = false;
                }
                final Playlist.RepeatMode repeatMode = Audio609756.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio609756.this.getShuffleMode();
                final Playlist currentPlaylist = Audio609756_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio609756.this.playlist = currentPlaylist;
                    Audio609756.this.playlist.repeatMode = repeatMode;
                    Audio609756.this.playlist.shuffleMode = shuffleMode;
                    Audio609756.this.syncServicePlaylist(Audio609756.this.playlist);
                    Audio609756.this.refreshList();
                    Audio609756.this.updateShuffleIcon(Audio609756.this.getShuffleMode());
                    Audio609756.this.updateRepeatIcon(Audio609756.this.getRepeatMode());
                    Audio609756.this.savePlaylist();
                    if (reassign) {
                        Audio609756.this.audioService.setPlaylist(Audio609756.this.playlist);
                        Audio609756.this.audioService.startPosition = 0;
                    }
                    Audio609756.this.refreshControls();
                    // As in onServiceConnected, a paused session on this list resumes the blink.
                    if (Audio609756.this.audioService != null && Audio609756.this.isPlayingThisPlaylist() && Audio609756.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio609756.this.blinker != null) {
                        Audio609756.this.blinker.start();
                    }
                }
                return;
            }
            // No saved list could be loaded, so the list is rebuilt from the resource arrays.
            if ("com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio609756.this.expandPlaylist();
                return;
            }
            if ("com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio609756.this.audioService == null || Audio609756.this.audioService.getPlaylist() != null && !Audio609756.this.audioService.getPlaylist().isSamePlaylist(Audio609756.this.playlist)) {
                    reassign = false;
                }
                final Playlist.RepeatMode repeatMode = Audio609756.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio609756.this.getShuffleMode();
                final Playlist currentPlaylist = Audio609756_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio609756.this.playlist = currentPlaylist;
                    Audio609756.this.playlist.repeatMode = repeatMode;
                    Audio609756.this.playlist.shuffleMode = shuffleMode;
                    Audio609756.this.syncServicePlaylist(Audio609756.this.playlist);
                    Audio609756.this.refreshList();
                    Audio609756.this.updateShuffleIcon(Audio609756.this.getShuffleMode());
                    Audio609756.this.updateRepeatIcon(Audio609756.this.getRepeatMode());
                    if (reassign) {
                        Audio609756.this.audioService.setPlaylist(Audio609756.this.playlist);
                        Audio609756.this.audioService.startPosition = 0;
                    }
                }
                // Progress ends here whether or not the manager delivered a list.
                Audio609756.this.hideRefreshAction();
                return;
            }
            if (!"com.prirodex.walii.Audio609756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prirodex.walii.Audio609756.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, and it hides the refresh progress; valueOf
                // throws IllegalArgumentException for a status name it does not know.
                final String stringExtra = intent.getStringExtra("com.prirodex.walii.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio609756.this.hideRefreshAction();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service holds another list, so playback started
            // from another screen does not move these controls.
            if (!Audio609756.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.prirodex.walii.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.prirodex.walii.extra.STATE");
                intent.getIntExtra("com.prirodex.walii.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the pause button and the new title and resets the bar before
                    // any position arrives.
                    case Preparing:
                        if (Audio609756.this.audioService != null) {
                            Audio609756.this.setTrackTitle(Audio609756.this.audioService.getNowPlayingText());
                        }
                        Audio609756.this.updateControls(true);
                        Audio609756.this.stopBlink();
                        if (Audio609756.this.seekBar != null) {
                            Audio609756.this.seekBar.setProgress(0);
                        }
                        Audio609756.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets bar and time and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (Audio609756.this.seekBar == null) {
                            Audio609756.this.seekBar = (SeekBar)Audio609756.this.findViewById(R.id.seekbar);
                        }
                        if (Audio609756.this.seekBar != null) {
                            Audio609756.this.seekBar.setProgress(0);
                        }
                        Audio609756.this.setCurrentTime("0:00");
                        Audio609756.this.updateControls(false);
                        Audio609756.this.stopBlink();
                        if (Audio609756.this.statusText != null && !Audio609756.this.statusText.equals(Audio609756.this.getString(R.string.no_track))) {
                            Audio609756.this.setTrackTitle("");
                            break;
                        }
                        break;
                    // Playing runs refreshControls, which reads the duration and restarts the
                    // progress loop.
                    case Playing:
                        Audio609756.this.refreshControls();
                        Audio609756.this.updateControls(true);
                        Audio609756.this.stopBlink();
                        break;
                    // Paused shows play and starts the blink.
                    case Paused:
                        Audio609756.this.updateControls(false);
                        if (Audio609756.this.blinker != null) {
                            Audio609756.this.blinker.start();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the adapter can show the new
                // state.
                final RecyclerView.Adapter adapter = Audio609756.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.prirodex.walii.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label directly from the broadcast value,
                // without asking the service.
                if (Audio609756.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.prirodex.walii.extra.SEEK_POSITION", 0);
                    Audio609756.this.seekBar.setProgress(intExtra);
                    Audio609756.this.setCurrentTime(TimeFormat.format(intExtra));
                }
            }
            else if ("com.prirodex.walii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.prirodex.walii.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a non-empty text is blanked unless the
                // title already shows no_track.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Audio609756.this.audioService != null && Audio609756.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio609756.this.statusText != null && !Audio609756.this.statusText.equals(Audio609756.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                }
                else {
                    stringExtra = Audio609756.this.getString(R.string.no_track);
                }
                Audio609756.this.setTrackTitle(stringExtra);
            }
            else if (!"com.prirodex.walii.broadcast.TRACK_CHANGED".equals(action) && "com.prirodex.walii.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.prirodex.walii.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio609756.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }
    
    /**
     * Reconciles cache records with the files on disk and with the service's playback on a
     * background thread, then redraws the rows if anything changed. It reads the playlist and both
     * services through activity from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio609756 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.getCount();
                    changed = false;
                    // The loop checks isCancelled on each row, so the cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A record marked cached loses the mark when caching is off or its
                                // file is gone; a DOWNLOADED record not marked cached gains the
                                // mark if its file is valid and is otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.isCachedFileValid(cacheItem.cacheFile))) {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileValid(cacheItem.cacheFile)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state is read from the record fetched before the updates above.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are downloaded when auto-download is on, unless they
                                // are live streams or not cacheable; a PLAYING or STREAMING record
                                // on any row other than the service's current one is set to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves that record as it is.
                            if (sameList && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run.
                    final int count = this.activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.isCachedFileValid(cacheItem.cacheFile)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileValid(cacheItem.cacheFile)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            // The rows are redrawn only for a run that was not cancelled and changed something.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
