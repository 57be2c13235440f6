/*
 * Plays one section's tracks. onCreate asks Audio609764_PlaylistManager to load the saved list.
 * The manager's broadcasts, heard by Receiver, either hand over the loaded list or lead to an
 * expansion from resource arrays. syncServicePlaylist passes the list to the bound AudioService,
 * and the service's broadcasts drive refreshControls. Track info uses the managed-dialog
 * framework: the context menu stores pendingItem and shows the progress dialog, whose
 * onPrepareDialog starts a loader, and a nested helper then fills the package-visible trackInfo
 * fields and shows the info dialog. The binding and the receiver live only between onStart and
 * onStop.
 */
package com.prirodex.walii;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio screen of section 609764: lists the section's tracks, kept by its playlist manager,
 * plays them through AudioService with the music controls, and shows the track info of a track
 * through its nested helpers StreamInfoListener, TagInfoCallback, ShowItemInfo and ShowInfoFailure.
 */
public class Audio609764 extends AndromoActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AudioListAdapter.AdapterItemListener, AudioListAdapter.AdapterClickListener {

    /**
     * The file name under which the manager loads and saves this list.
     */
    private static final String PLAYLIST_FILE = "Audio609764_playlist.json";
    /**
     * Carries the track index with a player action; actions that need no track pass -1.
     */
    private static final String EXTRA_TRACK_INDEX = "com.prirodex.walii.extra.TRACK_INDEX";

    /**
     * The context-menu action is carried as the menu group id, and the item id carries the track
     * position.
     */
    private static final int CONTEXT_MENU_GET_INFO = 6;

    /**
     * These are ids for the showDialog, onCreateDialog and onPrepareDialog framework.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created while the activity is built, so it posts to the main thread; the info helpers run
     * through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * A single instance, so onStop unregisters the same object that onStart registered.
     */
    private final Receiver receiver = new Receiver();

    /**
     * Null until the manager reports a loaded or expanded list; most actions return early until
     * then.
     */
    private Playlist playlist;
    /**
     * Set when the service connects and cleared on disconnect and in onStop; every use checks it
     * for null.
     */
    private AudioService audioService;
    /**
     * Records whether bindService succeeded, so onStop unbinds only a real binding.
     */
    private boolean playerBound;

    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView trackTitleView, timeCurrentView, timeTotalView;
    private ImageButton playButton, pauseButton;
    /**
     * Set in onCreateOptionsMenu. The refreshing flag keeps the wanted state in case an expansion
     * starts before the menu exists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    /**
     * Inflated with the info dialog in onCreateDialog; onPrepareDialog and showTrackInfoFromURL
     * write into it.
     */
    private View trackInfoView;

    /**
     * The item that the progress dialog looks up when it is prepared; resetTrackInfo clears it.
     */
    AudioItem pendingItem;
    /**
     * The running loader, kept so that the cancel listener and onDestroy can stop it.
     */
    TrackInfoLoader<?, ?> currentTask;
    /**
     * The live stream whose status page failed last; its info is then shown without a lookup.
     */
    volatile String lastBadHtml;
    /**
     * The helpers write these fields and onPrepareDialog reads them; a null or empty value hides
     * its section, and only the title has a fallback text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up; its dismiss listener clears it.
     */
    boolean showingTrackInfo;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // Once the service is known, the list is pushed to it and the controls are redrawn
            // from its state.
            Audio609764.this.audioService = (AudioService) binder.service.get();
            syncServicePlaylist();
            refreshControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Later calls see null and skip all service work.
            Audio609764.this.audioService = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already called setContentView() and installed the toolbar, so the
        // views looked up below exist.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609764_activity_title);

