/*
 * Robolectric tests for AudioCacheService: downloading, cancelling and deleting cached tracks and
 * saving and loading its index. Downloads come from a StubServer on a free port that serves a
 * temporary www folder holding a copy of owl.mp3 and an HTML page. A receiver on
 * LocalBroadcastManager records every cache and FileDownloader broadcast in heard, and await()
 * polls that list while idling the main looper. Worker services such as FileDownloader,
 * AudioCacheUpdater, AudioCacheSaver and AudioCacheLoader never run by themselves. Each test
 * triggers the cache, runs the worker from its start request with start(), then waits for the
 * broadcast that ends the work.
 */
package com.prirodex.walii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes the tests join with a name to build the action, broadcast and extra keys, such as
     * ACTION + "DOWNLOAD" or EXTRA + "FROM_URI".
     */
    private static final String ACTION = "com.prirodex.walii.AudioCache.action.";
    private static final String BROADCAST = "com.prirodex.walii.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.prirodex.walii.FileDownloader.broadcast.";
    private static final String EXTRA = "com.prirodex.walii.extra.";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper is idled, and read by await() and heard(); it is
     * never cleared except where a test does so itself.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { heard.add(intent); }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        File root = folder.newFolder("www");
        new File(root, "tracks").mkdirs();
        // A copy of the real track, so the downloaded bytes can later be compared with the source
        // file.
        Files.copy(new File("stubs/www/tracks/owl.mp3").toPath(), new File(root, "tracks/owl.mp3").toPath());
        Files.write(new File(root, "page.html").toPath(), "<html><body>Not audio</body></html>".getBytes("UTF-8"));
        // Port 0 picks a free port; base is built from the port the server actually got.
        server = StubServer.start(0, root);
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addAction(DOWNLOADER + "PROGRESS");
        filter.addAction(DOWNLOADER + "DOWNLOADED");
        filter.addAction(DOWNLOADER + "CANCELLED");
        // IntentFilter matching requires every category of a broadcast to be in the filter, so
        // adding DEFAULT lets broadcasts carrying it still be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, never started; the tests call onStartCommand on it directly.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private Intent intent(String action, String uri) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    // The next start request of the given service; the others before it are dropped.
    private Intent next(Class<?> type) {
        Intent intent;
        // Requests for other services are consumed and discarded on the way, so a later next()
        // cannot see them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    // Starts the service as the system would on its start request; an IntentService works on its own thread.
    private <T extends Service> ServiceController<T> start(Class<T> type) {
        // With start id 1. For an IntentService the intent is handled on its worker thread, so
        // results arrive later and must be awaited.
        return Robolectric.buildService(type, next(type)).create().startCommand(0, 1);
    }

    private Intent await(String action) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. Each round idles the main looper so pending
        // broadcasts reach the receiver, then returns the first matching intent, which is the
        // earliest one heard.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : heard) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Checks the broadcasts already heard without idling or waiting.
     */
    private boolean heard(String action) {
        for (Intent intent : heard) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadCachesTheTrackAndPlaysIt() throws Exception {
        String uri = base + "/tracks/owl.mp3";
        Intent play = new Intent("com.prirodex.walii.audio.action.PLAY", null, app, AudioService.class);
        // Passed as the autoplay target; once the download ends, firing it shows up as a start
        // request for AudioService, which the last assertion checks.
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(intent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);

        start(FileDownloader.class);
        Intent downloaded = await(BROADCAST + "DOWNLOADED");

        assertTrue(heard(BROADCAST + "DOWNLOADING"));
        assertEquals(1237L, await(DOWNLOADER + "PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        String path = cache.getFilePath(uri);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The path from the broadcast, from getFilePath and from resolving the item's cacheFile
        // name must all be the same file.
        assertEquals(path, cache.getCachedFilePath(cache.getCacheItem(uri).cacheFile));
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/tracks/owl.mp3").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertEquals("com.prirodex.walii.audio.action.PLAY", next(AudioService.class).getAction());
    }

    @Test
    public void htmlOrMissingUrlGivesError() throws Exception {
        // An HTML page that is not audio and a URL the server answers with 404 must both end in
        // ERROR, with nothing cached or left on disk.
        for (String uri : new String[] {base + "/page.html", base + "/tracks/none.mp3"}) {
            // Cleared so await() cannot match the ERROR from the previous URL.
            heard.clear();
            cache.onStartCommand(intent("DOWNLOAD", uri), 0, 1);
            start(FileDownloader.class);

            assertTrue(await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains(uri));
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void runningDownloadCanBeCancelled() throws Exception {
        // Sends half of the file, then the rest once released.
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A declared length of 20000 keeps the client reading after the first 10000 bytes; the
            // handler then blocks until released, for at most 5 s.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        slow.start();
        try {
            String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
            cache.onStartCommand(intent("DOWNLOAD", uri), 0, 1);
            ServiceController<FileDownloader> downloader = start(FileDownloader.class);
            // After the first progress broadcast the download is midway, held by the server.
            await(DOWNLOADER + "PROGRESS");

            // Cancelling issues a new start request to FileDownloader; delivering it with start id
            // 2 to the instance already running lets the cancel reach it while the first download
            // is still blocked.
            cache.cancelDownload(uri);
            downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
            // Lets the server send the rest, so the blocked read returns and the download can
            // notice the cancel.
            release.countDown();

            await(DOWNLOADER + "CANCELLED");
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
            assertFalse(new File(cache.getFilePath(uri)).exists());
            // Neither the final file nor the partial ".part" file may be left.
            assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        String uri = base + "/tracks/owl.mp3";
        // The download is queued while first_cache.dat is current, and the file switches before it
        // finishes; the result must still land in the file it was queued under.
        cache.setCurrentFileRequest("first_cache.dat");
        cache.onStartCommand(intent("DOWNLOAD", uri), 0, 1);
        cache.setCurrentFileRequest("second_cache.dat");

        start(FileDownloader.class);
        await(DOWNLOADER + "DOWNLOADED");
        // The downloader's DOWNLOADED leads to an AudioCacheUpdater start request, and that worker
        // runs with a foreground notification.
        assertNotNull(shadowOf(start(AudioCacheUpdater.class).get()).getLastForegroundNotification());

        await(BROADCAST + "DOWNLOADED");
        // Read back from first_cache.dat itself rather than from the current in-memory map.
        AudioCacheMap saved = AudioCacheMap.readFrom(app, "first_cache.dat");
        assertTrue(saved.isCached(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    // A file in the cache for the URI, marked as cached.
    private File cached(String uri) throws Exception {
        // Three bytes at the cache path for "owl.mp3"; the map entry and the downloaded flag make
        // the URI count as cached with no network involved.
        File file = new File(cache.getCachedFilePath("owl.mp3"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.cacheMap.setPath(uri, file.getPath());
        cache.setItemDownloaded(uri, true);
        return file;
    }

    @Test
    public void theDownloadNotificationLastsOnlyWhileADownloadRuns() throws Exception {
        String uri = base + "/tracks/owl.mp3";
        cached(uri);
        // An already cached URI makes download() return true without starting anything in the
        // foreground.
        assertTrue(cache.download(uri));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // Queued under one cache file, failing after the switch to another.
        String page = base + "/page.html";
        cache.setCurrentFileRequest("early_cache.dat");
        cache.onStartCommand(intent("DOWNLOAD", page), 0, 1);
        // The foreground notification appears as soon as a real download is queued.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        cache.setCurrentFileRequest("later_cache.dat");
        start(FileDownloader.class);
        await(BROADCAST + "ERROR");
        // It goes away when the failure ends the only running download, even though the current
        // cache file changed meanwhile, and the failed page is not left in the current map.
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertFalse(cache.cacheMap.contains(page));
    }

    @Test
    public void itemsHeldBeforeTheFirstCacheFileAreKeptInIt() {
        String uri = base + "/tracks/owl.mp3";
        // Status set before any cache file has been chosen; choosing the first one must keep it.
        cache.setItemStatus(uri, CacheItem.CacheState.QUEUED);
        cache.setCurrentFileRequest("first_time_cache.dat");
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedStillClearsTheItem() throws Exception {
        String uri = base + "/tracks/owl.mp3";
        File file = cached(uri);
        // The map the delete was issued on, held so it can be checked after the service is
        // destroyed.
        AudioCacheMap map = cache.cacheMap;

        cache.onStartCommand(intent("DELETE", uri), 0, 1);
        // Destroyed right after the request, before the delete has finished.
        cache.onDestroy();

        await(BROADCAST + "DELETED");
        assertFalse(file.exists());
        assertFalse(map.isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/tracks/owl.mp3";
        File file = cached(uri);

        cache.onStartCommand(intent("DELETE", uri), 0, 1);

        assertEquals(file.getPath(), await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After the delete the item stays in the map, back in READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void saveThenLoadRoundTripsTheIndex() throws Exception {
        String uri = base + "/tracks/owl.mp3";
        cache.cacheMap.setPath(uri, cache.getCachedFilePath("owl.mp3"));
        cache.setItemDownloaded(uri, true);
        cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // The 4200 play position must survive the save and load.
        cache.setPlayPosition(uri, 4200);

        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "round_cache.dat"), 0, 1);
        // The saver worker runs with a foreground notification.
        assertNotNull(shadowOf(start(AudioCacheSaver.class).get()).getLastForegroundNotification());
        await(BROADCAST + "SAVED");

        // A new process: nothing of the index is left in memory.
        AudioCacheService.putCache("round_cache.dat", new AudioCacheMap(null));
        // A fresh service whose current file now maps to an empty index, so isCached is false
        // until the load below fills it again.
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.setCurrentFileRequest("round_cache.dat");
        assertFalse(loaded.isCached(uri));

        loaded.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "round_cache.dat"), 0, 1);
        start(AudioCacheLoader.class);
        await(BROADCAST + "LOADED");

        assertTrue(loaded.isCached(uri));
        // The loaded index gives back the same path string that the original one held.
        assertEquals(cache.getFilePath(uri), loaded.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getCacheItem(uri).state);
        assertEquals(4200, loaded.getCacheItem(uri).position);
    }
}
