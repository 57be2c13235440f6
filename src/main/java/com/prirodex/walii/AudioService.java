/*
 * Plays the tracks of a Playlist through a fresh MediaPlayer for each track. Start commands feed
 * playTrack and prepareTrack, which prepare the player asynchronously. The listeners then start,
 * advance or stop playback, and every change goes through setState, which broadcasts it and copies
 * it into the playlist. The static instance lets playlist managers reach the service from any
 * thread: their hooks post onto the main-thread handler, so the fields are only touched on the
 * main thread. A PLAY for a list the service does not hold waits in pendingPlaylistId until
 * onPlaylistLoaded delivers that list.
 */
package com.prirodex.walii;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays a Playlist with a MediaPlayer. It is started by the play, pause, stop, next and previous
 * actions and bound by the screens, which reach it through a LocalBinder. Every change is sent as
 * a local broadcast, and the playlist's current index and playerState follow the player.
 */
public class AudioService extends Service {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; isReady is false then, so
     * position, duration and seeking are unavailable.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Start-command actions; screens get them through the getters below to build their intents.
     */
    private static final String ACTION_PLAY = "com.prirodex.walii.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.prirodex.walii.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.prirodex.walii.audio.action.STOP";
    private static final String ACTION_NEXT = "com.prirodex.walii.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.prirodex.walii.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.prirodex.walii.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.prirodex.walii.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.prirodex.walii.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.prirodex.walii.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Carries state.name(), so receivers read the enum constant's name rather than an ordinal.
     */
    private static final String EXTRA_STATE = "com.prirodex.walii.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.prirodex.walii.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.prirodex.walii.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.prirodex.walii.extra.ERROR_MESSAGE";

    /**
     * Actions of the local broadcasts; each is built by newBroadcast.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.prirodex.walii.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.prirodex.walii.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.prirodex.walii.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.prirodex.walii.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.prirodex.walii.broadcast.ERROR";

    /**
     * The channel is registered in onCreate on Android O and later, before any startForeground
     * uses it.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the hooks the playlist managers call from their worker thread. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in seconds; 0 is its beginning. Read once, then reset. */
    public int startPosition;

    /**
     * Bound to the main looper, so the manager hooks, the position loop and playback all run on
     * one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Never null: prepareTrack uses "" when a track has no title.
     */
    private String nowPlayingText = "";
    /**
     * True only when the data source string is a network URL; assets and cached files give false.
     */
    private boolean streaming;
    private boolean restorePosition;
    /**
     * Seconds to skip to in onPrepared; taken from startPosition for each newly prepared track.
     */
    private int seekPosition;
    /**
     * Echoed in every state broadcast; updated from the bind intent and from each PLAY, and kept
     * when the extra is absent.
     */
    private int playerType;

    /** The autoplay PLAY waiting for its playlist to be loaded: the list's id and the track. */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is set; -1 lets playTrack pick the current or first
     * track.
     */
    private int pendingTrackIndex = -1;

