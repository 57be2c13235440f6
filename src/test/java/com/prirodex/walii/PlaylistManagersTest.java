/*
 * Runs each of three playlist-manager IntentServices against the same tests, with actions and
 * broadcasts named from the screen prefix but sharing one set of extra names. handle builds an
 * intent, calls the protected onHandleIntent by reflection on the test thread, runs the main
 * looper, and reduces each local broadcast to a "NAME STATUS ID" string. The managers' static
 * current-playlist accessors are reached by reflection too. Only the expand-and-save test starts
 * the stub HTTP server on port 8765 from stubs/www, and tearDown stops it.
 */
package com.prirodex.walii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prirodex.walii.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the three playlist managers, driven by its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra names share this one prefix for all managers, unlike actions and broadcasts, which use
     * prefix().
     */
    private static final String EXTRA = "com.prirodex.walii.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // With name "{0}", each test run is labelled by its screen name.
        return Arrays.asList(new Object[][] {
                {"Audio609496", Audio609496_PlaylistManager.class},
                {"Audio609756", Audio609756_PlaylistManager.class},
                {"Audio609764", Audio609764_PlaylistManager.class}});
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final List<Intent> received = new ArrayList<Intent>();
    private IntentService manager;
    private HttpServer server;

    public PlaylistManagersTest(String screen, Class<? extends IntentService> managerClass) {
        this.screen = screen;
        this.managerClass = managerClass;
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // The filter only takes this screen's broadcasts, so the results contain nothing from
            // the other managers.
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The manager is created without starting it, and handle invokes onHandleIntent directly,
        // so no worker thread is involved.
        manager = Robolectric.buildIntentService(managerClass).create().get();
    }

    @After
    public void tearDown() {
        // stop(0) releases port 8765 at once, so the next parameter run can bind it again.
        if (server != null) server.stop(0);
    }

    private String prefix() {
        return "com.prirodex.walii." + screen + ".PlaylistManager.";
    }

    private Object callStatic(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod only looks in the class itself, so every manager class must declare
        // these static methods.
        Method method = managerClass.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** Runs one intent on the manager and returns the broadcasts it sent, as "NAME STATUS". */
    private List<String> handle(String action, Object... extras) throws Exception {
        Intent intent = new Intent(prefix() + "action." + action);
        // Extras come in name/value pairs, and the value's type picks the putExtra overload; other
        // types are dropped, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof String) intent.putExtra(EXTRA + extras[i], (String) value);
            if (value instanceof Long) intent.putExtra(EXTRA + extras[i], (Long) value);
            if (value instanceof Integer) intent.putExtra(EXTRA + extras[i], (Integer) value);
            if (value instanceof Boolean) intent.putExtra(EXTRA + extras[i], (Boolean) value);
        }
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // The list is cleared first, so the result holds only the broadcasts from this one intent.
        received.clear();
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through the main looper, so without this idle the
        // receiver would have recorded nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<String>();
        for (Intent broadcast : received) {
            // For example, ".../Audio609496.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            String name = broadcast.getAction().substring((prefix() + "broadcast.").length());
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            String id = broadcast.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Missing parts are left out, which gives strings such as "PLAYLIST_NOT_LOADED
            // NOT_FOUND" or "PLAYLIST_EXPANDED Audio609496/playlist_1".
            result.add(name + (status != null ? " " + status : "") + (id != null ? " " + id : ""));
        }
        return result;
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        callStatic("setCurrentPlaylist", new Class<?>[] {Playlist.class}, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) callStatic("getCurrentPlaylist", new Class<?>[0]);
    }

    private Playlist source() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The path is the screen folder plus "playlist_1", and it comes back as the playlist id in
        // the broadcasts.
        builder.path = screen + "/playlist_1";
        return builder.build();
    }

    private Object[] expandExtras() {
        Context context = RuntimeEnvironment.getApplication();
        String[] kinds = {"files", "titles", "descriptions", "types"};
        String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < kinds.length; i++) {
            result.add(extras[i]);
            // Resource ids are looked up by name, for example Audio609496_track_files;
            // getIdentifier returns 0 if a resource is missing.
            result.add(context.getResources().getIdentifier(screen + "_track_" + kinds[i], "array", context.getPackageName()));
        }
        // SAVE_AFTER_EXPANDING=true makes EXPAND write FILENAME as well, which is why
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        result.addAll(Arrays.asList("FILENAME", screen + "_playlist.json", "SAVE_AFTER_EXPANDING", true));
        return result.toArray();
    }

    @Test
    public void expandsFromTheFeedServerSavesAndLoadsBack() throws Exception {
        server = StubServer.start(8765, new File("stubs/www"));
        setCurrentPlaylist(source());
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The player gets its own source list; the assertSame below shows that expanding hands the
        // very same expanded object to AudioService.
        player.setPlaylist(source());

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + screen + "/playlist_1", "PLAYLIST_SAVED"),
                handle("EXPAND", expandExtras()));
        Playlist expanded = currentPlaylist();
        assertSame(expanded, player.getPlaylist());
        assertEquals(6, expanded.getCount());
        assertEquals("http://127.0.0.1:8765/tracks/ep2.mp3", expanded.getUri(4));
        assertEquals("Episode 1", expanded.getItem(5).title);
        assertEquals(AudioItem.Type.REMOTE, expanded.getItem(5).type);

        // Clearing the current playlist makes LOAD read the file that was just saved instead of
        // reusing the list in memory.
        setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + screen + "/playlist_1"),
                handle("LOAD", "FILENAME", screen + "_playlist.json", "MAX_AGE_MILLISECS", 0L));
        Playlist loaded = currentPlaylist();
        assertEquals(expanded.getCount(), loaded.getCount());
        // The loaded playlist's folder is the screen name, the first part of its
        // "screen/playlist_1" path.
        assertEquals(screen, loaded.folder);
        assertEquals("Episode 1", loaded.getItem(5).title);
    }

    @Test
    public void savesAndReportsMissingAndStaleFiles() throws Exception {
        // A file that does not exist gives only PLAYLIST_NOT_LOADED with status NOT_FOUND and no
        // playlist id.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle("LOAD", "FILENAME", "none.json"));

        setCurrentPlaylist(source());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle("SAVE", "FILENAME", "old.json"));
        // Waiting 20 ms makes old.json older than the 10 ms allowed below, so LOAD reports STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                handle("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 10L));
    }

    @Test
    public void answersAFeedItCannotFetchWithErrorExpanding() throws Exception {
        setCurrentPlaylist(source());
        // No server is running, so the feed fetch fails: the manager sends ERROR with
        // ERROR_EXPANDING and the playlist id, and the check below shows it saved nothing.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING " + screen + "/playlist_1"), handle("EXPAND", expandExtras()));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), screen + "_playlist.json").exists());
    }
}
