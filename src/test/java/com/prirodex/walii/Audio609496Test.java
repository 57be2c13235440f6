/*
 * End-to-end tests of the Audio609496 screen. Each test starts a local HTTP stub on port 8765
 * serving stubs/www and launches the screen from its launcher intent. It then drives the screen
 * through row clicks, control buttons, options items and context-menu items, where a context
 * item's group picks the action and its id picks the row. RobolectricHost runs the services the
 * screen starts. settle() must follow each action so that loaders and service work finish before
 * the assertions read the services, toasts, dialogs or started intents. The server is stopped
 * after every test so the next one can bind the same port.
 */
package com.prirodex.walii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.prirodex.walii.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio609496 started from its launcher intent, with the stubs/ server and the Robolectric host.
 * Rows: 0 rain.mp3 and 1 stream.mp3 (assets), 2 wind.mp3 (remote), 3 the live stream, 4 and 5
 * the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio609496Test {

    /**
     * URL of row 2. The share text and the cache service's entries are keyed by this exact string.
     */
    private static final String WIND = "http://127.0.0.1:8765/tracks/wind.mp3";

    private HttpServer server;
    private RobolectricHost host;
    private ActivityController<Audio609496> controller;
    private Audio609496 activity;

    @Before
    public void setUp() throws Exception {
        // The server starts before launch because the six rows, including the feed's episodes, are
        // expected right after the first settle.
        this.server = StubServer.start(8765, new File("stubs/www"));
        this.host = new RobolectricHost();
        launch();
    }

    private void launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.prirodex.walii", "com.prirodex.walii.Audio609496");
        this.controller = Robolectric.buildActivity(Audio609496.class, launch).setup();
        this.activity = this.controller.get();
        settle();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    /** Runs the host until the app's background work (loaders, started services) is done. */
    private void settle() throws Exception {
        // Ten rounds of host work with short sleeps give background threads time to post their
        // results. The final idle then runs what they posted on the main looper. The counts are
        // fixed and do not wait on any condition.
        for (int i = 0; i < 10; i++) {
            this.host.run();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    private String text(int id) {
        return String.valueOf(((TextView) this.activity.findViewById(id)).getText());
    }

    private void click(int id) throws Exception {
        this.activity.findViewById(id).performClick();
        settle();
    }

    /**
     * The group chooses the action and the item id carries the row index, which are the two values
     * onContextItemSelected reads.
     */
    private void context(int group, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        this.activity.onContextItemSelected(item);
        settle();
    }

    /** The context menu a long press on the row opens. */
    private ContextMenuBuilder contextMenu(int row) {
        // Calls the screen's own two-argument onCreateContextMenu, which takes the row index
        // instead of a view, and returns the filled menu for lookups.
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        this.activity.onCreateContextMenu(menu, row);
        return menu;
    }

    /** The row's view, laid out as on a screen. */
    private View row(int row) {
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        // The list has to be measured and laid out before findViewHolderForAdapterPosition returns
        // bound holders. The tall AT_MOST height lets the requested rows be bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Closes the screen and starts it again from the launcher. */
    private void reopen() throws Exception {
        // The old activity is fully torn down before launch builds a new one. The host and the
        // services it runs are kept, so playback and service state carry over into the reopened
        // screen.
        this.controller.pause().stop().destroy();
        launch();
    }

    @Test
    public void opensAndPlaysATappedRowWithTheControls() throws Exception {
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        assertEquals("Nature Sounds", this.activity.getSupportActionBar().getTitle());
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Rain", text(R.id.track_title));

        // Tapping a row starts playback at that index, and the control area shows the new track's
        // title and total time.
        row(2).performClick();
        settle();
        AudioService service = this.host.audioService;
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Wind", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        // From row 2, next goes to row 3 (the live stream) and prev returns to row 2, so playback
        // here follows list order.
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = this.activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser set to true. The progress value 3
        // is in seconds, as both getPosition and the "0:03" label show.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));

        // The stop action is an options-menu item, not a control-bar button.
        this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenuAreKeptAndToasted() throws Exception {
        // One click on the repeat indicator sets repeat to the current track, as both the toast
        // and the service state show.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.host.audioService.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Switches repeat to all tracks from the menu after the button set it to one track. Only
        // the preference read after reopening shows that the change took effect.
        this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        reopen();
        // The mode is stored by enum name under REPEAT_MODE in the screen's private preferences
        // file (mode 0 is MODE_PRIVATE).
        assertEquals("ALL_TRACKS", this.activity.getSharedPreferences("com.prirodex.walii.AudioActivity", 0).getString("REPEAT_MODE", ""));
        // Shuffle turned on before reopening is still on in the service after the new screen
        // starts.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.host.audioService.getShuffleMode());
    }

    @Test
    public void reopenedWhileATrackPlaysTheScreenKeepsItsRowAndNextGoesOn() throws Exception {
        row(2).performClick();
        settle();
        reopen();
        AudioService service = this.host.audioService;
        assertEquals("Wind", service.getCurrentItem().title);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // A drawable in row_state marks row 2 as the current track in the reopened screen's list.
        assertNotNull(((ImageView) row(2).findViewById(R.id.row_state)).getDrawable());
        click(R.id.next);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleSavedEarlierShufflesTheReopenedList() throws Exception {
        click(R.id.indicator_shuffle);
        AudioService service = this.host.audioService;
        // Each reopening builds a new order; one in 120 is the list's own.
        List<Integer> inOrder = java.util.Arrays.asList(0, 1, 2, 3, 4, 5);
        List<Integer> played = new ArrayList<Integer>();
        // Retries, at most four times, only while the recorded order equals list order. A chance
        // unshuffled order then rarely fails the test.
        for (int i = 0; i < 4 && (played.isEmpty() || played.equals(inOrder)); i++) {
            // Sends the service its own stop action directly, so playback has ended before each
            // reopening.
            service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
            reopen();
            row(0).performClick();
            settle();
            played.clear();
            played.add(service.getPlaylist().getCurrentIndex());
            // The tapped row 0 plus five next clicks records six indices, one for each row.
            for (int k = 0; k < 5; k++) {
                click(R.id.next);
                played.add(service.getPlaylist().getCurrentIndex());
            }
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertFalse(played.toString(), played.equals(inOrder));
    }

    private Dialog trackInfo(int row) throws Exception {
        // Group 6 is the track-info action.
        context(6, row);
        // Polls up to 50 settle rounds until the latest dialog is a showing support AlertDialog,
        // which is the info dialog and not the progress dialog shown while it loads.
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
            settle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTagsOfAnAssetAndARemoteFileAndTheLiveStreamFigures() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals("Walii Field Recordings", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Forest Days", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        // Robolectric prepares a managed dialog only when it creates it (Android does so on every
        // show), so the shown dialog is removed before the next item's info.
        this.activity.removeDialog(2);
        dialog = trackInfo(2);
        assertEquals("2018", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        this.activity.removeDialog(2);
        dialog = trackInfo(3);
        String figures = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // Only the start of the live stream's text and its bitrate line are checked.
        assertTrue(figures, figures.startsWith("Stream is online") && figures.contains("Bitrate: 8 kbps"));
    }

    @Test
    public void aFailedLiveStreamLookupEndsInTheToastWithoutTheInfo() throws Exception {
        // With the stub server stopped, the live-stream lookup for row 3 cannot reach it.
        this.server.stop(0);
        context(6, 3);
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            settle();
        }
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets a dialog but, unlike Android, leaves it showing.
        assertNull(shadowOf(this.activity).getDialogById(3));
        // Id 2 is the info dialog that the success path shows. After the failure, neither id is
        // still registered with the activity.
        assertNull(shadowOf(this.activity).getDialogById(2));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        List<Runnable> lookups = new ArrayList<Runnable>();
        // AsyncTasks are queued here instead of running, so the progress dialog can be cancelled
        // before the lookup starts.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        this.activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the dialog reaches the screen's cancel handling, which calls cancel(true) on
        // the running loader.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The queued lookups run only now. Because the loader is already cancelled, AsyncTask
        // calls onCancelled, no info dialog is shown, and the progress dialog stays the latest
        // one.
        lookups.forEach(Runnable::run);
        settle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this package, which decides whether the screen first
        // sends the user to the system settings page.
        AppOpsManager appOps = (AppOpsManager) this.activity.getSystemService(android.content.Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), this.activity.getPackageName(), mode);
    }

    @Test
    public void alarmGoesThroughBothPermissionsAndSetsTheDefaultSound() throws Exception {
        // Registers the test's media provider under the "media" authority, so the service's
        // MediaStore delete and insert go to its rows.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings is denied at first, so the alarm action has to ask for it before anything
        // else.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Group 3 on row 1 sets the asset stream.mp3 as the alarm sound.
        context(3, 1);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens ACTION_MANAGE_WRITE_SETTINGS for a result.
        Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from settings with the op now allowed moves on to the storage permission
        // request, whose code is 3.
        shadowOf(this.activity).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(this.activity).getLastRequestedPermission().requestCode);
        shadowOf(this.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted result starts the ringtone service, and settle lets it copy the file and
        // insert the row before the checks.
        this.activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_ALARM));
        // The provider's first row is the inserted copy, and it is flagged as an alarm.
        assertTrue(SetRingtoneServiceTest.MediaProvider.rows.get(0).getAsBoolean("is_alarm"));
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        // Group 4 is share. The text is "Listening to" followed by the title and, for the remote
        // row 2, its URL.
        context(4, 2);
        Intent share = shadowOf(this.activity).getNextStartedActivity();
        assertEquals("Listening to Wind " + WIND, share.getStringExtra(Intent.EXTRA_TEXT));
        this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The options share item shares the current track, row 0 (Rain), and its text has no URL.
        assertEquals("Listening to Rain", shadowOf(this.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharingAnEpisodeGivesItsAlbumArtistAndYearFromTheFeed() throws Exception {
        // Row 4 is the first episode listed, Episode 2. For episodes, the feed's album, artist and
        // year are added in parentheses before the URL.
        context(4, 4);
        assertEquals("Listening to Episode 2 (Nature Podcast, Walii Field Recordings, 2020) http://127.0.0.1:8765/tracks/ep2.mp3",
                shadowOf(this.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        // Refresh replaces the static current playlist. The identity check proves a new object was
        // built, and the row count shows the feed was expanded again.
        Playlist before = Audio609496_PlaylistManager.getCurrentPlaylist();
        this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        settle();
        assertTrue(Audio609496_PlaylistManager.getCurrentPlaylist() != before);
        assertEquals(PlaylistStatus.SAVED, Audio609496_PlaylistManager.getStatus(this.activity));
        assertEquals(6, ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void downloadPlayFromCacheAndDeleteFromTheContextMenu() throws Exception {
        // Group 12 downloads the row, 15 plays the cached copy and 19 deletes it. Menu item 2 is
        // expected for row 2 both before and after the download.
        assertNotNull(contextMenu(2).findItem(2));
        context(12, 2);
        AudioCacheService cache = this.host.cacheService;
        assertTrue(cache.isCached(WIND));
        assertNotNull(contextMenu(2).findItem(2));
        // Once row 2 is cached, the sixth menu entry becomes "Play from cache".
        assertTrue(contextMenu(2).getItem(5).getTitle().toString().equals("Play from cache"));

        context(15, 2);
        assertTrue(this.host.audioService.isPlaying());
        // Not streaming shows that playback reads the local cached file.
        assertFalse(this.host.audioService.isStreaming());

        context(19, 2);
        assertFalse(cache.isCached(WIND));
        // After deletion the cache entry is still known by URL, but its file no longer exists on
        // disk.
        assertFalse(new File(cache.getCachedFilePath(cache.getCacheItem(WIND).cacheFile)).isFile());
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloadedAndACancelStopsADownload() throws Exception {
        // Group 11 downloads row 2 and, once the file is cached, plays it.
        context(11, 2);
        assertTrue(this.host.cacheService.isCached(WIND));
        assertEquals(2, this.host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(this.host.audioService.isPlaying());

        String episode = this.host.audioService.getPlaylist().getUri(5);
        RoboMenuItem download = new RoboMenuItem(5);
        download.setGroupId(12);
        // The episode download is started without settling, so group 13 can cancel it while it
        // runs. Its entry then ends CANCELLED and uncached.
        this.activity.onContextItemSelected(download);
        context(13, 5);
        assertEquals(CacheItem.CacheState.CANCELLED, this.host.cacheService.getCacheItem(episode).state);
        assertFalse(this.host.cacheService.isCached(episode));
    }

    @Test
    public void aMissingPlaylistOrAnInvalidRowGivesTheErrorToast() throws Exception {
        // Row 17 is past the six rows, so the item lookup fails and shows the error toast.
        context(4, 17);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        this.controller.pause().stop().destroy();
        // Built without the launcher intent, this screen has no playlist, so next only shows a
        // toast.
        this.activity = Robolectric.buildActivity(Audio609496.class).setup().get();
        this.activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
