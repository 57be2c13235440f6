package com.prirodex.walii.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers that the app's tracks point at (the podcast feeds and the
 * remote audio files): serves the files of a folder (stubs/www) over HTTP on 127.0.0.1, and the
 * live stream through LiveStream. The port is the setting walii.stub.port (a system property),
 * 8765 by default, the port the tracks name.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 8765;

    public static int port() {
        return Integer.getInteger("walii.stub.port", DEFAULT_PORT);
    }

    /**
     * Starts serving root on 127.0.0.1 at the given port (0 picks a free one).
     */
    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serveFile(exchange, root));
        LiveStream live = new LiveStream(new File(root, "radio/live.mp3"), 8, 32);
        server.createContext("/live", live::stream);
        server.createContext("/7.html", live::status);
        // A /live answer never ends, so each exchange gets its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void serveFile(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".xml")) return "application/rss+xml";
        return "text/html";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/www");
        start(port(), root);
        System.out.println("Stub server on http://127.0.0.1:" + port() + "/ serving " + root);
    }
}
