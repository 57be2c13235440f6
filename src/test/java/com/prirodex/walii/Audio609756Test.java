/*
 * Tests the Audio609756 screen while running its services by hand instead of through a host. setUp
 * binds the cache service and AudioService to their real binders, registers a media entry for the
 * asset robin.mp3, sends AsyncTasks to a single-thread executor and then launches the screen.
 * runStartedServices drains the started-service queue, passing each intent either to
 * AudioService.onStartCommand or to a fresh playlist-manager IntentService. finishTasks runs after
 * every step: it waits for the background tasks that step started, then runs what they posted on
 * the main looper.
 */
package com.prirodex.walii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio609756 started from its launcher intent, with the stubs/ server on 8765 (its res URLs) and
 * the services it binds to; the intents it starts are run on the services by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio609756Test {

    private Application app;
    private HttpServer server;
    private AudioService audio;
    private ExecutorService background;
    private Audio609756 activity;

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // Other test runs may hold the port for a moment.
        for (int i = 0; this.server == null; i++) {
            try {
                this.server = StubServer.start(8765, new File("stubs/www"));
            } catch (BindException e) {
                // Gives up after 60 one-second retries and rethrows the bind failure.
                if (i == 60) throw e;
                Thread.sleep(1000);
            }
        }
        // The binders bindService hands back: the cache service's for its intent, the player's
        // for the others.
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        Intent cacheIntent = new Intent(this.app, AudioCacheService.class);
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.onBind(cacheIntent));
        this.audio = Robolectric.setupService(AudioService.class);
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class), this.audio.onBind(new Intent()));
        // The host's part: the media behind the asset robin.mp3.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor robin = this.app.getAssets().openFd("Audio609756/robin.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(robin.getFileDescriptor(), robin.getStartOffset(), robin.getLength()), new MediaInfo(5000, 0));
        robin.close();
        newExecutor();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(this.app, Audio609756.class));
        this.activity = Robolectric.buildActivity(Audio609756.class, launch).setup().get();
        runStartedServices();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    private void newExecutor() {
        // Each finishTasks shuts the current executor down, so a new one must be installed for the
        // tasks that come later.
        this.background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(this.background);
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted. */
    private void finishTasks() throws InterruptedException {
        // shutdown refuses new tasks, and awaitTermination fails the test if the queued ones take
        // longer than 10 seconds.
        this.background.shutdown();
        assertTrue(this.background.awaitTermination(10, TimeUnit.SECONDS));
        newExecutor();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runStartedServices() throws InterruptedException {
        finishTasks();
        // Loops until no started intent remains. finishTasks after each intent lets posted work
        // start further services, which the loop then picks up.
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                this.audio.onStartCommand(intent, 0, 1);
            } else if (type.equals(Audio609756_PlaylistManager.class.getName())) {
                // Each intent gets a new IntentService instance, created and then handed the
                // intent synchronously on the test thread.
                Robolectric.buildIntentService(Audio609756_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            finishTasks();
        }
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A hidden field reads as empty text, so hidden views compare equal to "".
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "";
    }

    /** Chooses "Track info" from the context menu of a row, as onCreateContextMenu adds it. */
    private View trackInfo(int row) throws InterruptedException {
        // Robolectric's showDialog prepares a dialog only when it creates it, unlike a device.
        this.activity.removeDialog(2);
        // Group 6 is track info, and the menu item's id is the row index.
        this.activity.onContextItemSelected(new RoboMenu(this.activity).add(6, row, 0, R.string.audio_context_menu_track_info));
        finishTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Expects the info dialog, not the progress dialog, to be the latest dialog once the tasks
        // have finished.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void opensWithItsTitleAndExpandedTracksAndATappedRowPlays() throws Exception {
        assertEquals("Bird Songs", this.activity.getSupportActionBar().getTitle());
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        // Laid out so that a view holder exists for every row before the titles are read.
        list.layout(0, 0, 1080, 4000);
        // The feed row is expanded into its episodes by Audio609756_PlaylistManager.
        String[] titles = {"Robin", "Thrush", "Owl", "Bird Radio", "Episode 2", "Episode 1"};
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
        }

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row click starts AudioService, and running the queued intent on it is what makes it
        // play.
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, this.audio.getState());
        assertEquals("Robin", this.audio.getCurrentItem().title);
        assertEquals("Robin", text(this.activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappingThePlaybackNotificationOpensThisScreen() throws Exception {
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runStartedServices();
        // The content intent of the service's foreground notification is what a tap on the
        // notification fires.
        PendingIntent tap = shadowOf(this.audio).getLastForegroundNotification().contentIntent;
        Intent open = shadowOf(tap).getSavedIntent();
        assertEquals(Audio609756.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        View info = trackInfo(0);
        assertEquals("Robin", text(info, R.id.title_text));
        assertEquals("Walii Birders|Garden Birds|2020", text(info, R.id.artist_text) + "|" + text(info, R.id.album_text) + "|" + text(info, R.id.year_text));
    }

    @Test
    public void aFailedStreamLookupToastsAndIsRememberedSoTheNextSkipsTheNetwork() throws Exception {
        // The live stream's server answers without a 7.html.
        AtomicInteger asked = new AtomicInteger();
        // The counter records how many lookups actually reach the server.
        this.server.removeContext("/7.html");
        this.server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        this.activity.onContextItemSelected(new RoboMenu(this.activity).add(6, 3, 0, R.string.audio_context_menu_track_info));
        finishTasks();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets a dialog but, unlike Android, leaves it showing.
        assertNull(shadowOf(this.activity).getDialogById(3));
        assertNull(shadowOf(this.activity).getDialogById(2));
        // lastBadHtml holds the stream URL whose lookup failed.
        assertEquals("http://127.0.0.1:8765/live", this.activity.lastBadHtml);

        View info = trackInfo(3);
        // The second lookup sends no request, so the remembered URL is skipped. The dialog then
        // shows the title and description but no stream figures.
        assertEquals(1, asked.get());
        assertEquals("Bird Radio|Live bird song|", text(info, R.id.title_text) + "|" + text(info, R.id.description_text) + "|" + text(info, R.id.shoutcast_text));
    }
}