        // The music controls live in a stub, so they must be inflated before findViewById can
        // reach their views.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        musicControls.setLayoutResource(R.layout.music_controls);
        musicControls.inflate();
        this.trackTitleView = (TextView) findViewById(R.id.track_title);
        this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        this.timeTotalView = (TextView) findViewById(R.id.time_total);
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.playButton = (ImageButton) findViewById(R.id.play);
        this.pauseButton = (ImageButton) findViewById(R.id.pause);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // Like its menu, this screen offers neither shuffle nor repeat.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setVisibility(View.GONE);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This screen is passed to the adapter three times; the adapter has no list until
        // adoptPlaylist.
        this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio609764));

        // The saved list is loaded; the manager answers PLAYLIST_NOT_LOADED when there is none,
        // and the list is then expanded from the resources. A load or expand already running
        // answers this screen too.
        if (!Audio609764_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audio609764_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        } else if (Audio609764_PlaylistManager.isExpanding(this)) {
            showRefreshing(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent("com.prirodex.walii.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.prirodex.walii.extra.PLAYER_TYPE", 0);
        // BIND_AUTO_CREATE creates the service if it is not running; the result tells onStop
        // whether to unbind.
        this.playerBound = bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        // Each short name is prefixed, for example STATE_CHANGED becomes
        // com.prirodex.walii.broadcast.STATE_CHANGED; Receiver tells some of them apart by suffix.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.prirodex.walii.broadcast." + action);
        }
        filter.addAction(Audio609764_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio609764_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio609764_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio609764_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.receiver, filter);
        // Draws the controls at once; until the service connects they show no track.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only while the manager is idle, so a save does not overlap a running
        // load or expansion.
        if (this.playlist != null && !Audio609764_PlaylistManager.isSavingOrExpanding(this) && !Audio609764_PlaylistManager.isLoadingOrExpanding(this)) {
            // The list reaches the manager through its static slot before the save intent starts.
            Audio609764_PlaylistManager.setCurrentPlaylist(this.playlist);
            startService(new Intent(Audio609764_PlaylistManager.ACTION_SAVE, null, this, Audio609764_PlaylistManager.class)
                    .putExtra(Audio609764_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
        }
        if (this.playerBound) {
            unbindService(this.playerConnection);
            this.playerBound = false;
        }
        // Cleared here at once, because unbinding does not call onServiceDisconnected.
        this.audioService = null;
        this.broadcastManager.unregisterReceiver(this.receiver);
    }

    /**
     * On return the list is expanded again if that was the manager's last work, or reloaded if
     * it was a save.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reads the manager's last recorded status; any other value leaves the held list as it is.
        PlaylistStatus status = Audio609764_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            startService(Audio609764_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any lookup still running before the screen goes, then clears the lookup fields.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
        }
        resetTrackInfo();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Only refresh is an action of this screen.
        for (int id : new int[] {R.id.share, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode}) {
            menu.removeItem(id);
        }
        // Kept for showRefreshing, which is called at once so an expansion started before the menu
        // existed shows its progress.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        showRefreshing(this.refreshing);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh rebuilds the list from the resource arrays, replacing the list that was
            // loaded.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The builder gives the list its id and folder; the manager adds the tracks of the four
     * arrays (fetching the feeds), answers PLAYLIST_EXPANDED and saves the list.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio609764/playlist_1049555_591227_609764";
        builder.activityClassName = getClass().getName();
        // The empty list goes to the manager through its static slot; the expand intent then fills
        // that same list.
        Audio609764_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(Audio609764_PlaylistManager.ACTION_EXPAND, null, this, Audio609764_PlaylistManager.class);
        intent.putExtra(Audio609764_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio609764_track_files);
        intent.putExtra(Audio609764_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio609764_track_titles);
        intent.putExtra(Audio609764_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio609764_track_descriptions);
        intent.putExtra(Audio609764_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio609764_track_types);
        intent.putExtra(Audio609764_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saving after the expansion means the next onCreate finds a saved list and loads it
        // instead of expanding again.
        intent.putExtra(Audio609764_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // Progress stays on until Receiver hears PLAYLIST_EXPANDED or ERROR.
        showRefreshing(true);
    }

    /**
     * The refresh item shows its progress bar while the list is expanded.
     */
    private void showRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (this.refreshMenuItem != null) {
            if (refreshing) {
                // expandActionView shows the refresh item's action view, and collapseActionView
                // hides it again.
                this.refreshMenuItem.expandActionView();
            } else {
                this.refreshMenuItem.collapseActionView();
            }
        }
    }

    /**
     * A loaded or expanded list is shown with the repeat and shuffle modes the user chose last.
     */
    private void adoptPlaylist(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("com.prirodex.walii.AudioActivity", Context.MODE_PRIVATE);
        // The modes come from the com.prirodex.walii.AudioActivity preferences file, with OFF and
        // SEQUENTIAL when nothing is stored.
        loaded.repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        loaded.shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        // The list records this screen's class name, as expandPlaylist does.
        loaded.activityClassName = getClass().getName();
        this.playlist = loaded;
        // The service gets the list first, then the adapter, and only then are the controls
        // redrawn.
        syncServicePlaylist();
        ((AudioListAdapter) this.recyclerView.getAdapter()).setPlaylist(loaded);
        refreshControls();
    }

    /**
     * A service without a list gets this one. A service playing this list (the same id) gets the
     * new instance, with its playing track marked there; a service playing another list keeps it.
     */
    private void syncServicePlaylist() {
        if (this.audioService == null || this.playlist == null) {
            return;
        }
        Playlist servicePlaylist = this.audioService.getPlaylist();
        // Example: an idle service holding an empty list simply takes this one.
        if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
            this.audioService.setPlaylist(this.playlist);
        } else if (servicePlaylist != this.playlist && this.playlist.isSamePlaylist(servicePlaylist)) {
            this.playlist.setCurrentIndex(this.playlist.indexOf(this.audioService.getCurrentItem()));
            this.playlist.playerState = this.audioService.getState();
            this.audioService.setPlaylist(this.playlist);
        }
    }

    private boolean isPlayingThisList() {
        // Compared through isSamePlaylist, as in syncServicePlaylist, so a reloaded copy still
        // counts as this list.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void startPlayerAction(String action, int index) {
        // Player actions go out as startService intents, with each action string taken from the
        // service's getters.
        startService(new Intent(action, null, this, AudioService.class).putExtra(EXTRA_TRACK_INDEX, index));
    }

    /**
     * The controls show the service's state while it plays this list, and no track otherwise.
     */
    private void refreshControls() {
        // A stopped service, or one playing another list, shows as idle here.
        boolean ours = isPlayingThisList() && !this.audioService.isStopped();
        boolean ready = ours && this.audioService.isReady();
        boolean playing = ours && !this.audioService.isPaused();
        this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        // Position and duration are -1 unless the player is ready, and Math.max clamps them to 0.
        // Example: a ready track with duration 180000 gives a bar of max 180000 that is enabled;
        // an unready one gives max 0 and a disabled bar.
        int position = ready ? this.audioService.getPosition() : -1;
        int duration = ready ? this.audioService.getDuration() : -1;
        this.seekBar.setEnabled(duration > 0);
        this.seekBar.setMax(Math.max(duration, 0));
        this.seekBar.setProgress(Math.max(position, 0));
        this.timeCurrentView.setText(TimeFormat.format(Math.max(position, 0)));
        this.timeTotalView.setText(TimeFormat.format(Math.max(duration, 0)));
        this.trackTitleView.setText(ours ? this.audioService.getNowPlayingText() : getString(R.string.no_track));
        // The rows are redrawn so that the current-track mark follows the service.
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * A tapped row plays its track.
     */
    @Override
    public void onItemClick(int position) {
        // Ignored until both the service and the list exist. The list is set on the service first,
        // so a tap switches the service away from whatever list it held.
        if (position >= 0 && this.audioService != null && this.playlist != null) {
            this.audioService.setPlaylist(this.playlist);
            startPlayerAction(this.audioService.getPlayAction(), position);
        }
    }

    @Override
    public void onClick(View v) {
        if (this.audioService == null || this.playlist == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            this.audioService.setPlaylist(this.playlist);
            // Play starts at the list's current index, which prev and next move while nothing of
            // this list plays.
            startPlayerAction(this.audioService.getPlayAction(), this.playlist.getCurrentIndex());
        } else if (id == R.id.pause) {
            // Pause, next and prev carry -1, since they need no track index.
            startPlayerAction(this.audioService.getPauseAction(), -1);
        } else if (isPlayingThisList()) {
            // Only the prev and next buttons reach this branch, so anything other than next means
            // prev.
            startPlayerAction(id == R.id.next ? this.audioService.getNextAction() : this.audioService.getPrevAction(), -1);
        } else {
            // Without playback here, prev and next only move the list's current track.
            if (id == R.id.next) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
            } else {
                this.playlist.previous();
            }
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the user's drags seek; setProgress calls from refreshControls and Receiver arrive
        // with fromUser false.
        if (fromUser && isPlayingThisList()) {
            this.audioService.seekTo(progress);
            this.timeCurrentView.setText(TimeFormat.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GET_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Other groups, and positions that hold no item, go to the framework.
        AudioItem item = menuItem.getGroupId() == CONTEXT_MENU_GET_INFO && this.playlist != null ? this.playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        // Preparing the progress dialog starts the lookup of the pending item.
        this.pendingItem = item;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // A cancelled loader reports nothing.
                    if (Audio609764.this.currentTask != null) {
                        Audio609764.this.currentTask.cancel(true);
                    }
                    resetTrackInfo();
                }
            });
            return progressDialog;
        } else if (id == DIALOG_TRACK_INFO) {
            // Kept in trackInfoView so that onPrepareDialog can fill it each time the dialog is
            // shown.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Closed, it is removed, so the next track's info is a new dialog,
                            // prepared again on every host.
                            Audio609764.this.showingTrackInfo = false;
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            // A null or empty title falls back to track_has_no_title, while the other sections are
            // hidden instead.
            title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // onPrepareDialog runs on every showDialog and when the dialog is restored, so each
            // showing of the progress dialog starts a lookup.
            startTrackInfoLookup(this.pendingItem);
        }
    }

    /**
     * A live stream is asked for its figures (unless its status page failed last time), an asset
     * or a remote file for its tags. The helpers then show dialog 2, or toast a failure.
     */
    private void startTrackInfoLookup(AudioItem item) {
        if (item == null) {
            // A progress dialog restored without its item is closed: its lookup is lost.
            this.handler.post(new ShowInfoFailure(this));
        } else if (item.type.isLiveStream()) {
            // A stream whose uri equals lastBadHtml, the text that StreamInfoListener keeps on
            // codes -3 and -1, skips the download and shows only the item's own title and
            // description.
            if (!item.uri.equals(this.lastBadHtml)) {
                Downloader downloader = new Downloader(new StreamInfoListener(this, item));
                this.currentTask = downloader;
                downloader.execute(item.uri);
            } else {
                this.handler.post(new ShowItemInfo(this, item));
            }
        } else if (item.isAsset()) {
            try {
                // Assets open under the list's folder: a uri a.mp3 in folder F opens F/a.mp3.
                // playlist is set here because the item came from it.
                AssetFileDescriptor fd = getAssets().openFd(this.playlist.folder + "/" + item.uri);
                AssetMetadataTask task = new AssetMetadataTask(new TagInfoCallback(this, item));
                this.currentTask = task;
                task.execute(fd);
            } catch (IOException e) {
                e.printStackTrace();
                this.handler.post(new ShowInfoFailure(this));
            }
        } else {
            // Any other item is read from its uri by UrlMetadataTask.
            UrlMetadataTask task = new UrlMetadataTask(new TagInfoCallback(this, item));
            this.currentTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * A section's heading, line and text are shown together, and hidden when the value is empty.
     */
    private void showSection(int headingId, int lineId, int textId, String value) {
        // Example: a value of "" hides the heading, the line and the text; "1999" shows all three.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) this.trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Shows the track info of an item with the figures of its stream; the empty Download of a
     * failed lookup is told by a toast.
     */
    void showTrackInfo(AudioItem item, Download download) {
        // resetTrackInfo also drops currentTask and pendingItem, so the finished loader is no
        // longer held.
        resetTrackInfo();
        // The check is by identity, so only the very instance that Download.empty() returns counts
        // as a failure.
        if (download == Download.empty()) {
            this.handler.post(new ShowInfoFailure(this));
            return;
        }
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        String newline = System.getProperty("line.separator");
        String song = download.getSongTitle();
        // The stream's current song follows the item title after a blank line.
        this.trackInfoTitle = song.length() > 0 ? item.title + newline + newline + song : item.title;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // A streamStatus of 0 reads as offline and any other value as online. The listener counts
        // and the bitrate follow on their own lines through the metadata_ format strings.
        this.trackInfoShoutcast = getString(download.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline + getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners)
                + newline + getString(R.string.metadata_peak_listeners, download.peakListeners)
                + newline + getString(R.string.metadata_max_listeners, download.maxListeners)
                + newline + getString(R.string.metadata_bitrate, download.bitrate);
        this.trackInfoDescription = item.description;
        showTrackInfoFromURL();
        this.showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Info freshly fetched for an item is shown from the top of the dialog.
     */
    void showTrackInfoFromURL() {
        if (this.trackInfoView != null) {
            this.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Ends a lookup: the running loader, the pending item and the shown fields are cleared.
     */
    void resetTrackInfo() {
        // Called before each fill, on cancel and in onDestroy; it leaves showingTrackInfo and the
        // dialogs alone.
        this.currentTask = null;
        this.pendingItem = null;
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = null;
        this.trackInfoShoutcast = this.trackInfoDescription = null;
    }

    /**
     * The controls show the service's playback state again.
     */
    void reflectStatus() {
        refreshControls();
    }

    /**
     * Hears the player (state, track, position, text, error) and the playlist manager.
     */
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio609764_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Loaded and expanded lists alike are taken from the manager's static slot.
                adoptPlaylist(Audio609764_PlaylistManager.getCurrentPlaylist());
            } else if (Audio609764_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Audio609764_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                adoptPlaylist(Audio609764_PlaylistManager.getCurrentPlaylist());
                // Only an expansion or an error ends the refresh progress; a load never starts it.
                showRefreshing(false);
            } else if (Audio609764_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                showRefreshing(false);
            } else if (action.endsWith(".POSITION_CHANGED")) {
                // Another screen's playback leaves these controls alone.
                if (isPlayingThisList()) {
                    // The position is 0 when the extra is missing.
                    int position = intent.getIntExtra("com.prirodex.walii.extra.SEEK_POSITION", 0);
                    Audio609764.this.seekBar.setProgress(position);
                    Audio609764.this.timeCurrentView.setText(TimeFormat.format(position));
                }
            } else if (action.endsWith(".ERROR")) {
                if (isPlayingThisList()) {
                    // The error text replaces the track title until the controls are next
                    // refreshed.
                    Audio609764.this.trackTitleView.setText(intent.getStringExtra("com.prirodex.walii.extra.ERROR_MESSAGE"));
                }
            } else {
                // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED all redraw the whole
                // set of controls.
                refreshControls();
            }
        }
    }

    /**
     * Download callbacks for one item of the activity.
     */
    static final class StreamInfoListener implements Downloader.DownloadListener {
        final Audio609764 activity;
        final AudioItem item;

        StreamInfoListener(Audio609764 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDownloaded(Download download) {
            this.activity.showTrackInfo(this.item, download);
        }

        @Override
        public final void onStatusChanged(String response, int errorCode) {
            switch(errorCode) {
            // Codes -3 and -1 keep the response text in lastBadHtml; other codes are ignored.
            case -3:
            case -1:
                this.activity.lastBadHtml = response;
            default:
            }
        }
    }

    /**
     * Serves both asset and remote-file lookups: the result supplies artist, album and year, and
     * the item supplies the title and description.
     */
    static final class TagInfoCallback implements TrackInfoCallback {
        final Audio609764 activity;
        final AudioItem item;

        TagInfoCallback(Audio609764 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo trackInfo) {
            // Fills the track info fields, then shows the track info dialog.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.resetTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            // With null trackInfo, artist, album and year become empty, so values from an earlier item
            // are not shown.
            if(trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }

            // Tag lookups carry no stream figures, so that section is hidden.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.showTrackInfoFromURL();
            // Set before showDialog so the dialog sees track info as showing.
            this.activity.showingTrackInfo = true;
            this.activity.reflectStatus();
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the same track info dialog when no lookup result is used, filled only with the item's
     * title and description.
     */
    static final class ShowItemInfo implements Runnable {
        final Audio609764 activity;
        final AudioItem item;

        ShowItemInfo(Audio609764 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.resetTrackInfo();
            // Here the controls are refreshed before the fields are set, which changes nothing,
            // since refreshControls reads none of these fields.
            this.activity.reflectStatus();
            this.activity.trackInfoTitle = this.item.title;
            // The remaining fields are blanked so values from an earlier item do not show.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.showTrackInfoFromURL();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when no info can be shown: a restored progress dialog without an item, a failed asset
     * open, or an empty Download.
     */
    static final class ShowInfoFailure implements Runnable {
        final Audio609764 activity;

        ShowInfoFailure(Audio609764 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes the progress dialog and tells the user by toast that track info could not be fetched.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
