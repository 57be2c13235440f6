/*
 * Fetches and parses a stream server's status page in the background, then reports to the
 * listener. doInBackground records the stream URL and a failure code in fields, which
 * onPostExecute later reads to call onStatusChanged before onDownloaded. The status stays 0 on
 * success, so only failures are reported that way.
 */
package com.prirodex.walii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the figures of a live stream from its server's status page: /7.html on the stream's
 * host and port (SHOUTcast v1). Run with the stream's URL.
 */
public class Downloader extends TrackInfoLoader<String, Download> {

    /**
     * onStatusChanged comes first and only on a failure, with the stream URL and the code:
     * -1 the page is no 7.html, -2 it could not be fetched, -3 the server answered without one.
     * onDownloaded follows always, with Download.empty() on a failure.
     */
    public interface DownloadListener {
        void onDownloaded(Download download);

        void onStatusChanged(String url, int status);
    }

    private final DownloadListener listener;
    private String url;
    private int status;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Download doInBackground(String... urls) {
        // Only the first URL is used; it is kept for the failure report.
        this.url = urls[0];
        try {
            URL stream = new URL(this.url);
            // Keeps the stream's protocol, host and port and replaces the path; a URL without a
            // port gives -1, which means the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A v1 server answers anything but a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            try {
                // Any answer other than 200 counts as no status page (-3).
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    this.status = -3;
                    return Download.empty();
                }
                Download download = parse(read(connection.getInputStream()));
                if (download == null) {
                    this.status = -1;
                    return Download.empty();
                }
                return download;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.status = -2;
            return Download.empty();
        }
    }

    @Override
    protected void onPostExecute(Download download) {
        // Relies on doInBackground having run first to set url and status.
        if (this.status != 0) {
            this.listener.onStatusChanged(this.url, this.status);
        }
        this.listener.onDownloaded(download);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is read into memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The body holds seven comma-separated fields: currentlisteners, streamstatus, peaklisteners,
     * maxlisteners, uniquelisteners, bitrate, songtitle. Everything after the sixth comma is the
     * title, which may hold commas. Null when the page does not read so.
     */
    private static Download parse(String page) {
        // The tags are found in a lower-cased copy but cut from the original page, so the song
        // title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        // Also rejects a page with no <body>; indexOf treats the negative start of the closing-tag
        // search as 0.
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "3,1,10,100,2,128,Artist - Song, Live"
        // gives a title of "Artist - Song, Live".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Spaces around a figure are trimmed; anything else that is not an integer rejects
                // the whole page.
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is used untrimmed, as the page gives it.
        return new Download(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], fields[6]);
    }
}
