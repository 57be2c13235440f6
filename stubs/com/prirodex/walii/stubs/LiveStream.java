package com.prirodex.walii.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stand-in for the live-stream server (a SHOUTcast v1 server) that the tracks' live URL points at:
 * streams one mp3 file in a loop at /live, paced at its bitrate setting, and answers /7.html with
 * its own live figures: listeners counted from its open /live connections (unique ones by client
 * address), its peak of them, its listener limit, its bitrate setting, and the song title from the
 * ID3 tag of the file it plays. The stream is online while that file exists.
 */
public class LiveStream {

    private final File file;
    private final int bitrate;
    private final int maxListeners;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    /**
     * bitrate in kbps.
     */
    public LiveStream(File file, int bitrate, int maxListeners) {
        this.file = file;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
    }

    /**
     * /live: the file's bytes, over and over, a tenth of a second's worth at a time, until the
     * listener goes away.
     */
    public void stream(HttpExchange exchange) throws IOException {
        if (!this.file.isFile()) {
            StubServer.send(exchange, 404, "text/html", "<html><body>No stream</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (this.listeners.size() >= this.maxListeners) {
                StubServer.send(exchange, 503, "text/html", "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            this.listeners.add(address);
            this.peakListeners = Math.max(this.peakListeners, this.listeners.size());
        }
        try {
            byte[] data = Files.readAllBytes(this.file.toPath());
            byte[] chunk = new byte[Math.max(1, this.bitrate * 1000 / 8 / 10)];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int pos = 0; ; ) {
                for (int i = 0; i < chunk.length; i++, pos = (pos + 1) % data.length) {
                    chunk[i] = data[pos];
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stopped.
        } finally {
            synchronized (this) {
                this.listeners.remove(address);
            }
            exchange.close();
        }
    }

    /**
     * /7.html: currentlisteners, streamstatus, peaklisteners, maxlisteners, uniquelisteners,
     * bitrate, songtitle.
     */
    public void status(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            figures = this.listeners.size() + "," + (this.file.isFile() ? 1 : 0) + "," + this.peakListeners + "," + this.maxListeners + ","
                    + new HashSet<>(this.listeners).size() + "," + this.bitrate + "," + songTitle();
        }
        StubServer.send(exchange, 200, "text/html", ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The TIT2 frame of the file's ID3v2.3/2.4 tag; "" without one.
     */
    private String songTitle() throws IOException {
        if (!this.file.isFile()) {
            return "";
        }
        byte[] b = Files.readAllBytes(this.file.toPath());
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
            return "";
        }
        int end = Math.min(b.length, 10 + synchsafe(b, 6));
        for (int pos = 10; pos + 10 <= end && b[pos] != 0; ) {
            int size = b[3] >= 4 ? synchsafe(b, pos + 4) : (b[pos + 4] & 0xff) << 24 | (b[pos + 5] & 0xff) << 16 | (b[pos + 6] & 0xff) << 8 | b[pos + 7] & 0xff;
            if (new String(b, pos, 4, StandardCharsets.ISO_8859_1).equals("TIT2") && size > 1) {
                return new String(b, pos + 11, size - 1, b[pos + 10] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1).replace("\0", "");
            }
            pos += 10 + size;
        }
        return "";
    }

    private static int synchsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | b[at + 3] & 0x7f;
    }
}
