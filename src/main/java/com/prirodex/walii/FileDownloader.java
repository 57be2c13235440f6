/*
 * Queues download requests on the IntentService's single worker thread, and records CANCEL times
 * on the main thread as they arrive, so a cancel can reach a download already running. For each
 * request it checks for a cancel, requests the URI, filters by MIME type and streams the body into
 * a ".part" file, checking again before each write. Each outcome is sent as a local broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
package com.prirodex.walii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread. The file is
 * written beside TO_PATH first and renamed when complete. CANCEL is acted on in onStartCommand:
 * it stops the running or queued downloads of its URI that were requested before it. Each
 * broadcast echoes the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class FileDownloader extends IntentService {

    static final String CANCEL = "com.prirodex.walii.FileDownloader.action.CANCEL";

    /**
     * Time of the latest CANCEL of each URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled before the intent is queued, so the cancel takes effect while earlier downloads
        // are still running or waiting.
        if ((intent != null) && CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra("com.prirodex.walii.extra.FROM_URI");

            if (from != null) {
                // A CANCEL without a timestamp counts from now; one without a URI is not recorded.
                cancelTimes.put(from, intent.getLongExtra("com.prirodex.walii.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }

        // A CANCEL is queued too, and skipped there, so the service stops when its queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    // A download is cancelled by a CANCEL of its URI sent at or after its request.
    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        // A request at 1000 and a cancel at 1500 cancel it; a new request at 2000 still runs. A
        // request without a timestamp counts as 0, so any recorded cancel of its URI stops it.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || CANCEL.equals(intent.getAction())) {
            return;
        }

        String from = intent.getStringExtra("com.prirodex.walii.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.prirodex.walii.extra.TO_PATH");
        String accept = intent.getStringExtra("com.prirodex.walii.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.prirodex.walii.extra.UNACCEPTABLE_MIME_TYPES");
        long timestamp = intent.getLongExtra("com.prirodex.walii.extra.TIMESTAMP", 0L);

        if (isCancelled(from, timestamp)) {
            broadcast("com.prirodex.walii.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }

        // DOWNLOADING is sent before the connection, so receivers may then get an ERROR without
        // any PROGRESS.
        broadcast("com.prirodex.walii.FileDownloader.broadcast.DOWNLOADING", intent);

        File file = new File(toPath);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(from).openConnection();

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int status = connection.getResponseCode();

            // Any answer outside 2xx is an error, and the connection is still closed in the
            // finally block.
            if ((status < 200) || (status > 299)) {
                broadcastError(intent, "HTTP " + status + " " + from);
                return;
            }

            // "audio/mpeg; charset=..." counts as "audio/mpeg"
            String contentType = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; with no content type the empty string
            // is matched against the list.
            String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);

            if ((unacceptableTypes != null) && unacceptableTypes.contains(mimeType)) {
                broadcastError(intent, "Unacceptable type " + mimeType + ": " + from);
                return;
            }

            // An unknown length (-1) is reported as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            boolean cancelled = false;
            byte[] buffer = new byte[8192];

            // Both streams are closed before the part file is renamed or deleted.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int count;

                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel stops the download within one buffer
                    // of at most 8192 bytes.
                    if (isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    done += count;

                    Intent progress = new Intent("com.prirodex.walii.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.prirodex.walii.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.prirodex.walii.extra.TOTAL_BYTES", total);
                    // One PROGRESS broadcast per buffer read, with the running byte count.
                    broadcast(progress, intent);
                }
            }

            if (cancelled) {
                partFile.delete();
                broadcast("com.prirodex.walii.FileDownloader.broadcast.CANCELLED", intent);
            } else if (partFile.renameTo(file)) {
                broadcast("com.prirodex.walii.FileDownloader.broadcast.DOWNLOADED", intent);
            } else {
                partFile.delete();
                broadcastError(intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Any partial file is removed on an I/O error; the message may be null, which is sent
            // as "null".
            partFile.delete();
            broadcastError(intent, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent("com.prirodex.walii.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.prirodex.walii.extra.ERROR_MESSAGE", message);
        broadcast(intent, request);
    }

    private void broadcast(String action, Intent request) {
        broadcast(new Intent(action), request);
    }

    // Sends a broadcast carrying the request's extras besides its own.
    private void broadcast(Intent intent, Intent request) {
        // A new intent with only the action, so the request's own action and component are not
        // copied.
        Intent outbound = new Intent(intent.getAction());
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so the broadcast's own extras replace any with the
        // same key.
        outbound.putExtras(request);
        outbound.putExtras(intent);
        localBroadcastManager.sendBroadcast(outbound);
    }
}
