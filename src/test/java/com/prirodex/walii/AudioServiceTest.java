/*
 * Drives AudioService by calling onStartCommand directly, while Robolectric's ShadowMediaPlayer is
 * told the duration of each track, and checks the service state, current index, local broadcasts,
 * foreground notification and playlist hooks. setUp registers the media, builds a playlist of one
 * asset and two remote tracks, records every local broadcast in order, and creates the service.
 * Tests advance the main looper clock so preparation, position updates and track completion take
 * place. assertPlaying checks that the service, the last STATE_CHANGED broadcast and the playlist
 * all agree.
 */
package com.prirodex.walii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * No server runs in this test: the shadow player matches data sources only as strings, so this
     * URL is simply a key.
     */
    private static final String URL = "http://127.0.0.1:8765/tracks/";

    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // The host's part: the media behind each data source (5 s tracks, prepared at once).
        for (String name : new String[] {"wind.mp3", "owl.mp3", "storm.mp3"}) {
            // MediaInfo(5000, 0) gives each track a 5000 ms duration and a preparation delay of 0,
            // so preparation completes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name), new MediaInfo(5000, 0));
        }
        // The transform turns a file-descriptor data source into a string built from its offset,
        // so the descriptor opened here and the one the service opens for the same asset give the
        // same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor rain = this.app.getAssets().openFd("Audio609496/rain.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rain.getFileDescriptor(), rain.getStartOffset(), rain.getLength()), new MediaInfo(5000, 0));
        rain.close();

        // Track 0 is the rain asset and tracks 1 and 2 are remote, which is why the tests check
        // isStreaming against the index that is playing.
        this.playlist = playlist("Audio609496/playlist_test", "rain.mp3", URL + "wind.mp3", URL + "owl.mp3");
        // The notification test reads this value back as the class the notification's content
        // intent opens.
        this.playlist.activityClassName = "com.prirodex.walii.Audio609496";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.prirodex.walii.broadcast." + action);
        }
        // The receiver's filter includes the default category, and every matching broadcast is
        // appended to broadcasts in the order it was sent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioServiceTest.this.broadcasts.add(intent);
            }
        }, filter);
        this.service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(String path, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            // The type follows the file's prefix: "http..." becomes "remote" and anything else
            // becomes "asset".
            types[i] = files[i].startsWith("http") ? "remote" : "asset";
        }
        // The builder gets a null context and its path is set directly, and the descriptions array
        // passed below holds only nulls.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.path = path;
        return builder.addTracks(files, titles, new String[files.length], types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // -2 is the test's way of leaving out the track-index extra; -1 is still sent as a real
        // value.
        if (index != -2) {
            intent.putExtra("com.prirodex.walii.extra.TRACK_INDEX", index);
        }
        this.service.onStartCommand(intent, 0, 1);
        // The service posts work to the main looper, so the queue is run here to make sure state
        // changes and broadcasts have happened before any assert.
        ShadowLooper.idleMainLooper();
    }

    private String lastState() {
        String state = null;
        for (Intent intent : this.broadcasts) {
            // Later matches overwrite earlier ones, so this returns the most recent state name, or
            // null if no state has been broadcast.
            if (intent.getAction().endsWith("STATE_CHANGED")) state = intent.getStringExtra("com.prirodex.walii.extra.STATE");
        }
        return state;
    }

    private void assertPlaying(AudioService.PlaybackState state, int index) {
        assertEquals(state, this.service.getState());
        assertEquals(state.name(), lastState());
        assertEquals(state, this.playlist.playerState);
        assertEquals(index, this.playlist.getCurrentIndex());
    }

    @Test
    public void boundServicePlaysTrackOneInTheForeground() {
        LocalBinder<?> binder = (LocalBinder<?>) this.service.onBind(new Intent("com.prirodex.walii.audio.action.START"));
        // The binder hands back this very service instance, which is what a bound activity would
        // reach.
        assertSame(this.service, binder.service.get());

        this.service.setPlaylist(this.playlist);
        // Index 1 is a remote track, so the service reports that it is streaming.
        send(this.service.getPlayAction(), 1);
        assertPlaying(AudioService.PlaybackState.Playing, 1);
        assertTrue(this.service.isStreaming());
        assertEquals("Track 1", this.service.getNowPlayingText());
        // Index 1 depends on the now-playing text being the second broadcast sent after the play
        // intent.
        Intent text = this.broadcasts.get(1);
        assertEquals("Track 1", text.getStringExtra("com.prirodex.walii.extra.NOW_PLAYING_TEXT"));
        // The duration is reported in seconds: the 5000 ms registered in setUp gives 5.
        assertEquals(5, this.service.getDuration());

        // Advancing the clock 2100 ms lets the position updates run; the last one reports 2,
        // because whole seconds are reported and 2100 ms becomes 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent position = this.broadcasts.get(this.broadcasts.size() - 1);
        assertEquals("com.prirodex.walii.broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(2, position.getIntExtra("com.prirodex.walii.extra.SEEK_POSITION", -1));

        Notification notification = shadowOf(this.service).getLastForegroundNotification();
        // The foreground notification's content intent must open the playlist's activityClassName
        // and carry fromNotification=true.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.prirodex.walii.Audio609496", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void controlsMoveStateAndIndex() {
        this.service.setPlaylist(this.playlist);
        // The extra is sent as -1, and the service starts at track 0.
        send(this.service.getPlayAction(), -1);
        assertPlaying(AudioService.PlaybackState.Playing, 0);
        // Track 0 is the asset, so the service does not report streaming.
        assertTrue(!this.service.isStreaming());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        send(this.service.getPauseAction(), -2);
        assertPlaying(AudioService.PlaybackState.Paused, 0);
        send(this.service.getPlayAction(), -1);
        assertPlaying(AudioService.PlaybackState.Playing, 0);
        // Playback ran for 2000 ms before the pause, and resuming keeps the position at 2 s
        // instead of starting over.
        assertEquals(2, this.service.getPosition());

        // Previous from track 0 wraps to the last track, 2, and next from track 2 wraps back to 0.
        send(this.service.getPrevAction(), -2);
        assertPlaying(AudioService.PlaybackState.Playing, 2);
        send(this.service.getNextAction(), -2);
        assertPlaying(AudioService.PlaybackState.Playing, 0);

        this.playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        this.playlist.shuffle();
        send(this.service.getNextAction(), -2);
        int next = this.playlist.getCurrentIndex();
        // After shuffling with track 0 current, next always moves to another track, so only 1 or 2
        // can follow.
        assertTrue(next == 1 || next == 2);
        assertPlaying(AudioService.PlaybackState.Playing, next);

        send(this.service.getStopAction(), -2);
        assertPlaying(AudioService.PlaybackState.Stopped, next);
        // Stop keeps the current index, sets the state to Stopped, and ends the service through
        // stopSelf.
        assertTrue(shadowOf(this.service).isStoppedBySelf());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        this.service.setPlaylist(this.playlist);
        this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(this.service.getPlayAction(), 2);
        // At 5100 ms the 5 s track has finished; under ONE_TRACK the service starts track 2 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertPlaying(AudioService.PlaybackState.Playing, 2);

        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // Under ALL_TRACKS the completion of the last track, 2, wraps to track 0.
        assertPlaying(AudioService.PlaybackState.Playing, 0);

        send(this.service.getPlayAction(), 2);
        this.service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // Under OFF the completion of the last track stops playback and clears the index to -1.
        assertPlaying(AudioService.PlaybackState.Stopped, -1);
    }

    @Test
    public void aTrackThatFailsToPrepareBroadcastsAnError() {
        // No asset and no media info exist for missing.mp3, so playing track 0 fails at once,
        // without any preparing phase.
        Playlist broken = playlist("Audio609496/playlist_broken", "missing.mp3", URL + "storm.mp3");
        // A negative preparation delay keeps this player from finishing preparation by itself, so
        // the service stays in Preparing until the test fires the error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "storm.mp3"), new MediaInfo(5000, -1));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The shadow of every player the service creates is collected, so the test can fire the
        // error listener of the latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        this.service.setPlaylist(broken);

        send(this.service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getState());
        Intent error = this.broadcasts.get(this.broadcasts.size() - 1);
        assertEquals("com.prirodex.walii.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Track 0", error.getStringExtra("com.prirodex.walii.extra.ERROR_MESSAGE"));

        send(this.service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Preparing, this.service.getState());
        // This fires the error callback of the player that is preparing track 1, as the media
        // framework would.
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getState());
        error = this.broadcasts.get(this.broadcasts.size() - 1);
        assertEquals("Unable to play Track 1", error.getStringExtra("com.prirodex.walii.extra.ERROR_MESSAGE"));
    }

    @Test
    public void playlistHooksHandOverTheLoadedAndTheExpandedList() throws Exception {
        // The service starts with a different playlist, so the PLAY intent below names a playlist
        // it does not hold.
        this.service.setPlaylist(playlist("Audio609756/playlist_other", URL + "storm.mp3"));
        Intent autoPlay = new Intent("com.prirodex.walii.audio.action.PLAY");
        autoPlay.putExtra("com.prirodex.walii.extra.TRACK_INDEX", 2);
        autoPlay.putExtra("com.prirodex.walii.extra.PLAYLIST_ID", this.playlist.id);
        autoPlay.putExtra("com.prirodex.walii.extra.PLAYLIST_MANAGER_PREFIX", "com.prirodex.walii.Audio609496.PlaylistManager.");
        Intent load = new Intent("com.prirodex.walii.Audio609496.PlaylistManager.action.LOAD").setClassName(this.app, "com.prirodex.walii.Audio609496_PlaylistManager");
        // Besides the playlist id, the intent carries the manager prefix and a PendingIntent that
        // starts the load service.
        autoPlay.putExtra("com.prirodex.walii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.app, 7, load, 0));
        this.service.onStartCommand(autoPlay, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(load.getAction(), shadowOf(this.app).getNextStartedService().getAction());
        // Instead of playing, the service starts the load intent and stays Stopped until the
        // loaded playlist arrives.
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getState());

        // The managers call the hooks from their worker thread.
        Thread loader = new Thread(() -> AudioService.onPlaylistLoaded(this.playlist));
        loader.start();
        loader.join(5000);
        ShadowLooper.idleMainLooper();
        assertSame(this.playlist, this.service.getPlaylist());
        // Once the loaded playlist is handed over, the service plays the index that the earlier
        // PLAY intent asked for, 2.
        assertPlaying(AudioService.PlaybackState.Playing, 2);

        // The expanded list has the same path but holds storm and owl; the owl.mp3 that was
        // playing at index 2 sits at index 1 here.
        Playlist expanded = playlist("Audio609496/playlist_test", URL + "storm.mp3", URL + "owl.mp3");
        Thread expander = new Thread(() -> AudioService.onPlaylistExpanded(expanded));
        expander.start();
        expander.join(5000);
        ShadowLooper.idleMainLooper();
        assertSame(expanded, this.service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, expanded.playerState);
        // The service moves playback to the expanded list and leaves the old playlist marked
        // Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, this.playlist.playerState);
    }
}
