/*
 * Robolectric tests that launch the Audio609764 screen against a stub HTTP server on port 8765
 * serving stubs/www, with MediaPlayer faked and binding to AudioService answered by one shared
 * service instance. Service starts the screen requests are not run on their own: drain() pulls
 * each one from the shadow application, runs playlist-manager intents synchronously and records
 * their actions, and hands all others to the shared service. The row helpers lay out the
 * RecyclerView to read titles and adapter items, and trackInfo() drives the long-press menu with
 * AsyncTask work moved onto a real thread. Every test must call open() first, because tearDown()
 * destroys the controller that open() sets.
 */
package com.prirodex.walii;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prirodex.walii.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio609764Test {

    /**
     * Expected row titles in adapter order; the tests compare rows() against this list, and the
     * position arguments used below (2, 3, 0, 1) index into it.
     */
    private static final List<String> ROWS = asList("Drops", "Waves", "Storm", "Water Radio", "Episode 2", "Episode 1");

    private Application app;
    private HttpServer server;
    private AudioService service;
    private ActivityController<Audio609764> controller;
    private Audio609764 activity;

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // The port is fixed, so tearDown() must stop this server before the next test binds the
        // same port again.
        this.server = StubServer.start(8765, new File("stubs/www"));
        // The host's part: every data source is a 5 s track, prepared at once; the bound service.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // File-descriptor sources get a key built from their offset alone; since the provider
        // above answers any source, every asset reports the same 5000 ms length.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        this.service = Robolectric.buildService(AudioService.class).create().get();
        // Binding from the screen returns this instance's binder, so the screen, drain() and the
        // assertions all act on one AudioService.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class), this.service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Closed, so its receiver leaves the shared LocalBroadcastManager.
        this.controller.pause().stop().destroy();
        // A zero delay closes the server at once, without waiting for open exchanges to finish.
        this.server.stop(0);
    }

    /** Runs the services the screen started (the playlist manager, the player); the manager's actions. */
    private List<String> drain() {
        List<String> managerActions = new ArrayList<>();
        // The main looper is idled after each intent so callbacks and broadcasts it produced run,
        // and any starts they request join the queue before the next poll; the loop ends only when
        // no start request is left. For example, open() first yields LOAD, and handling LOAD leads
        // to EXPAND when nothing is saved.
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (intent.getComponent().getClassName().equals(Audio609764_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction());
                // A fresh IntentService instance per intent, with onHandleIntent called on the
                // test thread, so its work is finished before the looper is idled.
                Robolectric.buildIntentService(Audio609764_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else {
                // Any other start request goes to the single bound service, always with start id
                // 1.
                this.service.onStartCommand(intent, 0, 1);
            }
        }
        return managerActions;
    }

    private List<String> open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : this.app.getPackageManager().queryIntentActivities(launch, 0)) {
            launchers.add(info.activityInfo.name);
        }
        // Fails unless the manifest lists the screen under the MAIN/LAUNCHER intent that is then
        // used to launch it.
        assertTrue(launchers.contains(Audio609764.class.getName()));
        // setup() takes the activity through create, start, resume and making it visible.
        this.controller = Robolectric.buildActivity(Audio609764.class, launch.setClassName(this.app, Audio609764.class.getName())).setup();
        this.activity = this.controller.get();
        // The manager actions triggered by launching the screen, in the order they were started.
        return drain();
    }

    private View row(int position) {
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        // The RecyclerView binds view holders only during layout, so it is measured and laid out
        // before each lookup; 4000 px is tall enough for the six rows checked here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        // Null past the last adapter position, which is what ends the loop in rows().
        return position < list.getAdapter().getItemCount() ? list.findViewHolderForAdapterPosition(position).itemView : null;
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Asks for the next position until row() returns null, so titles collects every row in
        // order.
        for (View row; (row = row(titles.size())) != null; ) {
            titles.add(text(row, R.id.row_title));
        }
        return titles;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private AudioItem item(int position) {
        return ((AudioListAdapter) ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Long-presses the row, picks "Track info" and waits for the lookup; the dialog shown then. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // A real single-thread executor runs the lookup's background work; shutting it down and
        // awaiting termination waits for that work, and idling the main looper then delivers its
        // result.
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        row(position).performLongClick();
        // The long-press opens a framework AlertDialog whose first list entry must be the "Track
        // info" menu item.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(this.activity.getString(R.string.audio_context_menu_track_info), ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).performItemClick(0);
        // While the lookup runs, the latest dialog is the progress dialog with the "getting track
        // info" message.
        assertEquals(this.activity.getString(R.string.getting_track_info), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        // The latest dialog after the lookup: the result dialog, or still the progress dialog when
        // no result dialog was shown.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithTitleTracksAndControlsAndPlaysATappedTrack() {
        // No saved list yet: the manager's LOAD answers NOT_LOADED, and the list is expanded.
        assertEquals(asList(Audio609764_PlaylistManager.ACTION_LOAD, Audio609764_PlaylistManager.ACTION_EXPAND), open());
        assertEquals("Rain and Water", this.activity.getSupportActionBar().getTitle().toString());
        assertEquals(ROWS, rows());
        View controls = this.activity.findViewById(R.id.music_controls);
        assertEquals("No track", text(controls, R.id.track_title));
        assertEquals(View.VISIBLE, controls.findViewById(R.id.play).getVisibility());
        assertEquals(asList(View.GONE, View.GONE), asList(controls.findViewById(R.id.indicator_shuffle).getVisibility(), controls.findViewById(R.id.indicator_repeat).getVisibility()));

        // Position 2 is "Storm" in ROWS; the click leads to a start request that drain() delivers
        // to the player.
        row(2).performClick();
        drain();
        assertEquals(AudioService.PlaybackState.Playing, this.service.getState());
        assertEquals("Storm", this.service.getCurrentItem().title);
        assertEquals("Storm", text(controls, R.id.track_title));
        // The 5000 ms the media info provider reports for every source is shown as "0:05".
        assertEquals("0:05", text(controls, R.id.time_total));
        assertEquals(View.GONE, controls.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, controls.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void refreshExpandsTheListThroughItsManagerAndTheListIsKept() {
        open();
        AudioItem before = item(0);
        shadowOf(this.activity).clickMenuItem(R.id.refresh);
        // Refresh starts only EXPAND, without a LOAD first.
        assertEquals(asList(Audio609764_PlaylistManager.ACTION_EXPAND), drain());
        // Expanding replaces the item objects while the titles stay the same.
        assertNotSame(before, item(0));
        assertEquals(ROWS, rows());
        // Destroying the screen starts a SAVE, which writes the playlist JSON file into the app's
        // files directory.
        this.controller.pause().stop().destroy();
        assertEquals(asList(Audio609764_PlaylistManager.ACTION_SAVE), drain());
        assertTrue(new File(this.app.getFilesDir(), "Audio609764_playlist.json").isFile());

        // A new screen loads the kept list: no expansion.
        assertEquals(asList(Audio609764_PlaylistManager.ACTION_LOAD), open());
        assertEquals(ROWS, rows());
    }

    @Test
    public void trackInfoShowsTheStreamsFiguresAndTheAssetsTags() throws Exception {
        open();
        // Position 3 is the stream row "Water Radio".
        Dialog stream = trackInfo(3);
        // Multi-line texts in the dialog are joined with the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Water Radio" + nl + nl + "Dawn Chorus, Live", text(stream.getWindow().getDecorView(), R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 0 (0 unique)", "Peak listeners: 0", "Max listeners: 32", "Bitrate: 8 kbps"),
                text(stream.getWindow().getDecorView(), R.id.shoutcast_text));
        assertEquals(View.GONE, stream.findViewById(R.id.artist_heading).getVisibility());
        ((AlertDialog) stream).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button closes the dialog; idling lets the dismissal run before the next
        // lookup.
        ShadowLooper.idleMainLooper();

        // Position 0 is the asset "Drops", whose dialog fills the tag fields and hides the stream
        // section.
        Dialog asset = trackInfo(0);
        View view = asset.getWindow().getDecorView();
        assertEquals(asList("Drops", "Walii Water", "Caves", "2021", "Water drops in a cave"),
                asList(text(view, R.id.title_text), text(view, R.id.artist_text), text(view, R.id.album_text), text(view, R.id.year_text), text(view, R.id.description_text)));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.year_line).getVisibility());
    }

    @Test
    public void failedLookupsToastAndAStreamKnownBadIsShownWithoutOne() throws Exception {
        // Port 0 picks a free port, and with no context created every request gets a 404.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.start();
        try {
            open();
            // A stream server without a status page, and an asset that is not there.
            item(3).uri = "http://127.0.0.1:" + bad.getAddress().getPort() + "/live";
            item(1).uri = "missing.mp3";
            // After the failed lookup only the progress dialog is left as the latest dialog, and a
            // toast reports the failure.
            assertEquals(ProgressDialog.class, trackInfo(3).getClass());
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            // Cleared so the next assertion sees only the toast from the missing-asset lookup.
            ShadowToast.reset();
            trackInfo(1);
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

            // A third lookup on the same stream row now shows a dialog with the item's title and
            // description and no stream section.
            View view = trackInfo(3).getWindow().getDecorView();
            assertEquals(asList("Water Radio", "Live water sounds"), asList(text(view, R.id.title_text), text(view, R.id.description_text)));
            assertEquals(View.GONE, view.findViewById(R.id.shoutcast_heading).getVisibility());
        } finally {
            bad.stop(0);
        }
    }
}