    /**
     * A playlist manager loaded a fresh playlist. A play request waiting for the list with its id
     * plays now.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once into a local, so a concurrent onDestroy cannot null it
        // between the check and the post.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each PLAY overwrites the pending id, so only the latest waiting list plays;
                    // a list with another id, or one that arrives after the wait was cleared, is
                    // ignored.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.playTrack(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a list into this new one. When the service holds a list with
     * that id, it takes the new list, and the playing track is carried over to it.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (expanded.isSamePlaylist(service.playlist)) {
                        // The expanded list may not contain the playing track; then its own
                        // current index is kept and the playback state is not copied.
                        int index = service.currentItem != null ? expanded.indexOf(service.currentItem) : -1;
                        if (index != -1) {
                            expanded.setCurrentIndex(index);
                            // Screens that read the new list's playerState then see the running
                            // playback. The old list is set to Stopped by setPlaylist because it
                            // is a different object.
                            expanded.playerState = service.state;
                        }
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Drops callbacks from any player other than the current one, for example one replaced
            // by prepareTrack.
            if (mp != AudioService.this.player) {
                return;
            }
            if (AudioService.this.seekPosition > 0) {
                // Converts seconds to milliseconds: a startPosition of 90 seeks to 90000 ms before
                // playback begins.
                mp.seekTo(AudioService.this.seekPosition * 1000);
            }
            mp.start();
            // Puts the service in the foreground and starts the once-a-second position broadcasts.
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != AudioService.this.player) {
                return;
            }
            // The repeat and shuffle modes of the list decide the next track, if any.
            if (AudioService.this.playlist != null && AudioService.this.playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                // next returned true and has already moved the list's current index, so
                // getCurrentItem is the following track.
                prepareTrack(AudioService.this.playlist.getCurrentItem());
            } else {
                // With no next track, the player is released and the service stops itself.
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == AudioService.this.player) {
                failTrack(AudioService.this.currentItem);
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion. Errors from a stale player are swallowed the same way.
            return true;
        }
    };

    /** Sends the position once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself once playback leaves Playing; setState also removes it on every
            // change.
            if (isPlaying()) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                // In whole seconds, from getPosition.
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                AudioService.this.broadcastManager.sendBroadcast(intent);
                AudioService.this.handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // NotificationChannel exists only from Android O; earlier versions ignore the channel id
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // Published last, so the hooks only see a service whose broadcast manager is set.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Clears the reference only if it still points here, so a newer instance stays reachable.
        if (instance == this) {
            instance = null;
        }
        // Drops the position loop and any hook runnables still queued for this service before the
        // player is released.
        this.handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        // A new binder is created for every bind; screens reach this service through it.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can get a null intent; it then matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The autoplay after a download names its list. A list the service does not hold is
            // loaded by its manager first, and onPlaylistLoaded then plays the track.
            if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                try {
                    // Asks the list's manager to load it; the play happens later in
                    // onPlaylistLoaded.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // With the load intent cancelled the wait is dropped, so a later load of that
                    // list does not start playback.
                    this.pendingPlaylistId = null;
                    broadcastError(e.toString());
                }
            } else {
                // Does nothing when no playlist is set.
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause during Preparing or Stopped is ignored, so the player is never null here.
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL lets the list choose the next track for a user skip; when next returns false
            // the current playback goes on.
            if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepareTrack(this.playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (this.playlist != null && this.playlist.previous()) {
                prepareTrack(this.playlist.getCurrentItem());
            }
        }
        // A killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Replaces the list without touching the player. A list the service no longer holds shows
     * no playback.
     */
    public void setPlaylist(Playlist playlist) {
        // Setting the same object again keeps its state; only a replaced list is marked Stopped.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    /**
     * Stores whether a saved play position is to be restored. Nothing reads the flag: a track
     * starts at startPosition.
     */
    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    public PlaybackState getState() {
        return this.state;
    }

    /** The player is prepared: position, duration and now-playing text are valid. */
    public boolean isReady() {
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** The current track plays from the network. */
    public boolean isStreaming() {
        return this.streaming;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /** In seconds; -1 when unknown. */
    public int getPosition() {
        // Milliseconds are truncated to whole seconds: a player position of 61999 gives 61.
        return isReady() ? this.player.getCurrentPosition() / 1000 : -1;
    }

    /** In seconds; -1 when unknown, as for a live stream. */
    public int getDuration() {
        int duration = isReady() ? this.player.getDuration() : -1;
        // MediaPlayer gives a negative duration when it cannot tell one, as for a live stream,
        // which becomes -1 here.
        return duration < 0 ? -1 : duration / 1000;
    }

    /** To a position in seconds. */
    public void seekTo(int seconds) {
        // Seeking during Preparing or Stopped is ignored; to start a track later, set
        // startPosition before it is prepared.
        if (isReady()) {
            this.player.seekTo(seconds * 1000);
        }
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored with no playlist, and getRepeatMode then reports OFF.
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or the current one for -1, or the first one when none is current.
     * The paused track resumes.
     */
    private void playTrack(int index) {
        if (this.playlist == null) {
            return;
        }
        // For -1 the list's current index is used. If that is -1 too, the list's own next() picks
        // a track.
        if (index == -1) {
            index = this.playlist.getCurrentIndex();
        }
        if (index == -1) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            index = this.playlist.getCurrentIndex();
        }
        // Nothing plays when the index names no item.
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Makes the chosen index current, so later next and previous calls move from it.
        this.playlist.setCurrentIndex(index);
        // Resuming the same paused track keeps its position; any other case prepares from scratch,
        // applying startPosition.
        if (this.state == PlaybackState.Paused && AudioItem.isSame(item, this.currentItem)) {
            this.player.start();
            setState(PlaybackState.Playing);
        } else {
            prepareTrack(item);
        }
    }

    private void prepareTrack(AudioItem item) {
        // The old player is released before anything else, so its callbacks cannot act on the new
        // track.
        releasePlayer();
        this.currentItem = item;
        this.nowPlayingText = item.title != null ? item.title : "";
        this.seekPosition = this.startPosition;
        // startPosition applies to one prepared track only; later tracks start at 0.
        this.startPosition = 0;
        // Receivers get TRACK_CHANGED, then the now-playing text, then the Preparing state, all
        // before the player exists.
        this.broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
        this.broadcastManager.sendBroadcast(intent);
        setState(PlaybackState.Preparing);

        // Listeners are set before prepareAsync so none of its outcomes is missed.
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this.preparedListener);
        this.player.setOnCompletionListener(this.completionListener);
        this.player.setOnErrorListener(this.errorListener);
        try {
            Object source = getDataSource(item);
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) source;
                try {
                    this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer duplicates the descriptor in setDataSource, so the asset
                    // descriptor can be closed as soon as that call returns.
                    afd.close();
                }
                this.streaming = false;
            } else {
                this.player.setDataSource((String) source);
                // A cached track is a local path, so it is not streaming; a plain http or https
                // URL is.
                this.streaming = URLUtil.isNetworkUrl((String) source);
            }
            // The result arrives later in onPrepared or onError.
            this.player.prepareAsync();
        } catch (IOException e) {
            // An unreadable source stops playback and the service, and broadcasts the error with
            // the track's title.
            failTrack(item);
        }
    }

    /**
     * The one place that picks what a track plays from: an AssetFileDescriptor for an asset of
     * the playlist's folder, the cached file of a downloaded track (the cache index of a folder's
     * screen is folder + "_cache.dat"), otherwise the track's URL.
     */
    private Object getDataSource(AudioItem item) throws IOException {
        String folder = this.playlist != null ? this.playlist.folder : null;
        if (item.isAsset()) {
            // For folder "birds" and uri "owl.mp3" the asset path is "birds/owl.mp3"; with no
            // folder it is just "owl.mp3".
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            return getAssets().openFd(path);
        }
        AudioCacheMap cache = AudioCacheService.getCache(folder + "_cache.dat");
        // A downloaded track plays from its cached file instead of the network.
        if (cache != null && cache.isCached(item.uri)) {
            return cache.getPath(item.uri);
        }
        return item.uri;
    }

    private void failTrack(AudioItem item) {
        // Stops first, so receivers see the Stopped state before the error message.
        stopPlayback();
        String title = item != null && item.title != null ? item.title : "";
        broadcastError(getString(R.string.unable_to_play, title));
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the started state only; a screen still bound keeps the service alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Sets and broadcasts the state, copies it to the playlist and keeps the service in the
     * foreground while it plays.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        // Removing before posting keeps at most one position loop running.
        this.handler.removeCallbacks(this.positionUpdater);
        if (state == PlaybackState.Playing) {
            // The notification is rebuilt on each change to Playing, so it shows the current
            // now-playing text.
            startForeground(R.id.audio_player_notification, buildNotification());
            this.handler.post(this.positionUpdater);
        } else if (state == PlaybackState.Paused) {
            // On pause the service leaves the foreground but keeps the notification; on stop the
            // notification is removed.
            stopForeground(false);
        } else if (state == PlaybackState.Stopped) {
            stopForeground(true);
        }
        // Sent on every call, even when the state is unchanged.
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the track; a tap opens the playlist's screen, which reads fromNotification.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(this.nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        if (this.playlist != null && this.playlist.activityClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, this.playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            // Needed because the activity is started from a service context rather than from an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT one PendingIntent is reused, and its
            // extras are replaced on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast from this service carries CATEGORY_DEFAULT, so receivers' filters must
        // allow that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
